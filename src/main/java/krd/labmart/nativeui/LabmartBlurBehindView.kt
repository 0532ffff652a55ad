/*
 * Sets FLAG_BLUR_BEHIND and a pixel blur radius on the layout params of the non-base window
 * holding this view, then pushes them through WindowManager.updateViewLayout. Attaching and
 * changing radius both post apply, which re-runs every check each time.
 */
package krd.labmart.nativeui

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * Turns on the system blur-behind for the window hosting this view, at [radius] dp,
 * where cross-window blur is available.
 */
class LabmartBlurBehindView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  /** Blur radius in dp. */
  var radius: Int = 48
    set(value) {
      field = value
      post { apply() }
    }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Applied on the next loop pass, once the window's layout params are in place.
    post { apply() }
  }

  private fun apply() {
    // Below Android 12, or while detached, nothing changes; a later attach posts apply again.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !isAttachedToWindow) return
    val rootView = rootView ?: return
    val p = rootView.layoutParams as? WindowManager.LayoutParams ?: return
    // The activity's base window is left alone; only windows above it get the blur.
    if (p.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) return
    val wm = rootView.context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return

    if (!crossWindowBlur(rootView.context)) return

    val r = (radius * resources.displayMetrics.density).toInt().coerceIn(0, 150)
    // The dp radius becomes pixels clamped to 0..150: 48 dp at density 2.75 gives 132, and at 3.5
    // gives 168, clamped to 150. An unchanged flag and radius skip the window update.
    if ((p.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND) != 0 && p.blurBehindRadius == r) return
    p.flags = p.flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
    p.blurBehindRadius = r
    try {
      wm.updateViewLayout(rootView, p)
    } catch (_: Exception) {
      // The window may already be gone; nothing to update then.
    }
  }
}
