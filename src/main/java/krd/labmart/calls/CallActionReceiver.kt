package krd.labmart.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Acciones de las notificaciones de llamada: rechazar, colgar y silenciar. */
class CallActionReceiver : BroadcastReceiver() {
  override fun onReceive(ctx: Context, intent: Intent) {
    val callId = intent.getStringExtra("krd.labmart.callId") ?: return
    when (intent.action) {
      "krd.labmart.calls.DECLINE" -> {
        CallsCore.cancelIncoming(ctx, callId)
        CallsCore.emit(ctx, mapOf("type" to "decline", "callId" to callId), persist = true)
        // El receptor sigue vivo hasta que el servidor contesta.
        val pending = goAsync()
        CallsCore.postDecline(ctx, callId, intent.getStringExtra("krd.labmart.declineToken")) {
          pending.finish()
        }
      }
      "krd.labmart.calls.HANG_UP" -> {
        CallsCore.endCall(ctx, callId)
        CallsCore.emit(ctx, mapOf("type" to "hangup", "callId" to callId), persist = true)
      }
      "krd.labmart.calls.MUTE" -> CallsCore.toggleMute(ctx, callId)
    }
  }
}
