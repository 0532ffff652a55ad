package krd.labmart.calls

import android.app.NotificationManager
import android.content.Intent
import krd.labmart.app.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallsTest {
  private val host = Host()
  private val notifications = host.app.getSystemService(NotificationManager::class.java)!!

  /** A new process: nothing listens and no call service runs. */
  @Before
  fun newProcess() {
    CallsCore.listening = false
    CallService.running = false
  }

  private fun incoming() = notifications.activeNotifications.single { it.tag == "labmart-call" }.notification

  @Test
  fun answerIsTakenOnceAndQueuedUntilJsListens() {
    host.call("LabmartCalls.configure", host.server.url, mapOf("incoming" to "Llamada"))
    host.call("LabmartCalls.showIncoming", "c1", "Sara", null, "LM-1", "tok-1")
    assertEquals(listOf("Decline", "Answer"), incoming().actions.map { it.title.toString() })
    assertEquals("Llamada · LM-1", incoming().extras.getCharSequence("android.text").toString())
    assertEquals(true, host.call("LabmartCalls.isRinging", "c1"))

    val answer = incoming().actions.single { it.title.toString() == "Answer" }.actionIntent
    answer.send()
    host.settle()
    answer.send()
    host.settle()
    assertTrue(host.events.any { it.startsWith("app opened: labmart://call/c1?answer=1") })
    assertFalse(notifications.activeNotifications.any { it.tag == "labmart-call" })
    assertEquals(true, host.call("LabmartCalls.isLive", "c1"))
    host.step(org.json.JSONObject().put("listen", "LabmartCalls"))
    assertEquals(listOf("LabmartCalls.onCallEvent {type=answer, callId=c1}"), host.events.filter { it.startsWith("Labmart") })
  }

  @Test
  fun declineReachesTheServerWithItsToken() {
    host.call("LabmartCalls.configure", host.server.url + "/", mapOf<String, String>())
    host.call("LabmartCalls.showIncoming", "c 2", "Ali", null, null, "tok-2")
    incoming().actions.single { it.title.toString() == "Decline" }.actionIntent.send()
    host.settle()
    assertEquals(listOf("c 2" to "tok-2"), host.server.declines.toList())
    assertEquals(false, host.call("LabmartCalls.isRinging", "c 2"))
    assertEquals("decline", (host.call("LabmartCalls.takePending") as List<*>).map { (it as Map<*, *>)["type"] }.single())
  }

  @Test
  fun ongoingCallMutesAndHangsUp() {
    host.step(org.json.JSONObject().put("listen", "LabmartCalls"))
    host.call("LabmartCalls.startCall", "c3", "Sara")
    assertTrue(CallService.running)
    fun ongoing() = notifications.activeNotifications.single { it.id == 117265 }.notification
    assertFalse(ongoing().extras.getBoolean("android.showChronometer"))
    host.call("LabmartCalls.callConnected", "c3")
    assertTrue(ongoing().extras.getBoolean("android.showChronometer"))
    ongoing().actions.single { it.title.toString() == "Mute" }.actionIntent.send()
    host.settle()
    assertEquals("Unmute", ongoing().actions.last().title)
    assertTrue(host.events.contains("LabmartCalls.onCallEvent {type=mute, callId=c3, muted=true}"))

    host.call("LabmartCalls.playTone", "ringback")
    host.call("LabmartCalls.setProximity", true)
    ongoing().actions.single { it.title.toString() == "Hang Up" }.actionIntent.send()
    host.settle()
    assertFalse(CallService.running)
    assertFalse(notifications.activeNotifications.any { it.id == 117265 })
    assertEquals(false, host.call("LabmartCalls.isLive", "c3"))
    assertTrue(host.events.contains("LabmartCalls.onCallEvent {type=hangup, callId=c3}"))
  }

  @Test
  fun backgroundStartKeepsStateWithoutTheService() {
    host.inFront(false)
    host.call("LabmartCalls.startCall", "c4", "Sara")
    assertFalse(CallService.running)
    assertEquals(true, host.call("LabmartCalls.isLive", "c4"))
    assertTrue(shadowOf(host.app as android.app.Application).nextStartedService == null)
  }

  @Test
  fun aNonceServesOnlyItsCallAndActionOnceWhileFresh() {
    val book = CallNonceBook()
    book.issue("n1", "c1", "answer", 0)
    book.issue("n2", "c2", "answer", 0)
    assertFalse(book.consume("n1", "c1", "show", 1))
    assertFalse(book.consume("n1", "c9", "answer", 1))
    assertFalse(book.consume(null, "c1", "answer", 1))
    assertTrue(book.consume("n1", "c1", "answer", 1))
    assertFalse(book.consume("n1", "c1", "answer", 2))
    book.forget("c2")
    assertFalse(book.consume("n2", "c2", "answer", 3))
    book.issue("n3", "c3", "show", 0)
    assertFalse(book.consume("n3", "c3", "show", 60 * 60_000L))
    assertTrue(book.entries.isEmpty())
    assertEquals(32, CallNonceBook.newNonce().length)
    assertFalse(CallNonceBook.newNonce() == CallNonceBook.newNonce())
  }

  @Test
  fun anIntentWithoutAValidNonceDoesNotPresentTheCall() {
    host.call("LabmartCalls.showIncoming", "c5", "Sara", null, null, null)
    val forged = Intent(Intent.ACTION_VIEW).putExtra("krd.labmart.callId", "c5")
      .putExtra("krd.labmart.callAction", "answer").putExtra("krd.labmart.callNonce", "guess")
    host.app.startActivity(forged.setPackage(host.app.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    host.settle()
    assertEquals(true, host.call("LabmartCalls.isRinging", "c5"))
    assertFalse(shadowOf(host.activity!!.get()).turnScreenOn)
  }
}
