// Replacement for the base client's messaging between the screen and the VPN service, which here
// runs in the app's process (V2RayServiceManager): messages to the service are answered at once,
// and the service's reports reach the screen as the broadcasts that RoomActivity reads.
package com.v2ray.ang.util

import android.content.Context
import android.content.Intent
import com.v2ray.ang.handler.V2RayServiceManager
import java.io.Serializable

object MessageUtil {
    /** 1: the screen registers and is told the state (11 running, 12 stopped); 2: it unregisters, which needs nothing here. */
    fun sendMsg2Service(context: Context, what: Int, content: String) {
        if (what == 1) V2RayServiceManager.running.let { sendMsg2UI(context, if (it != null) 11 else 12, it) }
    }

    fun sendMsg2UI(context: Context, what: Int, content: Serializable?) {
        val intent = Intent("shop.silentiumroom.vpn.action.activity").setPackage(context.packageName)
        context.sendBroadcast(intent.putExtra("key", what).putExtra("content", content))
    }
}
