/*
 * Drives the LabmartLiveOrder functions through Host.call and reads back the one active
 * notification. showOrder removes the old order_progress and job_progress channels, posts on
 * order_live under a fixed tag, and updates that same notification on a later call with the same
 * id. An ended value turns it into a final state the user can dismiss, and endOrder removes it.
 * showJob takes a second map of labels that shape its title, text and channel name. Each content
 * intent is checked to bring its id extras back to the app.
 */
package krd.labmart.liveorder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import krd.labmart.app.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveOrderTest {
  private val host = Host()
  private val notifications = host.app.getSystemService(NotificationManager::class.java)!!

  /**
   * single() also asserts that exactly one notification is active.
   */
  private fun shown() = notifications.activeNotifications.single()

  @Test
  fun anOrderUpdatesInPlaceThenEnds() {
    // Creating the old channels first lets the asserts below check that showOrder deletes them.
    for (old in listOf("order_progress", "job_progress"))
      notifications.createNotificationChannel(NotificationChannel(old, old, NotificationManager.IMPORTANCE_LOW))
    host.call("LabmartLiveOrder.showOrder", "1042",
      mapOf("title" to "LM-1042", "detail" to "On the way", "step" to 2, "etaShort" to "12 min", "etaMin" to 12))
    assertNull(notifications.getNotificationChannel("order_progress"))
    assertNull(notifications.getNotificationChannel("job_progress"))
    val first = shown()
    assertEquals("labmart-order-progress", first.tag)
    with(first.notification) {
      assertEquals("order_live", channelId)
      assertEquals("On the way", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
      assertEquals("12 min", extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
      // Step 2 gives 200 of 600 here, and step 3 with progress 0.5 gives 350 below; both fit 100
      // units per step plus progress times 100.
      assertEquals(600, extras.getInt(Notification.EXTRA_PROGRESS_MAX))
      assertEquals(200, extras.getInt(Notification.EXTRA_PROGRESS))
      assertTrue(extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
      assertTrue(extras.getBoolean("android.requestPromotedOngoing"))
      assertEquals("krd.labmart.live", group)
      assertEquals(0xFF1B5258.toInt(), color)
      assertTrue(flags and Notification.FLAG_ONGOING_EVENT != 0)
      // Firing the content intent and then settling lets the one resulting event be read with the
      // order id extra.
      contentIntent.send()
    }
    host.settle()
    assertTrue(host.events.single().contains("krd.labmart.orderId"))

    host.call("LabmartLiveOrder.showOrder", "1042", mapOf("title" to "LM-1042", "step" to 3, "progress" to 0.5))
    // The same order id keeps the same notification id, so the update replaces the notification
    // rather than adding one.
    assertEquals(first.id, shown().id)
    assertEquals(350, shown().notification.extras.getInt(Notification.EXTRA_PROGRESS))

    host.call("LabmartLiveOrder.showOrder", "1042", mapOf("title" to "LM-1042", "ended" to "Delivered"))
    with(shown().notification) {
      assertEquals("Delivered", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
      // After ended, the bar is gone (max 0), the ongoing flag is cleared and auto-cancel is set.
      assertEquals(0, extras.getInt(Notification.EXTRA_PROGRESS_MAX))
      assertEquals(0, flags and Notification.FLAG_ONGOING_EVENT)
      assertTrue(flags and Notification.FLAG_AUTO_CANCEL != 0)
    }
    host.call("LabmartLiveOrder.endOrder", "1042")
    assertEquals(0, notifications.activeNotifications.size)
  }

  @Test
  fun aJobCarriesItsTextsAndChannelName() {
    host.call("LabmartLiveOrder.showJob", "77",
      mapOf("title" to "LM-1", "detail" to "Lab 2", "stepLabel" to "To pickup", "step" to 1, "distance" to "3 km", "cash" to "5 000"),
      mapOf("codeLabel" to "Order", "tripLabel" to "Trip", "channelName" to "Driver jobs"))
    assertEquals("Driver jobs", notifications.getNotificationChannel("job_live").name)
    with(shown()) {
      assertEquals("labmart-job-progress", tag)
      assertEquals("Order LM-1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
      // The big text is stepLabel, then detail, then tripLabel with the distance and cash joined
      // by a middle dot, one per line.
      assertEquals("To pickup\nLab 2\nTrip 3 km · 5 000", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
      // A job's bar runs to 400, against 600 for an order.
      assertEquals(400, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX))
      notification.contentIntent.send()
    }
    host.settle()
    assertTrue(host.events.single().endsWith("[krd.labmart.jobId, krd.labmart.tripTask]"))
    host.call("LabmartLiveOrder.endJob", "77")
    assertEquals(0, notifications.activeNotifications.size)
  }
}
