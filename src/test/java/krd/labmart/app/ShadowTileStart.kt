package krd.labmart.app

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

/** What the system does for a tile's startActivityAndCollapse(PendingIntent), which Robolectric lacks. */
@Implements(TileService::class)
class ShadowTileStart : ShadowTileService() {
  @Implementation
  fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
}
