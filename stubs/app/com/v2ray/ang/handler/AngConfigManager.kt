// Replacement for the base client's import: it reads what the account service sends, share links
// one a line (plain or base64) or a JSON array of whole configs, into MmkvManager's server list.
package com.v2ray.ang.handler

import android.util.Base64
import com.v2ray.ang.dto.ProfileItem
import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object AngConfigManager {
    /**
     * Returns the number of profiles imported and of entries skipped. Without append, the group's
     * earlier profiles are replaced, when anything was read.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Pair<Int, Int> {
        val text = server.orEmpty().trim()
        val entries = if (text.startsWith("[")) {
            runCatching { JSONArray(text).let { list -> List(list.length()) { list.get(it).toString() } } }.getOrDefault(emptyList())
        } else {
            (if ("://" in text) text else runCatching { String(Base64.decode(text, Base64.DEFAULT)) }.getOrDefault(""))
                .lines().map { it.trim() }.filter { it.isNotEmpty() }
        }
        val profiles = entries.mapNotNull { runCatching { parse(it, subid) }.getOrNull() }
        if (!append && profiles.isNotEmpty()) MmkvManager.removeServerViaSubid(subid)
        profiles.forEach { (profile, raw) -> MmkvManager.encodeServerConfig(profile, raw) }
        return profiles.size to entries.size - profiles.size
    }

    /** A whole config is kept raw; a link `protocol://id@host:port?type=NETWORK&security=SECURITY#NAME` is read. */
    private fun parse(entry: String, subid: String): Pair<ProfileItem, String?> {
        if (entry.startsWith("{")) {
            val config = JSONObject(entry)
            require(config.has("inbounds") && config.has("outbounds"))
            return ProfileItem(config.getString("remarks"), subid) to entry
        }
        val uri = URI(entry)
        val query = uri.rawQuery.orEmpty().split("&")
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        require(uri.host != null && uri.port > 0)
        val profile = ProfileItem(
            remarks = URLDecoder.decode(uri.rawFragment.orEmpty(), "UTF-8"),
            subscriptionId = subid,
            protocol = uri.scheme,
            address = uri.host,
            port = uri.port,
            network = query["type"],
            security = query["security"],
        )
        return profile to null
    }
}
