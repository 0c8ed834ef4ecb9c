package shop.silentiumroom.vpn

import android.os.SystemClock
import android.util.Log

import com.v2ray.ang.handler.SettingsManager

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

object ConnectionProbe {
    suspend fun measure(port: Int = SettingsManager.getSocksPort()): Long? = withContext(Dispatchers.IO) {
        val client = OkHttpClient.Builder()
            .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
            .callTimeout(7, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()
        try {
            // distinct skips a second request when both settings return the same URL.
            for (url in listOf(SettingsManager.getDelayTestUrl(), SettingsManager.getDelayTestUrl(true)).distinct()) {
                val started = SystemClock.elapsedRealtime()
                // Any exception or non-matching status counts as a failed attempt, and the loop
                // moves to the next URL.
                val ok = runCatching {
                    client.newCall(Request.Builder().url(url).header("Connection", "close").build()).execute()
                        .use { it.code == 204 || it.code == 200 }
                }.getOrElse {
                    // Only the exception class name is logged.
                    Log.d("SilentiumProbe", "HTTPS check failed: ${it.javaClass.simpleName}")
                    false
                }
                if (ok) return@withContext SystemClock.elapsedRealtime() - started
            }
            null
        } finally {
            // Evicting pooled connections here keeps sockets from outliving this throwaway client,
            // on success and on failure.
            client.connectionPool.evictAll()
        }
    }
}
