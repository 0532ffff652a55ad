/*
 * File-private constants: notification tags, channel ids, the list of older channel ids, a group
 * key, intent extra keys and a color, usable only by code in this file.
 */
package krd.labmart.liveorder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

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

/**
 * Shows an order's or a driver's job progress as one ongoing, promoted notification each, updated
 * in place and left dismissible with its ended text when done.
 */
class LabmartLiveOrderModule : Module() {
  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw IllegalStateException("no context")

  override fun definition() = ModuleDefinition {
    Name("LabmartLiveOrder")

    Function("showOrder") { orderId: String, c: LiveContent ->
      ensureChannel(CHANNEL_ID, "Order progress", "")
      val tap = launch()?.putExtra(EXTRA_ORDER_ID, orderId)
      post(TAG, orderId, builder(CHANNEL_ID, c.title, c.detail, c.step, c.steps, c.progress,
        c.etaShort, c.etaMin, c.ended, tap, TAG + orderId))
    }

    Function("endOrder") { orderId: String -> cancel(TAG, orderId) }

    Function("showJob") { jobId: String, c: JobContent, texts: JobTexts ->
      ensureChannel(JOB_CHANNEL_ID, texts.channelName.ifEmpty { "Job progress" }, texts.channelDescription)
      val tap = launch()?.putExtra(EXTRA_JOB_ID, jobId)?.putExtra(EXTRA_TRIP_TASK, true)
      val title = listOf(texts.codeLabel, c.title).filter { it.isNotEmpty() }.joinToString(" ")
      val b = builder(JOB_CHANNEL_ID, title, c.detail, c.step, c.steps, c.progress,
        c.etaShort, c.etaMin, c.ended, tap, JOB_TAG + jobId)
      if (c.ended.isEmpty()) {
        val trip = listOf(texts.tripLabel, c.distance).filter { it.isNotEmpty() }.joinToString(" ")
        val lines = listOf(c.stepLabel, c.detail, listOf(trip, c.cash).filter { it.isNotEmpty() }.joinToString(" · "))
        b.setStyle(NotificationCompat.BigTextStyle().bigText(lines.filter { it.isNotEmpty() }.joinToString("\n")))
      }
      post(JOB_TAG, jobId, b)
    }

    Function("endJob") { jobId: String -> cancel(JOB_TAG, jobId) }
  }

  private fun launch(): Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
    ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)

  /** Creates or renames [id] and deletes the channels that the live notifications used before. */
  private fun ensureChannel(id: String, name: String, description: String) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val mgr = context.getSystemService(NotificationManager::class.java) ?: return
    OLD_CHANNEL_IDS.forEach(mgr::deleteNotificationChannel)
    mgr.createNotificationChannel(NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT).apply {
      if (description.isNotEmpty()) this.description = description
      setSound(null, null)
    })
  }

  /** Progress counts [step] whole steps of [steps] plus [progress] (0..1) of the current one. */
  private fun builder(
    channel: String, title: String, detail: String, step: Int, steps: Int, progress: Double,
    etaShort: String, etaMin: Double?, ended: String, tap: Intent?, key: String
  ): NotificationCompat.Builder {
    val live = ended.isEmpty()
    val icon = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
      .takeIf { it != 0 } ?: context.applicationInfo.icon
    val b = NotificationCompat.Builder(context, channel)
      .setSmallIcon(icon)
      .setColor(TEAL)
      .setGroup(GROUP_LIVE)
      .setContentTitle(title)
      .setContentText(if (live) detail else ended)
      .setOngoing(live)
      .setAutoCancel(!live)
      .setOnlyAlertOnce(true)
    if (live) {
      val max = steps.coerceAtLeast(1) * 100
      b.setProgress(max, ((step + progress.coerceIn(0.0, 1.0)) * 100).toInt().coerceIn(0, max), false)
      if (etaShort.isNotEmpty()) b.setSubText(etaShort)
      etaMin?.let {
        b.setWhen(System.currentTimeMillis() + (it * 60_000).toLong()).setShowWhen(true)
          .setUsesChronometer(true).setChronometerCountDown(true)
      }
      b.addExtras(Bundle().apply { putBoolean(EXTRA_REQUEST_PROMOTED, true) })
    }
    tap?.let {
      b.setContentIntent(PendingIntent.getActivity(context, key.hashCode(), it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }
    return b
  }

  private fun post(tag: String, id: String, b: NotificationCompat.Builder) {
    try {
      NotificationManagerCompat.from(context).notify(tag, id.hashCode(), b.build())
    } catch (e: SecurityException) {
      Log.w(LOG_TAG, "no notification permission: $tag not posted", e)
    }
  }

  private fun cancel(tag: String, id: String) = NotificationManagerCompat.from(context).cancel(tag, id.hashCode())
}
