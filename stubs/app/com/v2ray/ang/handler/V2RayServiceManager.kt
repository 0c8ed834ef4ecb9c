// Stand-in for the base client's VPN service (its tunnel is a device): in the app's process and
// with no tunnel, it runs the core stand-in on the selected server with its SOCKS inbound on this
// machine, and reports to the screen: 31 running (guid, remarks), 32 start failure, 41 stopped.
package com.v2ray.ang.handler

import android.content.Context
import com.v2ray.ang.util.MessageUtil
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

object V2RayServiceManager : CoreCallbackHandler {
    private var core: CoreController? = null

    /** The running server's guid and remarks, null while stopped. */
    var running: Pair<String, String>? = null
        private set

    fun startVService(context: Context) {
        val started = runCatching {
            val guid = checkNotNull(MmkvManager.selectServer)
            val remarks = checkNotNull(MmkvManager.decodeServerConfig(guid)).remarks
            val config = JSONObject(V2rayConfigManager.getV2rayConfig4Speedtest(context, guid).content)
            val socks = JSONObject().put("protocol", "socks").put("listen", "127.0.0.1").put("port", SettingsManager.getSocksPort())
            config.put("inbounds", JSONArray().put(socks))
            core = Libv2ray.newCoreController(this).apply { startLoop(config.toString(), 0) }
            running = guid to remarks
        }
        MessageUtil.sendMsg2UI(context, if (started.isSuccess) 31 else 32, running)
    }

    fun stopVService(context: Context) {
        val core = core ?: return
        core.stopLoop()
        this.core = null
        running = null
        MessageUtil.sendMsg2UI(context, 41, "")
    }

    override fun startup(): Long = 0

    override fun shutdown(): Long = 0

    override fun onEmitStatus(status: Long, message: String?): Long = 0
}
