/*
 * Fetches update metadata from a JSON endpoint and turns it into an APK download link. check runs
 * on the IO dispatcher, requests latest.json with caching disabled, validates the version and
 * build fields, and builds the download URL. available then compares the fetched build with a
 * fixed threshold.
 */
package shop.silentiumroom.vpn

import android.os.Build

import com.v2ray.ang.handler.MmkvManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

data class AppUpdate(val version: String, val build: Int, val download: String) {
    /**
     * An update counts as available only above the constant, e.g. build 4000012 is available and
     * 4000011 is not.
     */
    val available get() = build > 4000011

    companion object {
        private const val ROOT = "https://updates.example/android/"
        private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).followRedirects(false).build()
        suspend fun check(): AppUpdate = withContext(Dispatchers.IO) {
            // A stored setting, when present, replaces ROOT as the base for the metadata request.
            val request = Request.Builder().url((MmkvManager.decodeSettingsString("silentium.update_root") ?: ROOT) + "latest.json").header("Cache-Control", "no-cache").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Check failed.")
                val json = JSONObject(checkNotNull(response.body).string())
                val version = json.getString("version")
                val build = json.getInt("build")
                // Version must be three dot-separated numbers, such as 1.2.3, and build must be
                // positive; anything else is treated as a failed check.
                if (!version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")) || build <= 0) throw IllegalStateException("Check failed.")
                // Devices whose primary ABI is arm64-v8a get the arm64 APK name; all others get
                // universal.
                AppUpdate(version, build, ROOT + "SilentiumRoomVPN-$version-${if (Build.SUPPORTED_ABIS.firstOrNull() == "arm64-v8a") "arm64-v8a" else "universal"}.apk")
            }
        }
    }
}
