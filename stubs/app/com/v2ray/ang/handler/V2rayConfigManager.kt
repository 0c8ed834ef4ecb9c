// Replacement for the base client's config builder: a profile's whole config, or one built from
// its link with a single proxy outbound.
package com.v2ray.ang.handler

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object V2rayConfigManager {
    class ConfigResult(val status: Boolean, val content: String = "")

    fun getV2rayConfig4Speedtest(context: Context, guid: String): ConfigResult {
        MmkvManager.decodeServerRaw(guid)?.let { return ConfigResult(true, it) }
        val profile = MmkvManager.decodeServerConfig(guid) ?: return ConfigResult(false)
        val server = JSONObject().put("address", profile.address).put("port", profile.port)
        val outbound = JSONObject()
            .put("protocol", profile.protocol)
            .put("settings", JSONObject().put(if (profile.protocol in setOf("vless", "vmess")) "vnext" else "servers", JSONArray().put(server)))
            .put("streamSettings", JSONObject().put("network", profile.network).put("security", profile.security))
        return ConfigResult(true, JSONObject().put("outbounds", JSONArray().put(outbound)).toString())
    }
}
