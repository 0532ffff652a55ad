package krd.labmart.widgets

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService
import androidx.core.content.edit
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

private const val TIMEOUT_MS = 12_000

const val SESSION_KEY = "session"

const val DUTY_ERROR_KEY = "dutyError"

/** How long after a failed duty write the widget opens the app instead of switching duty itself. */
private const val DUTY_ERROR_WINDOW_MS = 10 * 60_000L

/**
 * The widget's and tile's link to the server, using the stored session token.
 */
object WidgetApi {
  private fun prefs(ctx: Context) =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun session(ctx: Context): WidgetSession? {
    val raw = prefs(ctx).getString(SESSION_KEY, null) ?: return null
    return try {
      val o = JSONObject(raw)
      // A missing api, token or exp throws and yields null; lang falls back to "en".
      WidgetSession(
        o.getString("api"), o.getString("token"), o.getDouble("exp"),
        o.optString("lang", "en"), o.optBoolean("bgOnline", false),
        o.optString("role")
      )
    } catch (_: Exception) { null }
  }

  fun snapshot(ctx: Context): JSONObject? {
    val raw = prefs(ctx).getString(SNAPSHOT_KEY, null) ?: return null
    return try {
      val o = JSONObject(raw)
      // Only version 1 snapshots are used.
      if (o.optInt("v") == 1) o else null
    } catch (_: Exception) { null }
  }

  /** True when a duty write failed within the last ten minutes. */
  fun dutyErrorRecent(ctx: Context): Boolean {
    val at = prefs(ctx).getLong(DUTY_ERROR_KEY, 0)
    // Zero means no error was recorded; an error stamped 9 minutes ago counts, one 10 minutes ago
    // does not.
    return at > 0 && System.currentTimeMillis() - at < DUTY_ERROR_WINDOW_MS
  }

  private fun setDutyError(ctx: Context, on: Boolean) {
    prefs(ctx).edit(commit = true) {
      if (on) putLong(DUTY_ERROR_KEY, System.currentTimeMillis())
      else remove(DUTY_ERROR_KEY)
    }
  }

  /**
   * App path of the driver's current job, or /jobs when there is no
   * labmart:// job link.
   */
  fun jobPath(driver: JSONObject?): String {
    val url = driver?.optString("jobUrl").orEmpty()
    return if (url.startsWith("labmart://")) "/${url.removePrefix("labmart://")}" else "/jobs"
  }

  /**
   * Why a duty change can't be done here, as an app path; null when the
   * widget can apply it. With [afterError], a recent failed duty write also
   * sends the user to the app.
   */
  fun needsApp(ctx: Context, turningOn: Boolean, afterError: Boolean = true): String? {
    val driver = snapshot(ctx)?.optJSONObject("driver")
    val s = session(ctx)
    if (s == null || !s.valid || s.role != "driver")
      return if (turningOn) "/go-online" else "/jobs"
    if (afterError && dutyErrorRecent(ctx)) return if (turningOn) "/go-online" else jobPath(driver)
    // Going online without bgOnline set has to happen in the app.
    if (turningOn && !s.bgOnline) return "/go-online"
    // With an active job, going off duty is left to the app.
    if (!turningOn && (driver?.optInt("activeJobs", 0) ?: 0) > 0) return jobPath(driver)
    return null
  }

  // ── HTTP ───────────────────────────────────────────
  private class Status(val code: Int) : Exception("HTTP $code")

  private fun call(s: WidgetSession, method: String, path: String, body: JSONObject?): String {
    val conn = URL("${s.api}$path").openConnection() as HttpURLConnection
    try {
      conn.apply {
        requestMethod = method
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
        useCaches = false
        setRequestProperty("Authorization", "Bearer ${s.token}")
        setRequestProperty("Accept", "application/json")
        if (body != null) {
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
          // toByteArray() encodes as UTF-8.
          outputStream.use { it.write(body.toString().toByteArray()) }
        }
      }
      val code = conn.responseCode
      // Non-2xx codes become Status so forget() can react to a 401.
      if (code !in 200..299) throw Status(code)
      return conn.inputStream.bufferedReader().use { it.readText() }
    } finally {
      conn.disconnect()
    }
  }

  private fun saveFromApi(ctx: Context, text: String): Boolean {
    val o = try { JSONObject(text) } catch (_: Exception) { return false }
    // Anything other than a version 1 payload is dropped, matching what snapshot() accepts.
    if (o.optInt("v") != 1) return false
    // Keep a widget reorder URL from the stored snapshot over the server's.
    val storedUrl = snapshot(ctx)?.optJSONObject("lab")?.optJSONObject("reorder")?.optString("url").orEmpty()
    o.optJSONObject("lab")?.optJSONObject("reorder")?.let {
      // The stored URL wins only when it carries src=widget; an empty or other stored URL leaves
      // the server's in place.
      if (storedUrl.contains("src=widget")) it.put("url", storedUrl)
    }
    // Written with commit so a redraw right after reads the new snapshot.
    prefs(ctx).edit(commit = true) { putString(SNAPSHOT_KEY, o.toString()) }
    return true
  }

  // ── Operations ─────────────────────────────────────
  private fun forget(ctx: Context, e: Exception) {
    if (e is Status && e.code == 401)
      prefs(ctx).edit(commit = true) { remove(SESSION_KEY) }
  }

  fun refresh(ctx: Context): Boolean {
    // An expired session, or one within a minute of expiry, skips the request.
    val s = session(ctx)?.takeIf { it.valid } ?: return false
    return try {
      saveFromApi(ctx, call(s, "GET", "/widget/snapshot?lang=${s.lang}", null))
    } catch (e: Exception) {
      forget(ctx, e); false
    }
  }

  sealed class Outcome { object Done : Outcome(); data class NeedsApp(val path: String) : Outcome() }

  /**
   * Switches duty from outside the app, then redraws every surface.
   * A success clears the error flag; a failed write other than a 409 sets it.
   */
  fun setDuty(ctx: Context, on: Boolean): Outcome {
    // Re-check at write time, ignoring a recent error.
    needsApp(ctx, on, afterError = false)?.let { return Outcome.NeedsApp(it) }
    // needsApp just returned null, which needs a valid driver session, so this fallback only
    // covers the session vanishing in between.
    val s = session(ctx) ?: return Outcome.NeedsApp("/jobs")
    val outcome = try {
      saveFromApi(ctx, call(s, "PUT", "/widget/duty",
        JSONObject().put("onDuty", on).put("lang", s.lang)))
      setDutyError(ctx, false)
      Outcome.Done
    } catch (e: Exception) {
      // A 401 has already dropped the stored session here, so later calls see no session.
      forget(ctx, e)
      // A 409 leaves the error flag untouched, so the next tap is not pushed to the app by the
      // ten-minute window.
      if (e is Status && e.code == 409) {
        // Conflict: reload the snapshot and send the user to the current job.
        refresh(ctx)
        Outcome.NeedsApp(jobPath(snapshot(ctx)?.optJSONObject("driver")))
      } else {
        setDutyError(ctx, true)
        Outcome.NeedsApp(if (on) "/go-online" else "/jobs")
      }
    }
    // Redraw runs on success and on every failure, so surfaces show the new snapshot or fall back
    // after a conflict or error flag.
    redrawAll(ctx)
    return outcome
  }

  fun redrawAll(ctx: Context) {
    LabmartWidgetProvider.updateAll(ctx)
    try {
      TileService.requestListeningState(
        ctx, ComponentName(ctx, LabmartDutyTileService::class.java)
      )
    } catch (_: Exception) { /* tile may be unavailable */ }
  }
}
