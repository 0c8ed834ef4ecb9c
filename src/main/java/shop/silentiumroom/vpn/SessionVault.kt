package shop.silentiumroom.vpn

import com.v2ray.ang.handler.MmkvManager

/**
 * Keeps one string under its name in the app's settings, so it lasts across restarts.
 */
class SessionVault(private val name: String) {
    /** Empty when nothing is kept. */
    fun read(): String = MmkvManager.decodeSettingsString(name).orEmpty()

    /** An empty value forgets the kept one. */
    fun save(value: String) = MmkvManager.encodeSettings(name, value.ifEmpty { null })
}
