/*
 * Keeps the signed-in account, pending payment and VPN server list for the UI, and runs each
 * service action through task, which sets busy, clears message and bumps the changed counter so
 * observers redraw. Sign-in by email code or Telegram, purchases and refresh all end by reloading
 * "state" into account, whose setter writes a tile access deadline to MMKV. While the subscription
 * is active, the service config is imported into an account group and a mirror group; otherwise
 * both groups are removed. servers merges those groups into labelled entries, and measureServer
 * tests latency either directly or through a temporary core with a local SOCKS port.
 */
package shop.silentiumroom.vpn

import android.app.Application
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.v2ray.ang.dto.SubscriptionItem
import com.v2ray.ang.handler.AngConfigManager
import com.v2ray.ang.handler.MmkvManager
import com.v2ray.ang.handler.SettingsManager
import com.v2ray.ang.handler.V2rayConfigManager
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import libv2ray.CoreCallbackHandler
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

class RoomModel(
    application: Application,
) : AndroidViewModel(application) {
    /**
     * The two group ids are stored as subscriptionId on imported profiles, so servers and
     * clearProfiles find profiles by these strings.
     */
    companion object {
        const val ACCOUNT_GROUP = "silentium-account"
        const val MIRROR_GROUP = "silentium-account-mirror"
        const val TILE_ACCESS_UNTIL = "silentium.tile_access_until"
    }

    val api = ServiceApi()
    /**
     * changed carries no data: notifyUi increments it so every LiveData observer fires and reads
     * the plain vars beside it.
     */
    val changed = MutableLiveData(0); var tab = "vpn"; var email = ""; var codeSent = false; var busy = false; var message = ""; var telegramUrl: String? = null
    var account: JSONObject? = null
        /**
         * The setter derives the tile deadline. An active sub with expires 5000 stores "5000". An
         * active sub with a missing or zero expires stores Long.MAX_VALUE. An inactive sub or a
         * null account stores null.
         */
        private set(value) {
            field = value
            val sub = value?.optJSONObject("sub")
            val until = sub?.takeIf { it.optBoolean("active") }?.optLong("expires")?.takeIf { it > 0 }
                ?: sub?.takeIf { it.optBoolean("active") }?.let { Long.MAX_VALUE }
            MmkvManager.encodeSettings(TILE_ACCESS_UNTIL, until?.toString())
        }

    private val vault = SessionVault("silentium.pending_order")
    /**
     * The saved order is restored only when already signed in. Text that does not parse as a JSON
     * object gives null instead of throwing.
     */
    var pendingOrder: JSONObject? = if (api.signedIn) runCatching { JSONObject(vault.read()) }.getOrNull() else null
        set(value) {
            field = value
            vault.save(value?.toString().orEmpty())
        }

    private val group = ACCOUNT_GROUP
    private val mirrorGroup = MIRROR_GROUP
    var testProgress: String? = null
        internal set
    var testedServers: Map<String, Long> = emptyMap()
        internal set
    var sortByPing = false
    /**
     * Serializes routed probes so only one temporary core runs at a time.
     */
    private val groupProbeLock = Mutex()

    private val favoritesKey = "silentium.favorite_servers"
    private val workingKey = "silentium.last_working_server"
    /**
     * Both getters re-read MMKV on each access, so a value is never cached in this object.
     */
    val favorites: Set<String> get() = MmkvManager.decodeSettingsStringSet(favoritesKey).orEmpty()
    val lastWorking: String? get() = MmkvManager.decodeSettingsString(workingKey)

    fun toggleFavorite(name: String) {
        val set = favorites.toMutableSet()
        // add returns false when the name is already present, so the same call both adds and
        // removes.
        if (!set.add(name)) set.remove(name)
        MmkvManager.encodeSettings(favoritesKey, set)
        notifyUi()
    }

    fun rememberWorking(name: String) {
        MmkvManager.encodeSettings(workingKey, name)
    }

    /** Серверы аккаунта и зеркала без служебных записей, с уникальными подписями. */
    val servers: List<Pair<String, String>>
        get() {
            // Keeps only profiles of the two groups and drops entries that ServerCatalog marks as
            // notices.
            val all = MmkvManager.decodeServerList().mapNotNull { key ->
                val profile = MmkvManager.decodeServerConfig(key)
                    ?.takeIf { it.subscriptionId == group || it.subscriptionId == mirrorGroup }
                    ?.takeUnless { ServerCatalog.isNotice(it.remarks) }
                    ?: return@mapNotNull null
                key to profile
            }
            // Smart profiles are deduplicated by display name, so the same smart entry from both
            // groups appears once. Other profiles are keyed by their own key, so none of them is
            // dropped here.
            val unique = all.distinctBy { (key, profile) ->
                if (ServerCatalog.isSmart(profile.remarks)) ServerCatalog.displayName(profile.remarks) else key
            }
            val duplicateNames = unique.groupingBy { ServerCatalog.displayName(it.second.remarks) }.eachCount()
            val seen = mutableMapOf<String, Int>()

            return unique.map { (key, profile) ->
                val base = ServerCatalog.displayName(profile.remarks)
                // Shared names get network and security appended; two "Paris" entries with tcp and
                // no security both become "Paris · TCP", and the second is then numbered "Paris ·
                // TCP (2)" by the counter below. getValue cannot miss, because every base was
                // counted.
                val label = if (duplicateNames.getValue(base) > 1) {
                    val protocol = listOfNotNull(
                        profile.network?.uppercase(),
                        profile.security?.uppercase(),
                    ).joinToString(" ").takeIf { it.isNotBlank() }
                    if (protocol == null) base else "$base · $protocol"
                } else {
                    base
                }
                val n = (seen[label] ?: 0) + 1
                seen[label] = n
                key to (if (n == 1) label else "$label ($n)")
            }
        }

    val active
        get() = account?.optJSONObject("sub")?.optBoolean("active") == true

    private var currentTask: Job? = null

    private var telegramRequest: Pair<String, String>? = null

    fun notifyUi() {
        changed.value = (changed.value ?: 0) + 1
    }

    /**
     * A call made while busy is dropped silently. The job is kept so cancelServerTest can stop it.
     */
    fun task(block: suspend () -> Unit) {
        if (busy) {
            return
        }
        currentTask = viewModelScope.launch {
            busy = true
            message = ""
            notifyUi()
            try {
                block()
            } catch (e: Exception) {
                // Rethrowing lets coroutine cancellation propagate instead of being shown as a
                // connection error.
                if (e is CancellationException) throw e
                message =
                    if (e is ApiFailure) e.message.orEmpty() else "Не удалось связаться с сервисом. Проверьте интернет."
                // If the failure left the API signed out, the local account and order are dropped
                // too.
                if (!api.signedIn) {
                    account = null
                    pendingOrder = null
                }
            } finally {
                busy = false
                notifyUi()
            }
        }
    }

    fun refresh() {
        if (api.signedIn && !busy) {
            task {
                // Only YooKassa orders are polled. Any status other than paid or canceled keeps
                // the order for the next refresh.
                val order = pendingOrder?.takeIf { it.optString("method") == "yookassa" }
                if (order != null) {
                    val result = api.call("payment_check", JSONObject().put("order_id", order.getInt("order_id")))
                    when (result.optString("payment_status")) {
                        "paid" -> {
                            pendingOrder = null
                            message = "Оплата подтверждена. Подписка обновлена."
                        }
                        "canceled" -> {
                            pendingOrder = null
                            message = "Платёж отменён."
                        }
                        else -> message = "Оплата пока не подтверждена. Обновите статус через несколько секунд."
                    }
                }
                // State is reloaded after the payment check so that a just-paid subscription is
                // already active here.
                account = api.call("state")
                if (active) {
                    updateProfiles()
                } else {
                    clearProfiles()
                }
            }
        }
    }

    /**
     * The selected server's label is read before import and matched again afterwards, because
     * reimporting may change profile keys. The fallback order is the same label, then the first
     * account-group server, then any server. An import that yields no profiles throws ApiFailure,
     * which task shows as the message.
     */
    private suspend fun updateProfiles() {
        val response = api.call("config", JSONObject().put("mirror_json", true))
        val config = response.getString("config")
        testedServers = emptyMap()
        withContext(Dispatchers.IO) {
            val selectedName = servers.firstOrNull { it.first == MmkvManager.selectServer }?.second
            MmkvManager.encodeSubscription(group, SubscriptionItem(remarks = "SilentiumRoomVPN", autoUpdate = false))
            val importedCount = AngConfigManager.importBatchConfig(config, group, false).first
            if (importedCount <= 0) throw ApiFailure(502, "Сервис не выдал доступные серверы. Обратитесь в поддержку.")

            // Зеркальные профили каждый раз заменяются свежими.
            MmkvManager.removeServerViaSubid(mirrorGroup)
            // The mirror array is turned back into text for the batch importer. When it is absent,
            // the mirror group stays empty.
            response.optJSONArray("mirror_config")?.toString()?.let {
                AngConfigManager.importBatchConfig(it, mirrorGroup, false)
            }

            val selected = servers.firstOrNull { it.second == selectedName }?.first
                ?: servers.firstOrNull { MmkvManager.decodeServerConfig(it.first)?.subscriptionId == group }?.first
                ?: servers.firstOrNull()?.first
            if (selected != null) MmkvManager.selectServer = selected
        }
    }

    /**
     * Removes both groups and forgets old latency results, which would otherwise refer to deleted
     * keys.
     */
    private fun clearProfiles() {
        MmkvManager.removeServerViaSubid(group)
        MmkvManager.removeServerViaSubid(mirrorGroup)
        testedServers = emptyMap()
    }

    fun cancelServerTest() {
        // currentTask may be an unrelated action, so it is cancelled only while a server test is
        // running.
        if (testProgress != null) {
            currentTask?.cancel()
        }
    }

    /** Задержка сервера в мс через тестовую конфигурацию; -1 при ошибке. */
    suspend fun measureServer(app: Application, id: String): Long {
        val generated = V2rayConfigManager.getV2rayConfig4Speedtest(app, id)
        if (!generated.status) return -1L
        // Non-proxy outbounds are ignored. More than one proxy, or a leading freedom outbound,
        // means the config routes traffic, and that case takes the routed path. Otherwise the core
        // measures the single outbound, and any exception becomes -1.
        val outbounds = JSONObject(generated.content).optJSONArray("outbounds") ?: return -1L
        val proxies = buildList {
            for (i in 0 until outbounds.length()) {
                outbounds.optJSONObject(i)?.let(::add)
            }
        }.filterNot { it.optString("protocol") in setOf("freedom", "blackhole", "dns") }
        if (proxies.isEmpty()) return -1L
        if (proxies.size > 1 || outbounds.optJSONObject(0)?.optString("protocol") == "freedom") {
            return measureRoutedProfile(id)
        }
        return runCatching { Libv2ray.measureOutboundDelay(generated.content, SettingsManager.getDelayTestUrl()) }
            .getOrDefault(-1L)
    }

    /** Для профилей с маршрутизацией: запускаем ядро с одним локальным SOCKS-входом
     * на свободном порту и измеряем задержку через него. Проверки идут по одной. */
    private suspend fun measureRoutedProfile(id: String): Long = groupProbeLock.withLock {
        // Needs a socks inbound in the stored raw config. Binding port 0 on loopback picks a free
        // port, which is closed again and written into the inbound. All other inbounds are
        // replaced, and logging is silenced.
        val raw = MmkvManager.decodeServerRaw(id) ?: return@withLock -1L
        val config = JSONObject(raw)
        val inbound = config.optJSONArray("inbounds")?.let { items ->
            buildList { for (i in 0 until items.length()) items.optJSONObject(i)?.let(::add) }
        }?.firstOrNull { it.optString("protocol") == "socks" } ?: return@withLock -1L
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        inbound.put("listen", "127.0.0.1").put("port", port)
        config.put("inbounds", JSONArray().put(inbound))
        config.put("log", JSONObject().put("loglevel", "none"))

        // The callbacks ignore every status and return 0.
        val controller = Libv2ray.newCoreController(object : CoreCallbackHandler {
            override fun startup(): Long = 0

            override fun shutdown(): Long = 0

            override fun onEmitStatus(status: Long, message: String?): Long = 0
        })
        try {
            controller.startLoop(config.toString(), 0)
            // A null probe result becomes -1. The finally block stops the core even when the probe
            // throws.
            ConnectionProbe.measure(port) ?: -1L
        } finally {
            if (controller.isRunning) controller.stopLoop()
        }
    }

    /** Проверяет обычные серверы (без автоматических и белых списков) и выбирает лучший. */
    fun chooseBestServer(onSelected: (String) -> Unit) {
        // Entries are filtered by their labels, so smart and whitelist servers are never
        // candidates.
        val pool = servers.filterNot { ServerCatalog.isSmart(it.second) || ServerCatalog.isWhitelist(it.second) }
        testServers(pool, onSelected)
    }

    /**
     * Running through task makes busy block other actions during the test and lets
     * cancelServerTest reach it.
     */
    fun testServers(candidates: List<Pair<String, String>>, onSelected: ((String) -> Unit)? = null) = task {
        runServerTests(candidates, onSelected)
    }

    fun sendCode(address: String) = task {
        // The trimmed address is kept, because verifyCode sends email again with the code.
        email = address.trim()
        api.call("login_start", JSONObject().put("email", email), signIn = true)
        codeSent = true
        message = "Код отправлен на $email"
    }

    fun verifyCode(code: String) = task {
        // Clears any order left from an earlier session before signing in.
        pendingOrder = null
        api.call(
            "login_verify",
            JSONObject().put("email", email).put("code", code),
            signIn = true,
        )
        account = api.call("state")
        if (active) {
            updateProfiles()
        }
    }

    fun startTelegram(open: (String) -> Unit) = task {
        // The verifier is 32 random bytes as unpadded URL-safe Base64, which gives 43 characters.
        // The challenge is the SHA-256 of those characters in the same encoding. Only the
        // challenge is sent now, and the verifier stays in telegramRequest for the poll.
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        val challenge = Base64.encodeToString(
            MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()),
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
        val response = api.call("telegram_start", JSONObject().put("challenge", challenge))
        telegramRequest = response.getString("request_id") to verifier
        telegramUrl = response.getString("login_url")
        open(telegramUrl!!)
    }

    fun verifyTelegram(code: String) = task {
        // Without an earlier startTelegram there is nothing to poll, so the call ends quietly.
        val (id, verifier) = telegramRequest ?: return@task
        val response = api.call(
            "telegram_poll",
            JSONObject().put("request_id", id).put("verifier", verifier).put("code", code.trim()),
        )
        pendingOrder = null
        api.acceptTelegram(response.getString("token"))
        telegramUrl = null
        telegramRequest = null
        account = api.call("state")
        if (active) updateProfiles()
    }

    fun buy(plan: String, method: String, open: (String) -> Unit) = task {
        val order = api.call("buy", JSONObject().put("plan", plan).put("method", method).put("gift", false))
        // Stars only opens the invoice. YooKassa is either already paid or kept for refresh to
        // poll. Any other method is stored for claimPaid.
        when (method) {
            "stars" -> open(order.getString("invoice"))
            "yookassa" -> {
                if (order.optString("payment_status") == "paid") {
                    pendingOrder = null
                    account = api.call("state")
                    message = "Оплата подтверждена. Подписка обновлена."
                } else {
                    // The method tag is what refresh checks before it polls payment_check.
                    pendingOrder = order.put("method", "yookassa")
                    open(order.getString("confirmation_url"))
                }
            }
            else -> pendingOrder = order
        }
    }

    fun claimPaid() = task {
        // Without a pending order there is nothing to claim, and no call is made.
        val order = pendingOrder ?: return@task
        message = api.call("paid", JSONObject().put("order_id", order.getInt("order_id"))).optString("ok")
        pendingOrder = null
        account = api.call("state")
    }

    fun action(action: String, body: JSONObject = JSONObject()) = task {
        val result = api.call(action, body)
        message = result.optString("ok")
        // State embedded in the result is used when present; otherwise it is fetched again. Only a
        // trial imports profiles at once.
        account = result.optJSONObject("state") ?: api.call("state")
        if (active && action == "trial") {
            updateProfiles()
        }
    }

    fun logout() = task {
        // The tile deadline is cleared before the network call. The finally block wipes local
        // session data even if logout fails, and that failure then reaches task as a message.
        MmkvManager.encodeSettings(TILE_ACCESS_UNTIL, null as String?)
        try {
            api.call("logout")
        } finally {
            api.clear()
            account = null
            pendingOrder = null
            clearProfiles()
            codeSent = false
            telegramUrl = null
        }
    }
}
