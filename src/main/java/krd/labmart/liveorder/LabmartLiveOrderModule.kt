/*
 * File-private constants: notification tags, channel ids, the list of older channel ids, a group
 * key, intent extra keys and a color, usable only by code in this file.
 */
package krd.labmart.liveorder

private const val LOG_TAG = "LabmartLiveOrder"
private const val TAG = "labmart-order-progress"
private const val CHANNEL_ID = "order_live"
private const val JOB_TAG = "labmart-job-progress"
private const val JOB_CHANNEL_ID = "job_live"
private val OLD_CHANNEL_IDS = listOf("order_progress", "job_progress")
private const val GROUP_LIVE = "krd.labmart.live"
private const val EXTRA_TRIP_TASK = "krd.labmart.tripTask"
private const val EXTRA_ORDER_ID = "krd.labmart.orderId"
private const val EXTRA_JOB_ID = "krd.labmart.jobId"
private const val TEAL = 0xFF1B5258.toInt()
private const val EXTRA_REQUEST_PROMOTED = "android.requestPromotedOngoing"
