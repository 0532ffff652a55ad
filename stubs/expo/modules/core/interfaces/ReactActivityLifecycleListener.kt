// Stand-in for expo-modules-core's ReactActivityLifecycleListener (npm source only): the activity
// calls that Expo's activity delegate hands to the packages.
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  fun onNewIntent(intent: Intent): Boolean = false
}
