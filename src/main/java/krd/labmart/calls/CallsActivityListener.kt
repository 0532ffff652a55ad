package krd.labmart.calls

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener
import java.lang.ref.WeakReference

/** Paquete Expo de las llamadas: entrega el listener de la actividad. */
class LabmartCallsPackage : Package {
  override fun createReactActivityLifecycleListeners(activityContext: Context) =
      listOf(CallsActivityListener)
}

/** Registra la actividad en CallsCore y atiende los intents de las notificaciones de llamada. */
object CallsActivityListener : ReactActivityLifecycleListener {
  override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    CallsCore.activity = WeakReference(activity)
    handle(activity, activity.intent)
  }

  override fun onNewIntent(intent: Intent): Boolean {
    CallsCore.activity?.get()?.let { handle(it, intent) }
    return false
  }

  /** Solo un intent de appIntent con su nonce vigente muestra la llamada sobre el bloqueo. */
  private fun handle(activity: Activity, intent: Intent?) {
    val callId = intent?.getStringExtra("krd.labmart.callId") ?: return
    val action = intent.getStringExtra("krd.labmart.callAction") ?: return
    if (!CallsCore.takeNonce(activity, intent.getStringExtra("krd.labmart.callNonce"), callId, action)) return
    present(activity, true)
    if (action == "answer") CallsCore.answered(activity, callId)
  }

  fun hide(activity: Activity) = present(activity, false)

  private fun present(activity: Activity, on: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(on)
      activity.setTurnScreenOn(on)
    } else {
      @Suppress("DEPRECATION")
      val flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      if (on) activity.window.addFlags(flags) else activity.window.clearFlags(flags)
    }
  }
}
