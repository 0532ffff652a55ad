// Stand-in for expo-modules-core's ExpoView (npm source only): the base of native views that JS
// places.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
