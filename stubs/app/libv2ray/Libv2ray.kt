// Stand-in for the proxy core (native code that no registry serves). It speaks no proxy protocol:
// startLoop answers SOCKS5 without auth on the config's SOCKS inbound and relays each connection to
// the server of the first proxy outbound; measureOutboundDelay sends a plain HTTP GET to that server.
package libv2ray

import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.Collections
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long

    fun shutdown(): Long

    fun onEmitStatus(status: Long, message: String?): Long
}

class CoreController(private val handler: CoreCallbackHandler) {
    private var listener: ServerSocket? = null
    private val clients = Collections.synchronizedSet(mutableSetOf<Socket>())

    val isRunning get() = listener?.isClosed == false

    fun startLoop(config: String, fd: Int) {
        val json = JSONObject(config)
        val inbound = json.getJSONArray("inbounds").objects().first { it.optString("protocol") == "socks" }
        val target = Libv2ray.server(json)
        val socket = ServerSocket(inbound.getInt("port"), 50, InetAddress.getByName(inbound.optString("listen", "127.0.0.1")))
        listener = socket
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                clients += client
                thread(isDaemon = true) { runCatching { relay(client, target) }; clients -= client; client.close() }
            }
        }
        handler.startup()
    }

    fun stopLoop() {
        listener?.close()
        synchronized(clients) { clients.forEach { it.close() } }
        handler.shutdown()
    }

    private fun relay(client: Socket, target: InetSocketAddress) {
        val input = DataInputStream(client.getInputStream())
        val output = client.getOutputStream()
        // Greeting: version and the offered methods, answered with "no authentication".
        input.readByte()
        input.readFully(ByteArray(input.readUnsignedByte()))
        output.write(byteArrayOf(5, 0))
        // Request: version, command, reserved, address type, address, port. The destination is read
        // and dropped: every connection goes to the outbound's server.
        input.readFully(ByteArray(3))
        when (input.readUnsignedByte()) {
            1 -> input.readFully(ByteArray(4))
            3 -> input.readFully(ByteArray(input.readUnsignedByte()))
            4 -> input.readFully(ByteArray(16))
        }
        input.readFully(ByteArray(2))
        val server = runCatching { Socket().apply { connect(target, 5000) } }.getOrElse {
            output.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0))
            return
        }
        server.use {
            output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            thread(isDaemon = true) { runCatching { server.getInputStream().copyTo(output) }; client.close() }
            input.copyTo(server.getOutputStream())
        }
    }
}

object Libv2ray {
    fun initCoreEnv(envPath: String, key: String) {
        java.io.File(envPath).mkdirs()
    }

    fun newCoreController(handler: CoreCallbackHandler) = CoreController(handler)

    /** Milliseconds until the server of the config's first proxy outbound answers a GET for url with a 2xx status. */
    fun measureOutboundDelay(config: String, url: String): Long {
        val uri = URI(url)
        val started = System.nanoTime()
        Socket().use { socket ->
            socket.connect(server(JSONObject(config)), 5000)
            socket.soTimeout = 5000
            val path = uri.rawPath.ifEmpty { "/" }
            socket.getOutputStream().write("GET $path HTTP/1.1\r\nHost: ${uri.host}\r\nConnection: close\r\n\r\n".toByteArray())
            val status = socket.getInputStream().bufferedReader().readLine().orEmpty()
            check(status.split(" ").getOrNull(1)?.startsWith("2") == true) { "No 2xx reply: $status" }
        }
        return (System.nanoTime() - started) / 1_000_000
    }

    /** The address and port of the first outbound that lists a server (settings.vnext or settings.servers). */
    internal fun server(config: JSONObject): InetSocketAddress {
        val server = config.getJSONArray("outbounds").objects().firstNotNullOf { outbound ->
            outbound.optJSONObject("settings")?.let { it.optJSONArray("vnext") ?: it.optJSONArray("servers") }?.optJSONObject(0)
        }
        return InetSocketAddress(server.getString("address"), server.getInt("port"))
    }
}

private fun JSONArray.objects() = List(length()) { optJSONObject(it) }.filterNotNull()
