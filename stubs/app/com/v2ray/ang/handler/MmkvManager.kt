// Replacement for the base client's key-value store (the base client is not in the repo and no
// registry serves it; the MMKV library it uses needs native code that does not load here). It keeps
// the settings and the imported servers in Android's SharedPreferences, opened by BaseApplication.
package com.v2ray.ang.handler

import android.content.Context
import android.content.SharedPreferences
import com.v2ray.ang.dto.ProfileItem
import com.v2ray.ang.dto.SubscriptionItem
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object MmkvManager {
    private lateinit var settings: SharedPreferences
    private lateinit var servers: SharedPreferences

    fun open(context: Context) {
        settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        servers = context.getSharedPreferences("servers", Context.MODE_PRIVATE)
    }

    /** A null value removes the setting. */
    fun encodeSettings(key: String, value: String?) = settings.edit().putString(key, value).apply()

    fun encodeSettings(key: String, value: Boolean) = settings.edit().putBoolean(key, value).apply()

    fun encodeSettings(key: String, value: MutableSet<String>) = settings.edit().putStringSet(key, value).apply()

    fun decodeSettingsString(key: String): String? = settings.getString(key, null)

    fun decodeSettingsBool(key: String, defaultValue: Boolean) = settings.getBoolean(key, defaultValue)

    fun decodeSettingsStringSet(key: String): MutableSet<String>? = settings.getStringSet(key, null)?.toMutableSet()

    var selectServer: String?
        get() = servers.getString("selected", null)
        set(value) = servers.edit().putString("selected", value).apply()

    /** Guids in import order. */
    fun decodeServerList(): MutableList<String> =
        JSONArray(servers.getString("list", "[]")).let { list -> MutableList(list.length()) { list.getString(it) } }

    fun decodeServerConfig(guid: String): ProfileItem? = servers.getString("profile.$guid", null)?.let {
        val json = JSONObject(it)
        ProfileItem(
            remarks = json.getString("remarks"),
            subscriptionId = json.getString("subscriptionId"),
            protocol = json.optString("protocol"),
            address = json.optString("address"),
            port = json.optInt("port"),
            network = json.optString("network").ifEmpty { null },
            security = json.optString("security").ifEmpty { null },
        )
    }

    /** The whole JSON config of a profile that was imported as one, else null. */
    fun decodeServerRaw(guid: String): String? = servers.getString("raw.$guid", null)

    /** Adds a profile (with its whole config, if it came as one) at the end of the list; returns its guid. */
    fun encodeServerConfig(profile: ProfileItem, raw: String?): String {
        val guid = UUID.randomUUID().toString().replace("-", "")
        val json = JSONObject()
            .put("remarks", profile.remarks).put("subscriptionId", profile.subscriptionId)
            .put("protocol", profile.protocol).put("address", profile.address).put("port", profile.port)
            .put("network", profile.network).put("security", profile.security)
        servers.edit()
            .putString("list", JSONArray(decodeServerList() + guid).toString())
            .putString("profile.$guid", json.toString())
            .putString("raw.$guid", raw)
            .apply()
        return guid
    }

    fun removeServerViaSubid(subid: String) {
        val (removed, kept) = decodeServerList().partition { decodeServerConfig(it)?.subscriptionId == subid }
        servers.edit().apply {
            removed.forEach { remove("profile.$it"); remove("raw.$it") }
            putString("list", JSONArray(kept).toString())
        }.apply()
    }

    fun encodeSubscription(subid: String, subItem: SubscriptionItem) {
        val json = JSONObject().put("remarks", subItem.remarks).put("autoUpdate", subItem.autoUpdate)
        servers.edit().putString("subscription.$subid", json.toString()).apply()
    }
}
