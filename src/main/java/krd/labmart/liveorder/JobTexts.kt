/*
 * Expo record of label and channel texts; absent fields stay empty strings.
 */
package krd.labmart.liveorder

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class JobTexts : Record {
  @Field val codeLabel: String = ""
  @Field val tripLabel: String = ""
  @Field val channelName: String = ""
  @Field val channelDescription: String = ""
}
