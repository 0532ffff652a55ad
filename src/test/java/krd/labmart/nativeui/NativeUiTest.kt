/*
 * Checks LabmartNativeUi. dynamicColors maps 65 platform system colour names to #RRGGBB strings,
 * and the view's blur follows a window-manager blur step, with its radius capped.
 */
package krd.labmart.nativeui

import krd.labmart.app.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeUiTest {
  private val host = Host()

  private fun blurView(radius: Int) =
    host.step(JSONObject().put("view", "LabmartNativeUi").put("props", JSONObject().put("radius", radius)))

  @Test
  fun dynamicColorsComeFromThePlatformPalette() {
    val colors = host.call("LabmartNativeUi.dynamicColors") as Map<*, *>
    assertEquals(65, colors.size)
    // Masking with 0xFFFFFF drops the alpha so the value formats as six hex digits; for example,
    // 0xFF123456 becomes #123456.
    val accent = host.app.getColor(android.R.color.system_accent1_500) and 0xFFFFFF
    assertEquals("#%06X".format(accent), colors["system_accent1_500"])
  }

  @Test
  fun blurFollowsTheWindowManagerAndClampsTheRadius() {
    assertEquals(false, host.call("LabmartNativeUi.blurBehindAvailable"))
    assertEquals("blurBehind=false radius=0", blurView(48))
    host.step(JSONObject().put("blur", true))
    assertEquals(true, host.call("LabmartNativeUi.blurBehindAvailable"))
    assertEquals("blurBehind=true radius=48", blurView(48))
    // 48 passes unchanged while 200 is held at 150; before blur is enabled, the radius reads 0.
    assertEquals("blurBehind=true radius=150", blurView(200))
  }
}
