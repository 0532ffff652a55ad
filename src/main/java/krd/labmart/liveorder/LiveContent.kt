/*
 * Expo record filled from JS; omitted fields keep these defaults, with steps at 6 and etaMin null.
 */
package krd.labmart.liveorder

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class LiveContent : Record {
  @Field val title: String = ""
  @Field val detail: String = ""
  @Field val step: Int = 0
  @Field val steps: Int = 6
  @Field val progress: Double = 0.0
  @Field val etaShort: String = ""
  @Field val etaMin: Double? = null
  @Field val ended: String = ""
}
