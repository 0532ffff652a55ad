package krd.labmart.calls

import java.security.SecureRandom

/** Un nonce emitido para una acción de la notificación de una llamada. */
internal data class CallNonce(val callId: String, val action: String, val issuedAt: Long)

/** Registro de nonces vigentes, por nonce; CallsCore lo guarda en preferencias. */
internal class CallNonceBook {
  val entries = LinkedHashMap<String, CallNonce>()

  fun issue(nonce: String, callId: String, action: String, now: Long) {
    dropStale(now)
    entries[nonce] = CallNonce(callId, action, now)
  }

  /** Verdadero una sola vez: nonce vigente, del mismo id y acción. Se quita al consumirlo. */
  fun consume(nonce: String?, callId: String, action: String, now: Long): Boolean {
    dropStale(now)
    val n = entries[nonce ?: return false] ?: return false
    if (n.callId != callId || n.action != action) return false
    entries.remove(nonce)
    return true
  }

  fun forget(callId: String?) {
    entries.values.removeAll { it.callId == callId }
  }

  private fun dropStale(now: Long) {
    entries.values.removeAll { now - it.issuedAt > TTL_MS }
  }

  companion object {
    private const val TTL_MS = 5 * 60_000L
    private val random = SecureRandom()

    fun newNonce(): String {
      val bytes = ByteArray(16)
      random.nextBytes(bytes)
      return bytes.joinToString("") { "%02x".format(it) }
    }
  }
}
