/*
 * Feeds FCM messages into Host and checks which ones the app posts as job alarms itself and which
 * fall through to the default Expo handling. Fall-through is counted by the log lines of the stub
 * messaging service. In the first test a message is posted when the job_alarm_v2 channel exists at
 * high importance, the app is in the background and the message has a title. The second test
 * breaks one of these per message.
 */
package krd.labmart.jobalarm

import android.app.NotificationChannel
import android.app.NotificationManager
import krd.labmart.app.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class JobAlarmTest {
  private val host = Host()
  private val notifications = host.app.getSystemService(NotificationManager::class.java)!!

  private fun fcm(title: String?, tag: String, channel: String = "job_alarm_v2") = host.step(JSONObject().put("fcm",
    JSONObject().put("gcm.n.android_channel_id", channel).put("gcm.n.title", title).put("gcm.n.body", "Lab 2").put("gcm.n.tag", tag)))

  /**
   * Counts the messages that reached the default handleIntent, which logs under this tag.
   */
  private fun defaultHandled() = ShadowLog.getLogsForTag("ExpoFirebaseMessaging").size

  @Test
  fun inTheBackgroundAnAlarmIsPostedAndReplacedByTag() {
    notifications.createNotificationChannel(NotificationChannel("job_alarm_v2", "Jobs", NotificationManager.IMPORTANCE_HIGH))
    host.inFront(false)
    fcm("New job", "job-7")
    // This carries the same tag, job-7, so the second alarm replaces the first instead of adding
    // another.
    fcm("Job moved", "job-7")
    // Sorting by tag puts job-7 before job-alarm-summary, since '7' sorts before 'a', so index 0
    // is the alarm.
    val shown = notifications.activeNotifications.sortedBy { it.tag }
    assertEquals(listOf("job-7", "job-alarm-summary"), shown.map { it.tag })
    assertEquals("Job moved", shown[0].notification.extras.getCharSequence("android.title").toString())
    assertEquals(listOf("labmart_job_alarm", "labmart_job_alarm"), shown.map { it.notification.group })
    // The literal is past Int range and so is a Long; toInt wraps it to the signed value that
    // Notification.color holds.
    assertEquals(0xFF1B5258.toInt(), shown[0].notification.color)
    assertEquals(0, defaultHandled())
  }

  @Test
  fun anythingElseGoesToTheDefaultHandling() {
    host.inFront(false)
    // Messages a to e each miss one condition: no channel yet, channel importance NONE, a chat
    // channel, a null title, and the app in front.
    fcm("New job", "a")
    notifications.createNotificationChannel(NotificationChannel("job_alarm_v2", "Jobs", NotificationManager.IMPORTANCE_NONE))
    fcm("New job", "b")
    notifications.createNotificationChannel(NotificationChannel("job_alarm_v2", "Jobs", NotificationManager.IMPORTANCE_HIGH))
    fcm("Chat", "c", channel = "chat")
    fcm(null, "d")
    host.inFront(true)
    fcm("New job", "e")
    assertEquals(5, defaultHandled())
    assertEquals(0, notifications.activeNotifications.size)
  }
}
