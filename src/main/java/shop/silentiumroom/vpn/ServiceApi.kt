package shop.silentiumroom.vpn

import android.os.Build

import com.v2ray.ang.handler.MmkvManager
import com.v2ray.ang.util.Utils

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/** The account service's client: one POST of a JSON body per action, with the kept session token. */
class ServiceApi {
    private val token = SessionVault("silentium.session_token")

    val signedIn get() = token.read().isNotEmpty()

    /**
     * A reply that is not a success throws ApiFailure; a 401 to a signed-in call forgets the token
     * first. A failure to connect stays an IOException. With signIn, a token in the reply is kept.
     */
    suspend fun call(action: String, body: JSONObject = JSONObject(), signIn: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) {
            // The device goes with every call, so that the service can list and unlink devices.
            val device = JSONObject()
                .put("hwid", Utils.getDeviceIdForXUDPBaseKey()).put("model", Build.MODEL).put("platform", "android")
            val root = MmkvManager.decodeSettingsString("silentium.api_root") ?: ROOT
            val kept = token.read()
            val request = Request.Builder().url(root + action)
                .post(body.put("device", device).toString().toRequestBody("application/json".toMediaType()))
                .apply { if (kept.isNotEmpty()) header("Authorization", "Bearer $kept") }
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    if (response.code == 401 && kept.isNotEmpty()) clear()
                    val error = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                    throw ApiFailure(response.code, error.ifBlank { "Сервис ответил ошибкой ${response.code}." })
                }
                JSONObject(text).also { reply ->
                    if (signIn) reply.optString("token").takeIf { it.isNotEmpty() }?.let(token::save)
                }
            }
        }

    fun acceptTelegram(value: String) = token.save(value)

    fun clear() = token.save("")

    companion object {
        private const val ROOT = "https://store.example/api/"
        private val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).followRedirects(false).build()
    }
}
