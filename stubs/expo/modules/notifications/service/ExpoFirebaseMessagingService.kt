// Stand-in for expo-notifications' ExpoFirebaseMessagingService over Firebase Messaging (neither
// served to Maven): a Service that hands each started intent to handleIntent, whose default FCM
// handling is only logged here.
package expo.modules.notifications.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

open class ExpoFirebaseMessagingService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    intent?.let(::handleIntent)
    stopSelf(startId)
    return START_NOT_STICKY
  }

  open fun handleIntent(intent: Intent) {
    Log.i("ExpoFirebaseMessaging", "default handling: ${intent.getStringExtra("gcm.n.title")}")
  }
}
