package krd.labmart.calls

import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

// Motor nativo de llamadas entrantes: preferencias nativas, canales y
// notificaciones, el ciclo entrante→respondida→en curso y los eventos hacia
// el WebView.
internal object CallsCore {

  // ─── Preferencias nativas ──────────────────────────────────────────────
  private fun prefs(ctx: Context) =
      ctx.getSharedPreferences("labmart_calls", Context.MODE_PRIVATE)

  /** configure: guarda en nativo la base de la API y los textos visibles. */
  fun configure(ctx: Context, apiUrl: String, texts: Map<String, String>) {
    prefs(ctx).edit()
        .putString("apiUrl", apiUrl)
        .putString("texts", JSONObject(texts).toString())
        .apply()
    // apply() updates the in-memory preferences at once, so text() already sees the new texts
    // here.
    ensureChannels(ctx) // nombre/descr cambian con los textos del idioma
  }

  fun text(ctx: Context, key: String, fallback: String): String = try {
    // Broken JSON, a missing key or an empty value all yield the fallback.
    JSONObject(prefs(ctx).getString("texts", "{}") ?: "{}")
        .optString(key).ifEmpty { fallback }
  } catch (_: Exception) { fallback }

  // ─── Registro de canales (Android 8+) ─────────────────────────────────
  // "calls" suena con el tono de llamada del sistema y vibra; "call_ongoing"
  // es silencioso.
  fun ensureChannels(ctx: Context) {
    // Channels exist only from Android 8 on. Older versions use the builder's settings.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
    val calls = NotificationChannel(
        "calls", text(ctx, "channelName", "Calls"),
        NotificationManager.IMPORTANCE_HIGH).apply {
      description = text(ctx, "channelDescription", "Incoming calls from Labmart")
      setSound(
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
          AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build())
      enableVibration(true)
      // No initial wait, then 1000 ms on and 1000 ms off.
      vibrationPattern = longArrayOf(0, 1000, 1000) // espera, zumbar, pausa
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    val ongoing = NotificationChannel(
        "call_ongoing", text(ctx, "inCall", "In call"),
        NotificationManager.IMPORTANCE_DEFAULT).apply {
      setSound(null, null)
      enableVibration(false)
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    // On an existing channel, Android updates the name and description but keeps the user's sound
    // and vibration settings.
    mgr.createNotificationChannel(calls)
    mgr.createNotificationChannel(ongoing)
  }

  // ─── Eventos hacia el plugin (listeners del puente) ──────────────────
  @Volatile var send: ((Map<String, Any>) -> Unit)? = null
  @Volatile var listening = false

  fun emit(ctx: Context, body: Map<String, Any>, persist: Boolean) {
    val s = send
    // With a live listener the event is delivered and never queued. Without one, only persist=true
    // events are saved.
    if (listening && s != null) { s.invoke(body); return }
    if (!persist) return
    // Guarda también el momento: takePending descarta los eventos viejos.
    synchronized(this) {
      val arr = readPending(ctx)
      // The timestamp is stored so takePending can drop entries older than 2 min.
      arr.put(JSONObject(body).put("at", System.currentTimeMillis()))
      prefs(ctx).edit().putString("pending", arr.toString()).apply()
    }
  }

  private fun readPending(ctx: Context) = try {
    JSONArray(prefs(ctx).getString("pending", "[]") ?: "[]")
  } catch (_: Exception) { JSONArray() }

  /** takePending: devuelve los eventos diferidos y limpia la cola. Los de
   *  más de 2 min se descartan. */
  fun takePending(ctx: Context): List<Map<String, Any>> {
    val arr = synchronized(this) {
      val a = readPending(ctx)
      // The queue is read and removed in one locked step, so two callers never get the same
      // events. Stale entries go too.
      prefs(ctx).edit().remove("pending").apply() // siempre al leer
      a
    }
    val now = System.currentTimeMillis()
    val out = ArrayList<Map<String, Any>>()
    for (i in 0 until arr.length()) {
      val o = arr.optJSONObject(i) ?: continue
      // An entry without "at" counts as time 0 and is always dropped. Example: stored at
      // 1_000_000, read at 1_130_000, so 130 s old and discarded.
      if (now - o.optLong("at", 0) > 120_000) continue
      val m = LinkedHashMap<String, Any>()
      // "at" is stripped so listeners get the original body. A body key named "at" is overwritten
      // on save and lost here.
      for (k in o.keys()) if (k != "at") m[k] = o.get(k)
      out.add(m)
    }
    return out
  }

  fun flushPending(ctx: Context) {
    val s = send ?: return
    for (ev in takePending(ctx)) s(ev)
  }

  // ─── Entrante: notificación full-screen + pantalla de llamada ─────────
  private fun smallIcon(ctx: Context): Int =
      ctx.resources.getIdentifier("notification_icon", "drawable", ctx.packageName)
          .takeIf { it != 0 } ?: ctx.applicationInfo.icon

  /** requestCode distinto por llamada y por acción. */
  private fun requestCode(callId: String, slot: Int) =
      callId.hashCode() * 8 + slot

  /** Abre la app con la URI de la llamada (`?answer=1` al responder,
   *  sin él con `show`). El nonce viaja en los extras para que quien
   *  reciba la acción pueda consumirlo con takeNonce. */
  private fun appIntent(ctx: Context, callId: String, action: String): PendingIntent? {
    val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return null
    val uri = if (action == "answer") "labmart://call/${Uri.encode(callId)}?answer=1"
        else "labmart://call/${Uri.encode(callId)}"
    launch.action = Intent.ACTION_VIEW
    launch.data = Uri.parse(uri)
    launch.putExtra("krd.labmart.callId", callId)
    launch.putExtra("krd.labmart.callAction", action)
    // Every call issues a fresh nonce. FLAG_UPDATE_CURRENT replaces the extras of a matching
    // PendingIntent, so only the latest nonce travels.
    launch.putExtra("krd.labmart.callNonce", issueNonce(ctx, callId, action))
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // Answer uses slot 1 and show uses slot 2. With FLAG_UPDATE_CURRENT, a shared request code
    // would let one action's extras replace the other's.
    return PendingIntent.getActivity(
        ctx, requestCode(callId, if (action == "answer") 1 else 2), launch,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  private fun receiverIntent(ctx: Context, callId: String, action: String, token: String?): PendingIntent {
    val i = Intent(ctx, CallActionReceiver::class.java).setAction(action)
        .putExtra("krd.labmart.callId", callId)
    if (token != null) i.putExtra("krd.labmart.declineToken", token)
    // The slots are decline 3, hang-up 4, mute 6, and tap 5 in ongoingNotification. Multiplying by
    // 8 leaves room for slots 0 to 7. For example, hashCode 10 with decline gives 83.
    return PendingIntent.getBroadcast(
        ctx, requestCode(callId,
        if (action == "krd.labmart.calls.DECLINE") 3 else if (action == "krd.labmart.calls.MUTE") 6 else 4), i,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }

  /** ISO-8601 → epoch ms, con o sin milisegundos; null si vacío o no
   *  reconocido. */
  private fun parseMs(iso: String?): Long? {
    try {
      if (iso.isNullOrEmpty()) return null
      // Fractional seconds are tried first. A value with seconds only fails that pattern and
      // matches the second. X accepts "Z" or a numeric offset.
      for (p in listOf(
          "yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX")) {
        try {
          // A new SimpleDateFormat is made per attempt because instances are not thread-safe.
          return java.text.SimpleDateFormat(p, java.util.Locale.US)
              .parse(iso)?.time ?: continue
        } catch (_: Exception) {}
      }
      return null
    } catch (_: Exception) { return null }
  }

  // ─── Nonce de las acciones de las notificaciones ───────────────────────
  // Todo el registro se guarda como UN JSON bajo UNA clave de preferencias.
  private fun readNonces(ctx: Context): CallNonceBook {
    val book = CallNonceBook()
    try {
      val o = JSONObject(prefs(ctx).getString("nonces", "{}") ?: "{}")
      for (k in o.keys()) {
        // Non-object entries are skipped. Unparseable JSON yields an empty book.
        val v = o.optJSONObject(k) ?: continue
        book.entries[k] = CallNonce(v.optString("c"), v.optString("a"), v.optLong("t"))
      }
    } catch (_: Exception) {}
    return book
  }

  private fun writeNonces(ctx: Context, book: CallNonceBook) {
    val o = JSONObject()
    for ((k, n) in book.entries) {
      o.put(k, JSONObject().put("c", n.callId).put("a", n.action).put("t", n.issuedAt))
    }
    // commit(): escritura sincrónica.
    prefs(ctx).edit().putString("nonces", o.toString()).commit()
  }

  /** Emite un nonce para la acción de la notificación y lo persiste. */
  @Synchronized
  private fun issueNonce(ctx: Context, callId: String, action: String): String {
    // This reads, changes and writes back the whole book under the object monitor. Unsynchronized
    // issue and take calls could each overwrite the other's entries. The synchronized(this) blocks
    // around the pending queue use the same monitor.
    val book = readNonces(ctx)
    val nonce = CallNonceBook.newNonce()
    book.issue(nonce, callId, action, System.currentTimeMillis())
    writeNonces(ctx, book)
    return nonce
  }

  /** ¿Vigente y del id y acción declarados? Se consume al comprobarlo. */
  @Synchronized
  fun takeNonce(ctx: Context, nonce: String?, callId: String, action: String): Boolean {
    val book = readNonces(ctx)
    val ok = book.consume(nonce, callId, action, System.currentTimeMillis())
    // The book is written back whether or not the check passed.
    writeNonces(ctx, book)
    return ok
  }

  /** Olvida los nonces de una llamada. */
  @Synchronized
  private fun forgetNonces(ctx: Context, callId: String?) {
    val book = readNonces(ctx)
    book.forget(callId)
    writeNonces(ctx, book)
  }

  /** ¿Sigue sonando esta llamada? Sin ringUntil caduca a los 2 min. */
  fun isRinging(ctx: Context, callId: String): Boolean {
    val p = prefs(ctx)
    if (p.getString("ringingId", null) != callId) return false
    val until = p.getLong("ringingUntil", 0)
    // A known ringUntil gets 5 s of grace. Without it, ringing ends 120 s after ringingAt.
    // Example: ringingAt 1_000_000 keeps ringing until 1_120_000.
    val end = if (until > 0) until + 5000 // + margen
              else p.getLong("ringingAt", 0) + 120_000L
    return System.currentTimeMillis() < end
  }

  /** ¿Está viva esta llamada en el dispositivo (sonando, en curso o
   *  respondida hace menos de 2 min)? */
  fun isLive(ctx: Context, callId: String): Boolean {
    if (isRinging(ctx, callId)) return true
    val p = prefs(ctx)
    if (p.getString("ongoingId", null) == callId) return true
    return p.getString("answeredId", null) == callId &&
        System.currentTimeMillis() - p.getLong("answeredAt", 0) < 120_000L
  }

  fun showIncoming(ctx: Context, callId: String, callerName: String,
                   ringUntil: String?, orderCode: String?, declineToken: String?) {
    // si ringUntil ya pasó, no se muestra nada.
    val untilMs = parseMs(ringUntil)
    val timeout = untilMs?.minus(System.currentTimeMillis())
    // A null timeout means no deadline. A deadline already reached shows nothing and writes no
    // ringing state.
    if (timeout != null && timeout <= 0) return
    ensureChannels(ctx)
    // Ringing state is saved before the notification is posted, so isRinging holds even if notify
    // is refused below.
    prefs(ctx).edit()
        .putString("ringingId", callId)
        .putLong("ringingUntil", untilMs ?: 0)
        .putLong("ringingAt", System.currentTimeMillis())
        .apply()

    val appPending = appIntent(ctx, callId, "show")
    // Both intents come from the same launch intent, so a missing launcher activity makes both
    // null. Then nothing is shown, although ringing state was already written.
    val answer = appIntent(ctx, callId, "answer") ?: return // sin app, no hay UI
    val decline = receiverIntent(ctx, callId, "krd.labmart.calls.DECLINE", declineToken)

    // Android 14+: sin permiso de pantalla completa la notificación entra
    // solo como aviso; se deja constancia en el log.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      val mgr = ctx.getSystemService(NotificationManager::class.java)
      if (mgr != null && !mgr.canUseFullScreenIntent()) {
        android.util.Log.i("LabmartCalls",
            "full-screen intent not allowed: heads-up only")
      }
    }

    val name = callerName.ifEmpty { "Labmart" }
    val person = Person.Builder()
        .setName(name).setImportant(true).build()
    val builder = NotificationCompat.Builder(ctx, "calls")
        .setSmallIcon(smallIcon(ctx))
        .setColor(0xFF1B5258.toInt())
        .setContentTitle(name)
        .setContentText(listOfNotNull(
            text(ctx, "incoming", "Incoming call"),
            orderCode?.takeIf { it.isNotEmpty() }).joinToString(" · "))
        .setStyle(NotificationCompat.CallStyle.forIncomingCall(person, decline, answer))
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setAutoCancel(false)
        .setContentIntent(appPending)
        .addPerson(person)
    if (appPending != null) builder.setFullScreenIntent(appPending, true)
    // The system removes the notification when ringUntil is reached.
    if (timeout != null) builder.setTimeoutAfter(timeout)
    val n = builder.build()
    // FLAG_INSISTENT: el sonido se repite hasta que se atiende.
    n.flags = n.flags or Notification.FLAG_INSISTENT
    try {
      // The tag and callId.hashCode() pair must match the one cancelIncoming cancels.
      NotificationManagerCompat.from(ctx).notify("labmart-call", callId.hashCode(), n)
    } catch (e: SecurityException) {
      android.util.Log.w("LabmartCalls", "no notification permission", e)
    }
  }

  fun cancelIncoming(ctx: Context, callId: String) {
    NotificationManagerCompat.from(ctx).cancel("labmart-call", callId.hashCode())
    val p = prefs(ctx)
    if (p.getString("ringingId", null) == callId) {
      // Ringing state is cleared only if it still belongs to this call, so a newer incoming call
      // keeps its state.
      p.edit().remove("ringingId").remove("ringingUntil").remove("ringingAt").apply()
    }
    // las acciones de esas notificaciones mueren con ellas.
    forgetNonces(ctx, callId)
  }

  /** Respondida: notificación entrante fuera, evento al WebView. */
  fun answered(ctx: Context, callId: String) {
    // answeredId is written first. cancelIncoming clears only ringing state and nonces, so the
    // answer stays live for isLive.
    prefs(ctx).edit().putString("answeredId", callId)
        .putLong("answeredAt", System.currentTimeMillis()).apply()
    cancelIncoming(ctx, callId)
    // This is persisted so a WebView that is not yet listening still receives the answer, within 2
    // min.
    emit(ctx, mapOf("type" to "answer", "callId" to callId), persist = true)
  }

  /** Declinada: avisa al servidor (push-decline) en un hilo de fondo.
   *  `done` se invoca SIEMPRE tras el intento (éxito o error), o al
   *  momento si falta el token o la URL de la API. */
  fun postDecline(ctx: Context, callId: String, token: String?, done: () -> Unit) {
    // Trailing slashes and spaces are trimmed so the path gets no double slash.
    val apiUrl = prefs(ctx).getString("apiUrl", null)?.trimEnd('/', ' ')
    if (token.isNullOrEmpty() || apiUrl.isNullOrEmpty()) { done(); return }
    Thread {
      var conn: HttpURLConnection? = null
      try {
        conn = URL("$apiUrl/calls/${Uri.encode(callId)}/push-decline").openConnection()
            as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(JSONObject().put("token", token).toString().toByteArray()) }
        // Reading the response code sends the request and waits for the reply. The value itself is
        // unused.
        conn.responseCode
      } catch (e: Exception) {
        android.util.Log.w("LabmartCalls", "push-decline failed", e)
      } finally { conn?.disconnect(); done() }
    }.start()
  }

  // ─── En llamada: servicio y notificación ──────────────────────────────
  /** ¿La app está en primer plano o visible? Solo entonces se arranca el
   *  servicio de la llamada. */
  private fun inForeground(): Boolean {
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    // Lower importance values are more in the foreground, so foreground and visible both pass.
    return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
  }

  fun startCall(ctx: Context, callId: String, callerName: String) {
    cancelIncoming(ctx, callId)
    // Si es la misma llamada se conservan connectedAt y muted.
    val p = prefs(ctx)
    val same = p.getString("ongoingId", null) == callId
    p.edit().putString("ongoingId", callId).putString("ongoingName", callerName)
        .putLong("connectedAt", if (same) p.getLong("connectedAt", 0) else 0L)
        .putBoolean("muted", same && p.getBoolean("muted", false)).apply()
    // Android restricts starting foreground services from the background. The state above is saved
    // either way.
    if (!inForeground()) {
      android.util.Log.i("LabmartCalls", "not in the foreground: no call service")
      return
    }
    val svc = Intent(ctx, CallService::class.java)
        .putExtra("krd.labmart.callId", callId)
        .putExtra("krd.labmart.callerName", callerName)
    try {
      ContextCompat.startForegroundService(ctx, svc)
    } catch (e: Exception) {
      android.util.Log.w("LabmartCalls", "call service not started", e)
    }
  }

  /** Notificación de la llamada en curso: nombre, cronómetro desde la
   *  conexión, botón de silencio y botón de colgar. */
  fun ongoingNotification(ctx: Context): Notification {
    ensureChannels(ctx)
    val p = prefs(ctx)
    val callId = p.getString("ongoingId", "") ?: ""
    val name = (p.getString("ongoingName", "") ?: "").ifEmpty { "Labmart" }
    val connectedAt = p.getLong("connectedAt", 0)
    val person = Person.Builder().setName(name).setImportant(true).build()
    // Tap sobre el cuerpo → la app, con su intent de arranque.
    val tapPending = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        ?.let { launch ->
          PendingIntent.getActivity(
              ctx, requestCode(callId, 5), launch,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    val hangup = receiverIntent(ctx, callId, "krd.labmart.calls.HANG_UP", null)
    val builder = NotificationCompat.Builder(ctx, "call_ongoing")
        .setSmallIcon(smallIcon(ctx))
        .setColor(0xFF1B5258.toInt())
        .setContentTitle(name)
        .setContentText(text(ctx, "inCall", "In call"))
        .setStyle(NotificationCompat.CallStyle.forOngoingCall(person, hangup))
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addPerson(person)
    if (tapPending != null) builder.setContentIntent(tapPending)
    // Cronómetro desde el momento de conexión, solo si ya conectó.
    if (connectedAt > 0) {
      builder.setUsesChronometer(true).setWhen(connectedAt).setShowWhen(true)
    }
    // botón de silencio: segunda acción.
    val muted = p.getBoolean("muted", false)
    builder.addAction(
        NotificationCompat.Action.Builder(
            0,
            text(ctx, if (muted) "unmute" else "mute", if (muted) "Unmute" else "Mute"),
            receiverIntent(ctx, callId, "krd.labmart.calls.MUTE", null)).build())
    return builder.build()
  }

  /** Conexión confirmada: guarda el momento y, con el servicio en marcha,
   *  repinta la notificación. Solo si esa llamada sigue en curso. */
  fun callConnected(ctx: Context, callId: String) {
    val p = prefs(ctx)
    // Calls other than the ongoing one are ignored, so stale confirmations do nothing.
    if (p.getString("ongoingId", null) != callId) return
    p.edit().putLong("connectedAt", System.currentTimeMillis()).apply()
    if (CallService.running) {
      try {
        NotificationManagerCompat.from(ctx)
            .notify(117265, ongoingNotification(ctx))
      } catch (e: SecurityException) {
        android.util.Log.w("LabmartCalls", "no notification permission", e)
      }
    }
  }

  /** Silencio: se guarda y se refleja en el botón de la notificación. */
  fun setMuted(ctx: Context, callId: String, muted: Boolean) {
    val p = prefs(ctx)
    if (p.getString("ongoingId", null) != callId) return
    p.edit().putBoolean("muted", muted).apply()
    if (CallService.running) {
      try {
        NotificationManagerCompat.from(ctx)
            .notify(117265, ongoingNotification(ctx))
      } catch (e: SecurityException) {
        android.util.Log.w("LabmartCalls", "no notification permission", e)
      }
    }
  }

  /** Toggle desde la notificación: refresca el estado y avisa al WebView. */
  fun toggleMute(ctx: Context, callId: String) {
    val next = !prefs(ctx).getBoolean("muted", false)
    setMuted(ctx, callId, next)
    // persist=false, so this event is lost when no listener is active.
    emit(ctx, mapOf("type" to "mute", "callId" to callId, "muted" to next), persist = false)
  }

  // ─── Tonos y proximidad ──────────────────────────────────────────────
  private var proximity: PowerManager.WakeLock? = null
  private var tone: ToneGenerator? = null

  /** Tono nativo por tipo: "ringback" continuo, cualquier otro un pitido
   *  corto. "none" apaga. */
  @Synchronized
  fun playTone(kind: String) {
    try {
      // The previous tone is always stopped and released first, so at most one generator exists.
      tone?.stopTone(); tone?.release()
    } catch (_: Exception) {}
    tone = null
    if (kind == "none") return
    try {
      // Volume is on a 0 to 100 scale.
      val gen = ToneGenerator(AudioManager.STREAM_VOICE_CALL, if (kind == "ringback") 55 else 70)
      tone = gen
      when (kind) {
        "ringback" -> gen.startTone(ToneGenerator.TONE_SUP_RINGTONE) // continuo
        else -> gen.startTone(ToneGenerator.TONE_PROP_BEEP2, 400)
      }
    } catch (e: Exception) {
      android.util.Log.w("LabmartCalls", "tone $kind not played", e)
    }
  }

  /** Proximidad: apaga la pantalla al acercarla a la oreja, si el
   *  dispositivo lo soporta. */
  @Synchronized
  fun setProximity(ctx: Context, on: Boolean) {
    if (on) {
      if (proximity?.isHeld == true) return
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
      if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
      proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
          "labmart:call-proximity").apply {
        // Not reference-counted, so a single release frees it however often it was acquired.
        setReferenceCounted(false)
        // This is 14_400_000 ms, or 4 h.
        acquire(4 * 60 * 60 * 1000L) // tope de seguridad
      }
    } else {
      // The screen stays off until the object moves away from the sensor.
      try { if (proximity?.isHeld == true) proximity?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) } catch (_: Exception) {}
      proximity = null
    }
  }

  /** Fin de la llamada: todo lo ligado a ella, fuera (notificaciones,
   *  estado, tono, proximidad y servicio). */
  fun endCall(ctx: Context, callId: String?) {
    // A null callId skips the notification cancel, but ringing and answered state are cleared
    // regardless.
    callId?.let { cancelIncoming(ctx, it) }
    prefs(ctx).edit().remove("ringingId").remove("ringingUntil").remove("ringingAt")
        .remove("answeredId").remove("answeredAt").apply()
    playTone("none")
    setProximity(ctx, false)
    prefs(ctx).edit().remove("ongoingId").remove("ongoingName").remove("connectedAt").remove("muted").apply()
    ctx.stopService(Intent(ctx, CallService::class.java))
    NotificationManagerCompat.from(ctx).cancel(117265)
    // avisa a la actividad viva, en su hilo de UI.
    activity?.get()?.let { a ->
      a.runOnUiThread { CallsActivityListener.hide(a) }
    }
  }

  // ─── Sincronía con el WebView ──────────────────────────────────────────
  /** Actividad viva, registrada desde fuera. */
  @Volatile var activity: WeakReference<Activity>? = null
}
