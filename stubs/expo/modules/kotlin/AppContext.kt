// Stand-in for expo-modules-core's AppContext (npm source only): what the modules reach through it,
// the React context and the way its module's events go to JS.
package expo.modules.kotlin

import android.content.Context

class AppContext(
  val reactContext: Context?,
  internal val emit: (event: String, body: Map<String, Any?>?) -> Unit
)
