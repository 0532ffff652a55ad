/*
 * Registers the LabmartNativeUi module with two functions and a view whose radius prop is passed
 * on to LabmartBlurBehindView.
 */
package krd.labmart.nativeui

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Exposes the system dynamic colors, the cross-window blur check and
 * [LabmartBlurBehindView] to JS.
 */
class LabmartNativeUiModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("LabmartNativeUi")

    Function("dynamicColors") {
      // Without a React context, JS receives null instead of the readDynamicColors result.
      val ctx = appContext.reactContext ?: return@Function null
      readDynamicColors(ctx)
    }

    // Without a React context this reports false.
    Function("blurBehindAvailable") { appContext.reactContext?.let(::crossWindowBlur) ?: false }

    View(LabmartBlurBehindView::class) {
      Prop<Int>("radius") { view, r -> view.radius = r }
    }
  }
}
