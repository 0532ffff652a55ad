// Stand-in for the app's React Native activity that shows the JS (made by Expo's prebuild, not
// here): it hands its create and new-intent calls to the activity lifecycle listeners of the
// registered packages, as Expo's activity delegate does.
package krd.labmart.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import expo.modules.ExpoHost

class MainActivity : Activity() {
  private val listeners by lazy {
    ExpoHost.packages().flatMap { it.createReactActivityLifecycleListeners(this) }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    listeners.forEach { it.onCreate(this, savedInstanceState) }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    listeners.forEach { it.onNewIntent(intent) }
  }
}
