package krd.labmart.widgets

import android.app.PendingIntent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/** Плитка быстрых настроек: показывает и переключает дежурство водителя. */
class LabmartDutyTileService : TileService() {
  override fun onStartListening() {
    super.onStartListening()
    show()
  }

  override fun onClick() {
    val on = !onDuty()
    Thread {
      val outcome = WidgetApi.setDuty(this, on)
      Handler(Looper.getMainLooper()).post {
        show()
        if (outcome is WidgetApi.Outcome.NeedsApp) openApp(outcome.path)
      }
    }.start()
  }

  private fun onDuty() = WidgetApi.snapshot(this)?.optJSONObject("driver")?.optBoolean("onDuty") == true

  private fun show() {
    val tile = qsTile ?: return
    tile.state = if (onDuty()) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = getString(R.string.labmart_tile_subtitle)
    tile.updateTile()
  }

  private fun openApp(path: String) {
    val intent = LabmartWidgetProvider.appAt(this, "labmart:/$path")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startActivityAndCollapse(PendingIntent.getActivity(this, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    } else {
      @Suppress("DEPRECATION") startActivityAndCollapse(intent)
    }
  }
}
