// Replacement for the base client's settings helper. Routing rule sets and geo files belong to the
// proxy core, which is a stand-in here (libv2ray), so the routing and asset calls only record the
// chosen preset and make the asset folder.
package com.v2ray.ang.handler

import android.content.Context
import android.content.res.AssetManager
import com.v2ray.ang.util.Utils
import java.io.File

object SettingsManager {
    fun getSocksPort(): Int = MmkvManager.decodeSettingsString("pref_socks_port")?.toIntOrNull() ?: 10808

    fun getDelayTestUrl(second: Boolean = false): String =
        if (second) "https://www.google.com/generate_204"
        else MmkvManager.decodeSettingsString("pref_delay_test_url") ?: "https://www.gstatic.com/generate_204"

    fun resetRoutingRulesetsFromPresets(context: Context, index: Int) =
        MmkvManager.encodeSettings("pref_routing_ruleset", index.toString())

    fun initAssets(context: Context, assets: AssetManager) {
        File(Utils.userAssetPath(context)).mkdirs()
    }
}
