// Replacement for the base client's utilities: the two that the app calls.
package com.v2ray.ang.util

import android.content.Context
import com.v2ray.ang.handler.MmkvManager
import java.io.File
import java.util.UUID

object Utils {
    fun userAssetPath(context: Context): String = File(context.filesDir, "assets").path

    /** A random id, made on first use and kept in the settings. */
    fun getDeviceIdForXUDPBaseKey(): String = MmkvManager.decodeSettingsString("device_id")
        ?: UUID.randomUUID().toString().also { MmkvManager.encodeSettings("device_id", it) }
}
