/*
 * Exercises the LabmartWidgets module against the ApiServer stub. The stub keeps one snapshot per
 * token, answers 401 for an unknown token and answers 409 when a driver with active jobs goes off
 * duty. Tests sign in through setSession and setSnapshot, place small or medium widgets through
 * Host steps, and read each widget's visible texts as one line. They cover layouts by role and
 * size, refresh on placing, duty changes from the widget and the tile, and the cases where a tap
 * opens the app instead of calling the server.
 */
package krd.labmart.widgets

import android.service.quicksettings.Tile
import krd.labmart.app.Host
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
  private val host = Host()

  /**
   * Builds a v:1 driver snapshot that is off duty; the job text is set only when activeJobs is
   * above zero.
   */
  private fun driver(activeJobs: Int = 0, status: String = "Zone North") = JSONObject().put("v", 1).put("driver", JSONObject()
    .put("onDuty", false).put("status", status).put("dutyOn", "Go on duty").put("dutyOff", "Go off duty")
    .put("dutyNote", "Until 18:00").put("job", if (activeJobs > 0) "Pickup LM-1" else "").put("jobUrl", "labmart://jobs/42")
    .put("activeJobs", activeJobs).put("rows", JSONArray().put(JSONObject().put("label", "Today").put("value", "3"))))

  private fun signIn(token: String, role: String, snapshot: JSONObject?, bgOnline: Boolean = true) {
    host.call("LabmartWidgets.setSession", JSONObject().put("api", host.server.url).put("token", token)
      .put("exp", 4102444800000.0).put("lang", "en").put("bgOnline", bgOnline).put("role", role).toString())
    snapshot?.let { host.call("LabmartWidgets.setSnapshot", it.toString()) }
  }

  /**
   * Each call places another widget, and widgets are numbered in placing order, so in the first
   * test the small one is 0 and the medium one is 1.
   */
  private fun place(medium: Boolean) = host.step(JSONObject().put("place", if (medium) "medium" else "small"))

  private fun widget(i: Int) = host.shown().single { it.startsWith("widget $i:") }

  private fun tap(view: String, widget: Int = 0) =
    host.step(JSONObject().put("tap", JSONObject().put("widget", widget).put("view", view)))

  @Test
  fun layoutsFollowSessionRoleAndSize() {
    host.server.snapshots["d"] = driver()
    // Placed before signing in, the widget shows the signed-out message.
    place(false)
    assertEquals("widget 0: [Your Labmart orders and duty at a glance, Open Labmart]", widget(0))
    signIn("d", "driver", driver())
    place(true)
    assertEquals("widget 0: [Zone North, Go on duty, Until 18:00]", widget(0))
    assertEquals("widget 1: [Zone North, Today, 3, Go on duty, Until 18:00]", widget(1))
    val order = { c: String -> JSONObject().put("code", c).put("eta", "5 min").put("step", "Booked").put("progress", 0.5) }
    host.server.snapshots["l"] = JSONObject().put("v", 1).put("lab", JSONObject()
      .put("orders", JSONArray().put(order("A")).put(order("B")).put(order("C")))
      .put("reorder", JSONObject().put("title", "Reorder").put("detail", "CBC").put("url", "labmart://reorder?src=widget")))
    signIn("l", "customer", host.server.snapshots["l"])
    assertEquals("widget 0: [A, 5 min, Booked, Reorder, CBC]", widget(0))
    // Medium lists two of the three orders and +1 for the rest; small lists only the first.
    assertEquals("widget 1: [A, 5 min, Booked, B, 5 min, Booked, +1, Reorder, CBC]", widget(1))
    tap("labmart_widget_reorder", 1)
    assertTrue(host.events.contains("app opened: labmart://reorder?src=widget "))
    // An empty lab object falls back to the signed-out message.
    host.call("LabmartWidgets.setSnapshot", JSONObject().put("v", 1).put("lab", JSONObject()).toString())
    assertEquals("widget 0: [Your Labmart orders and duty at a glance, Open Labmart]", widget(0))
  }

  @Test
  fun placingRefreshesFromTheServer() {
    // The server says Zone South while the stored snapshot says Zone North, so South showing after
    // placing and settling means the widget was fetched from the server.
    host.server.snapshots["d"] = driver(status = "Zone South")
    signIn("d", "driver", driver())
    place(false)
    host.settle()
    assertEquals("widget 0: [Zone South, Go on duty, Until 18:00]", widget(0))
  }

  @Test
  fun dutyOnGoesThroughTheServerAndShowsOnWidgetAndTile() {
    host.server.snapshots["d"] = driver()
    signIn("d", "driver", driver())
    place(false)
    tap("labmart_widget_duty_on")
    // The tap reached the server's duty endpoint, and the widget now offers going off duty.
    assertTrue(host.server.snapshots.getValue("d").getJSONObject("driver").getBoolean("onDuty"))
    assertEquals("widget 0: [Zone North, Go off duty, Until 18:00]", widget(0))
    host.step(JSONObject().put("tap", JSONObject().put("tile", true)))
    assertFalse(host.server.snapshots.getValue("d").getJSONObject("driver").getBoolean("onDuty"))
    // A tile tap turned duty off again; calling onClick directly and then settling turns it back
    // on.
    assertEquals(Tile.STATE_INACTIVE, host.tile!!.qsTile.state)
    host.tile!!.onClick()
    host.settle()
    assertEquals(Tile.STATE_ACTIVE, host.tile!!.qsTile.state)
    assertEquals("Labmart", host.tile!!.qsTile.subtitle)
  }

  @Test
  fun offDutyWithAnActiveJobOpensTheJobWithoutTheServer() {
    host.server.snapshots["d"] = driver(activeJobs = 1).apply { getJSONObject("driver").put("onDuty", true) }
    signIn("d", "driver", host.server.snapshots["d"])
    place(false)
    // The server is stopped, so opening the job URL shows the off-duty tap never needed it, and no
    // duty error is recorded.
    host.server.stop()
    tap("labmart_widget_duty_off")
    assertTrue(host.events.single().startsWith("app opened: labmart://jobs/42"))
    assertFalse(WidgetApi.dutyErrorRecent(host.app))
    tap("labmart_widget_title")
    assertTrue(host.events.last().startsWith("app opened: labmart://jobs/42"))
  }

  @Test
  fun aRecentFailureSendsTheButtonToTheAppWithoutTheServer() {
    host.server.snapshots["d"] = driver()
    signIn("d", "driver", driver())
    // A fresh timestamp under DUTY_ERROR_KEY counts as a recent failure, so the duty tap opens
    // go-online and the server stays off duty.
    host.app.getSharedPreferences(PREFS, 0).edit().putLong(DUTY_ERROR_KEY, System.currentTimeMillis()).commit()
    place(false)
    tap("labmart_widget_duty_on")
    assertTrue(host.events.single().startsWith("app opened: labmart://go-online"))
    assertFalse(host.server.snapshots.getValue("d").getJSONObject("driver").getBoolean("onDuty"))
  }

  @Test
  fun aConflictReloadsAndOpensTheJob() {
    host.server.snapshots["d"] = driver(activeJobs = 1)
    signIn("d", "driver", driver().apply { getJSONObject("driver").put("onDuty", true) })
    // The server has one active job, so turning off duty gets a 409. The outcome points at the
    // job, and the local snapshot is reloaded, now with activeJobs 1 where driver() had 0.
    assertEquals(WidgetApi.Outcome.NeedsApp("/jobs/42"), WidgetApi.setDuty(host.app, false))
    assertEquals(1, WidgetApi.snapshot(host.app)!!.getJSONObject("driver").getInt("activeJobs"))
    assertFalse(WidgetApi.dutyErrorRecent(host.app))
  }

  @Test
  fun anUnknownTokenDropsTheSessionAndFallsBackToTheMessage() {
    // Token stale is not seeded, so the server answers 401; placing a widget then drops the
    // session and shows the signed-out message.
    signIn("stale", "driver", driver())
    place(false)
    assertNull(WidgetApi.session(host.app))
    assertEquals("widget 0: [Your Labmart orders and duty at a glance, Open Labmart]", widget(0))
    signIn("stale", "driver", null)
    // The retry also meets 401: the outcome is go-online, the session is dropped again and a duty
    // error time is recorded.
    assertEquals(WidgetApi.Outcome.NeedsApp("/go-online"), WidgetApi.setDuty(host.app, true))
    assertNull(WidgetApi.session(host.app))
    assertTrue(WidgetApi.dutyErrorRecent(host.app))
  }

  @Test
  fun theTileOpensTheAppWhenTheServerCannotBeUsed() {
    // There is no seeded server snapshot and bgOnline is false; the tile tap opens go-online as
    // the only event.
    signIn("d", "driver", driver(), bgOnline = false)
    host.step(JSONObject().put("tap", JSONObject().put("tile", true)))
    assertTrue(host.events.single().startsWith("app opened: labmart://go-online"))
  }
}
