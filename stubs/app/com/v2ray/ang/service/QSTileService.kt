// Stand-in for the base client's quick-settings tile: it shows whether the VPN runs, and a tap stops
// it, starts it while the subscription's tile access (RoomModel.TILE_ACCESS_UNTIL) lasts, or else
// opens the app on the VPN tab.
package com.v2ray.ang.service

import android.content.Intent
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.v2ray.ang.handler.MmkvManager
import com.v2ray.ang.handler.V2RayServiceManager
import shop.silentiumroom.vpn.RoomActivity
import shop.silentiumroom.vpn.RoomModel

class QSTileService : TileService() {
    override fun onStartListening() {
        super.onStartListening()
        show()
    }

    override fun onClick() {
        super.onClick()
        // Seconds since 1970; Long.MAX_VALUE for no end; missing when there is no active subscription.
        val until = MmkvManager.decodeSettingsString(RoomModel.TILE_ACCESS_UNTIL)?.toLongOrNull() ?: 0
        when {
            V2RayServiceManager.running != null -> V2RayServiceManager.stopVService(this)
            until > System.currentTimeMillis() / 1000 -> V2RayServiceManager.startVService(this)
            else -> startActivity(
                Intent(this, RoomActivity::class.java)
                    .setAction(RoomActivity.ACTION_OPEN_VPN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        show()
    }

    private fun show() {
        val tile = qsTile ?: return
        tile.state = if (V2RayServiceManager.running != null) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.updateTile()
    }
}
