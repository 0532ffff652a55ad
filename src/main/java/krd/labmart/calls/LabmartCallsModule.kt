package krd.labmart.calls

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/** Puente JS de CallsCore: funciones de la llamada y sus eventos. */
class LabmartCallsModule : Module() {
  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw IllegalStateException("no context")

  override fun definition() = ModuleDefinition {
    Name("LabmartCalls")
    Events(EVENT)

    // Con JS escuchando, los eventos van directos y la cola pendiente se vacía.
    OnStartObserving {
      CallsCore.send = { body -> sendEvent(EVENT, body) }
      CallsCore.listening = true
      CallsCore.flushPending(context)
    }
    OnStopObserving { CallsCore.listening = false }

    Function("configure") { apiUrl: String, texts: Map<String, String> ->
      CallsCore.configure(context, apiUrl, texts)
    }
    Function("showIncoming") { callId: String, callerName: String, ringUntil: String?,
                               orderCode: String?, declineToken: String? ->
      CallsCore.showIncoming(context, callId, callerName, ringUntil, orderCode, declineToken)
    }
    Function("cancelIncoming") { callId: String -> CallsCore.cancelIncoming(context, callId) }
    Function("isRinging") { callId: String -> CallsCore.isRinging(context, callId) }
    Function("isLive") { callId: String -> CallsCore.isLive(context, callId) }
    Function("startCall") { callId: String, callerName: String ->
      CallsCore.startCall(context, callId, callerName)
    }
    Function("callConnected") { callId: String -> CallsCore.callConnected(context, callId) }
    Function("setMuted") { callId: String, muted: Boolean -> CallsCore.setMuted(context, callId, muted) }
    Function("playTone") { kind: String -> CallsCore.playTone(kind) }
    Function("setProximity") { on: Boolean -> CallsCore.setProximity(context, on) }
    Function("endCall") { callId: String? -> CallsCore.endCall(context, callId) }
    Function("takePending") { CallsCore.takePending(context) }
  }

  private companion object {
    const val EVENT = "onCallEvent"
  }
}
