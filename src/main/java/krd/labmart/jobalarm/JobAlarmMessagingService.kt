/*
 * Intercepts incoming FCM intents ahead of expo-notifications and posts job alarms itself as a
 * grouped, max-priority alarm notification. handleIntent checks isJobAlarm, then appInFront, then
 * postJobAlarm, and skips the parent handler only when an alarm was actually posted. Any false
 * result or thrown exception falls back to super.handleIntent.
 */
package krd.labmart.jobalarm

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * Posts job alarms (FCM notifications on the `job_alarm_v2` channel) as heads-up notifications
 * unless the app is in front. Anything else, and any alarm that can't be posted here, falls
 * through to expo-notifications' default FCM handling.
 */
class JobAlarmMessagingService : ExpoFirebaseMessagingService() {
  override fun handleIntent(intent: Intent) {
    try {
      if (isJobAlarm(intent) && !appInFront() && postJobAlarm(intent)) return
    } catch (e: Exception) {
      Log.w(TAG, "job alarm not posted, Firebase shows it: ${e.message}")
    }
    super.handleIntent(intent)
  }

  /**
   * Notification payload keys arrive with either the short gcm.n. prefix or the longer
   * gcm.notification. one; the short form wins when both exist.
   */
  private fun extra(intent: Intent, key: String): String? =
    intent.getStringExtra("gcm.n.$key") ?: intent.getStringExtra("gcm.notification.$key")

  /**
   * A missing message_type counts as a normal message, because null != false is true, while a
   * value such as deleted_messages yields false. A title-less alarm goes to the default handler.
   */
  private fun isJobAlarm(intent: Intent): Boolean =
    intent.action == ACTION_REMOTE_INTENT &&
      intent.getStringExtra("message_type")?.let { it == "gcm" } != false &&
      extra(intent, "android_channel_id") == CHANNEL_ID &&
      !extra(intent, "title").isNullOrEmpty()

  // True only while the screen is unlocked and this process is in the foreground.
  private fun appInFront(): Boolean {
    val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    // A locked screen counts as not in front even when this process is foreground, so alarms are
    // posted here while locked.
    if (keyguard.isKeyguardLocked) return false
    val state = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(state)
    return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }

  /** Draws the heads-up on [CHANNEL_ID]; returns whether it was posted. */
  private fun postJobAlarm(intent: Intent): Boolean {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Every false return sends the message back to super.handleIntent.
    if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return false

    // Re-read the channel at post time: the user may have silenced it in system settings,
    // and the heads-up must not bypass that.
    val channel = manager.getNotificationChannel(CHANNEL_ID) ?: return false
    if (channel.importance == NotificationManager.IMPORTANCE_NONE) return false

    val title = extra(intent, "title") ?: return false
    val body = extra(intent, "body")
    // Notifications are keyed by tag with id 0, so a later alarm with the same tag replaces the
    // earlier one, and untagged alarms all share job-alarm.
    val tag = extra(intent, "tag") ?: "job-alarm"
    // getIdentifier returns 0 for a missing resource, which falls back to the app icon; a missing
    // color resource leaves color null and unset.
    val smallIcon = resources.getIdentifier("notification_icon", "drawable", packageName)
      .takeIf { it != 0 } ?: applicationInfo.icon
    val color = resources.getIdentifier("notification_icon_color", "color", packageName)
      .takeIf { it != 0 }?.let(::getColor)

    val launch = packageManager.getLaunchIntentForPackage(packageName)
      ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
    val pendingIntent = launch?.let {
      // A request code taken from the tag keeps PendingIntents for different tags apart, while
      // FLAG_UPDATE_CURRENT refreshes the one for a repeated tag. With no launch intent there is
      // no tap action.
      PendingIntent.getActivity(
        this, tag.hashCode(), it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }

    // Silent group summary first, then the alerting child that carries the content.
    val summary = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(smallIcon)
      .setContentTitle(title)
      .setGroup(GROUP)
      .setGroupSummary(true)
      .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
      .setAutoCancel(true)
      .apply {
        color?.let(::setColor)
        pendingIntent?.let(::setContentIntent)
      }
      .build()

    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(smallIcon)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setGroup(GROUP)
      .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
      .setAutoCancel(true)
      .apply {
        color?.let(::setColor)
        pendingIntent?.let(::setContentIntent)
      }
      .build()

    // The summary has one fixed tag, so all alarms share a single summary in GROUP.
    manager.notify(SUMMARY_TAG, 0, summary)
    manager.notify(tag, 0, notification)
    return true
  }

  companion object {
    private const val ACTION_REMOTE_INTENT = "com.google.android.c2dm.intent.RECEIVE"
    private const val TAG = "LabmartJobAlarm"
    const val CHANNEL_ID = "job_alarm_v2"
    const val GROUP = "labmart_job_alarm"
    private const val SUMMARY_TAG = "job-alarm-summary"
  }
}
