package krd.labmart.app

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import expo.modules.ExpoHost
import krd.labmart.widgets.LabmartDutyTileService
import krd.labmart.widgets.LabmartWidgetProvider
import labmart.api.ApiServer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part under Robolectric: the app from its manifest, the Expo modules from
 * expo-module.config.json, the API server stand-in, and what Android does for the app (starting
 * services and the activity, taps, FCM delivery, widgets, the tile, front and background).
 */
class Host {
  val app: Context = RuntimeEnvironment.getApplication()
  val server = ApiServer().start()
  val events = ArrayList<String>()
  val expo = ExpoHost(app) { module, event, body -> events += "$module.$event $body" }
  val widgets = ArrayList<Int>()
  var activity: ActivityController<MainActivity>? = null
  var tile: LabmartDutyTileService? = null
  private val services = HashMap<String, ServiceController<out Service>>()
  private val notifications = app.getSystemService(NotificationManager::class.java)!!
  private val widgetManager = shadowOf(AppWidgetManager.getInstance(app))

  /** Performs one step of a steps file; returns what a call or a view step gave. */
  fun step(s: JSONObject): Any? {
    val result = when {
      s.has("call") -> s.getString("call").split(".").let { (m, f) -> expo.call(m, f, s.optJSONArray("args") ?: JSONArray()) }
      s.has("listen") -> expo.startObserving(s.getString("listen"))
      s.has("unlisten") -> expo.stopObserving(s.getString("unlisten"))
      s.has("seed") -> s.getJSONObject("seed").let { o -> o.keys().forEach { server.snapshots[it] = o.getJSONObject(it) } }
      s.has("channel") -> s.getJSONObject("channel").let {
        notifications.createNotificationChannel(NotificationChannel(it.getString("id"), it.optString("name", "x"), it.optInt("importance", 4)))
      }
      s.has("app") -> inFront(s.getString("app") == "front")
      s.has("place") -> place(s.getString("place") == "medium")
      s.has("fcm") -> fcm(s.getJSONObject("fcm"))
      s.has("tap") -> tap(s.getJSONObject("tap"))
      s.has("blur") -> ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.CrossWindowBlurListeners"), "getInstance").let {
        ReflectionHelpers.setField(it, "mInternalListenerAttached", true)
        ReflectionHelpers.setField(it, "mCrossWindowBlurEnabled", s.getBoolean("blur"))
      }
      s.has("view") -> view(s.getString("view"), s.optJSONObject("props") ?: JSONObject())
      else -> throw IllegalArgumentException("unknown step $s")
    }
    settle()
    return result.takeUnless { it == Unit }
  }

  /** A JS call, as a step. */
  fun call(function: String, vararg args: Any?): Any? =
    step(JSONObject().put("call", function).put("args", JSONArray(args.map { it ?: JSONObject.NULL })))

  /** Runs the main looper until the background work that the step started is done. */
  fun settle() {
    val until = System.currentTimeMillis() + 15_000
    val looper = shadowOf(Looper.getMainLooper())
    do {
      looper.idle()
      val busy = Thread.getAllStackTraces().keys.any { it.isAlive && it.name.matches(Regex("Thread-\\d+")) }
      if (busy) Thread.sleep(10)
    } while ((busy || !looper.isIdle) && System.currentTimeMillis() < until)
    val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
    while (true) {
      val started = shadowApp.nextStartedService ?: break
      services.getOrPut(started.component!!.className) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(started.component!!.className) as Class<Service>, started).create()
      }.get().onStartCommand(started, 0, 1)
    }
    while (true) {
      val stopped = shadowApp.nextStoppedService ?: break
      services.remove(stopped.component!!.className)?.destroy()
    }
    while (true) {
      val opened = shadowApp.nextStartedActivity ?: break
      val current = activity
      if (current == null) activity = Robolectric.buildActivity(MainActivity::class.java, opened).setup()
      else current.newIntent(opened)
      events += "app opened: ${opened.dataString ?: opened.action} ${opened.extras?.keySet()?.sorted() ?: ""}"
    }
    // The tile asks to listen on every redraw; the system then lets it show its state.
    tile?.onStartListening()
    looper.idle()
  }

  fun inFront(front: Boolean) {
    val info = ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), null)
    info.importance = if (front) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
      else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
  }

  /** Places a widget as a launcher does; medium ones are 300dp wide. */
  fun place(medium: Boolean) {
    val id = widgetManager.createWidget(LabmartWidgetProvider::class.java, krd.labmart.widgets.R.layout.labmart_widget_message)
    if (medium) AppWidgetManager.getInstance(app).updateAppWidgetOptions(id,
      Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300) })
    widgets += id
  }

  /** Hands an FCM message to the service that the manifest declares for MESSAGING_EVENT. */
  fun fcm(extras: JSONObject) {
    val name = app.packageManager.resolveService(
      Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)!!.serviceInfo.name
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE")
    extras.keys().forEach { intent.putExtra(it, extras.getString(it)) }
    @Suppress("UNCHECKED_CAST")
    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, 1)
  }

  /** A tap on a notification's (by tag or channel) body or action (by title), a widget's view, or the tile. */
  fun tap(t: JSONObject) {
    when {
      t.has("notification") || t.has("channel") -> {
        val n = notifications.activeNotifications.first {
          if (t.has("channel")) it.notification.channelId == t.getString("channel") else it.tag == t.getString("notification")
        }.notification
        val action = t.optString("action")
        (if (action.isEmpty()) n.contentIntent else n.actions.first { it.title.toString() == action }.actionIntent).send()
      }
      t.has("widget") -> widgetManager.getViewFor(widgets[t.getInt("widget")])
        .findViewById<View>(app.resources.getIdentifier(t.getString("view"), "id", app.packageName))!!.performClick()
      else -> (tile ?: Robolectric.buildService(LabmartDutyTileService::class.java).create().get()
        .also { tile = it; it.onStartListening() }).onClick()
    }
  }

  /** Creates a module's view in a dialog over the activity, as a JS modal would place it. */
  fun view(module: String, props: JSONObject): String {
    val a: Activity = (activity ?: Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }).get()
    val view = expo.createView(module, a, props)
    Dialog(a).apply { setContentView(view); show() }
    shadowOf(Looper.getMainLooper()).idle()
    val p = view.rootView.layoutParams as WindowManager.LayoutParams
    return "blurBehind=${p.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND != 0} radius=${p.blurBehindRadius}"
  }

  /** What Android shows: active notifications, placed widgets' visible texts and the tile. */
  fun shown(): List<String> {
    val out = ArrayList<String>()
    for (sbn in notifications.activeNotifications.sortedBy { it.tag.orEmpty() }) {
      val n = sbn.notification
      out += "notification ${n.channelId}/${sbn.tag}: ${n.extras.getCharSequence("android.title")}" +
        " | ${n.extras.getCharSequence("android.text")}" +
        " | actions ${(n.actions ?: emptyArray()).map { it.title.toString() }}"
    }
    widgets.forEachIndexed { i, id -> out += "widget $i: ${texts(widgetManager.getViewFor(id))}" }
    tile?.qsTile?.let { out += "tile: state ${it.state} ${it.subtitle}" }
    return out
  }

  private fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
  }
}
