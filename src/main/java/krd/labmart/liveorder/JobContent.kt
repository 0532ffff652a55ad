/*
 * Expo record filled from a JS object; fields the object leaves out keep these defaults, so steps
 * is 4 and etaMin is null.
 */
package krd.labmart.liveorder

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class JobContent : Record {
  @Field val title: String = ""
  @Field val detail: String = ""
  @Field val step: Int = 0
  @Field val steps: Int = 4
  @Field val progress: Double = 0.0
  @Field val etaShort: String = ""
  @Field val etaMin: Double? = null
  @Field val distance: String = ""
  @Field val cash: String = ""
  @Field val stepLabel: String = ""
  @Field val ended: String = ""
}
