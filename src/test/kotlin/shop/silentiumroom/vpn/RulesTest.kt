/*
 * Checks the rules beneath the user jobs on RoomModel and its helpers directly. These are name
 * sorting and labels, one task at a time, error wording, sign-out on 401, restoring a pending
 * order, tile access, update checks, service reports on the connection card, ping order and server
 * tests. It reuses Screen, so the model belongs to the current activity. Background calls are
 * followed by a wait on the busy flag.
 */
package shop.silentiumroom.vpn

import com.v2ray.ang.handler.AngConfigManager
import com.v2ray.ang.handler.MmkvManager
import com.v2ray.ang.util.MessageUtil
import java.net.ServerSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val screen = Screen()
    /**
     * A getter, because reopen replaces the activity and with it the model; a stored value would
     * keep the old one.
     */
    private val model get() = screen.model

    @After
    fun close() = screen.close()

    /**
     * Maps a shown label to its server id; it throws when no server has that label.
     */
    private fun id(name: String) = model.servers.first { it.second == name }.first

    private fun refresh() {
        model.refresh()
        screen.waitUntil("the refresh") { !model.busy }
    }

    @Test
    fun serverCatalogNames() {
        // Notices are matched in either language and regardless of case.
        assertTrue(ServerCatalog.isNotice("ПОДПИСКА ИСТЁКЛА"))
        assertTrue(ServerCatalog.isNotice("Please renew your subscription"))
        assertFalse(ServerCatalog.isNotice("Germany"))
        // Whitelist needs the LTE mark in brackets, except for Smart Best names, which count with
        // a bare lte.
        assertTrue(ServerCatalog.isWhitelist("Moscow [lte]"))
        assertFalse(ServerCatalog.isWhitelist("Moscow LTE"))
        assertTrue(ServerCatalog.isWhitelist("smart best lte"))
        assertEquals("Smart Best · Whitelist", ServerCatalog.displayName("Smart Best LTE"))
        assertEquals("Smart Best · Обычные серверы", ServerCatalog.displayName("SMART BEST 2"))
        assertEquals("Germany LTE", ServerCatalog.displayName("Germany LTE"))
    }

    @Test
    fun serverLabelsHideNoticesMergeSmartBestAndTellRepeatsApart() {
        val links = listOf("A?type=tcp&security=tls", "A?type=tcp&security=tls", "A?type=ws", "B", "B", "Subscription%20expired", "Smart%20Best")
            .joinToString("\n") { "vless://id@127.0.0.1:1?" + it.substringAfter("?", "") + "#" + it.substringBefore("?") }
        AngConfigManager.importBatchConfig(links, RoomModel.ACCOUNT_GROUP, false)
        val mirror = """[{"remarks": "Smart Best 2", "inbounds": [], "outbounds": []}]"""
        AngConfigManager.importBatchConfig(mirror, RoomModel.MIRROR_GROUP, false)
        AngConfigManager.importBatchConfig("vless://id@127.0.0.1:1#C", "other", false)
        // Repeats of the same transport get a number, and A · WS differs by transport, so it needs
        // none. The notice is hidden, the Smart Best entries of both groups give one label, and
        // server C of the other group is left out.
        val labels = listOf("A · TCP TLS", "A · TCP TLS (2)", "A · WS", "B", "B (2)", "Smart Best · Обычные серверы")
        assertEquals(labels, model.servers.map { it.second })
    }

    @Test
    fun taskRunsOneAtATimeAndTellsServiceErrorsFromNetworkErrors() {
        // The gate holds the first task open. The second task, started while busy, is dropped
        // rather than queued, so second stays false.
        val gate = CompletableDeferred<Unit>()
        var second = false
        model.task { gate.await() }
        model.task { second = true }
        gate.complete(Unit)
        screen.waitUntil("the first task") { !model.busy }
        assertFalse(second)

        screen.signIn()
        model.action("promo")
        screen.waitFor("Промокод не найден.")
        // Points the API at a port that was free a moment ago. The refused connection gives the
        // network message and keeps the session and the active state, unlike a 401.
        MmkvManager.encodeSettings("silentium.api_root", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/")
        refresh()
        assertEquals("Не удалось связаться с сервисом. Проверьте интернет.", model.message)
        assertTrue(model.api.signedIn && model.active)
    }

    @Test
    fun unauthorisedReplySignsOutAndDropsThePendingOrder() {
        screen.signIn()
        model.buy("month", "manual") {}
        screen.waitUntil("the order") { !model.busy }
        // The server refuses this token, so the refresh gets a 401. ServiceApi forgets the token,
        // and the model drops the account and the pending order, including its kept copy.
        MmkvManager.encodeSettings("silentium.session_token", "stale")
        refresh()
        assertNull(model.pendingOrder)
        assertNull(model.account)
        assertTrue(screen.has("Вход в аккаунт") && screen.has("Сессия истекла. Войдите снова."))
        assertEquals("", SessionVault("silentium.pending_order").read())
    }

    @Test
    fun pendingOrderIsRestoredOnlyWhenSignedIn() {
        screen.signIn()
        model.buy("month", "manual") {}
        screen.waitUntil("the order") { !model.busy }
        screen.reopen()
        assertEquals(1001, model.pendingOrder?.getInt("order_id"))
        // After the token is cleared, a reopen restores no order, but the kept copy stays
        // unchanged.
        val order = SessionVault("silentium.pending_order").read()
        model.api.clear()
        screen.reopen()
        assertNull(model.pendingOrder)
        assertEquals(order, SessionVault("silentium.pending_order").read())
    }

    @Test
    fun tileAccessFollowsTheSubscription() {
        screen.signIn()
        val account = screen.server.accounts.getValue("user@example.com")
        // The expiry is kept as a decimal string. An expiry of 0 is kept as Long.MAX_VALUE, and an
        // inactive subscription removes the key.
        assertEquals(account.expires.toString(), MmkvManager.decodeSettingsString(RoomModel.TILE_ACCESS_UNTIL))
        account.expires = 0
        refresh()
        assertEquals(Long.MAX_VALUE.toString(), MmkvManager.decodeSettingsString(RoomModel.TILE_ACCESS_UNTIL))
        account.active = false
        refresh()
        assertNull(MmkvManager.decodeSettingsString(RoomModel.TILE_ACCESS_UNTIL))
    }

    @Test
    fun appUpdateAcceptsOnlyAPlainVersionAndAPositiveBuild() = runBlocking {
        // 0.3.0 is newer, and its link names one of two APK builds; 0.2.8 is not offered.
        val update = AppUpdate.check()
        assertTrue(update.available)
        assertTrue(update.download.matches(Regex("https://updates\\.example/android/SilentiumRoomVPN-0\\.3\\.0-(arm64-v8a|universal)\\.apk")))
        screen.server.latest = """{"version": "0.2.8", "build": 4000011}"""
        assertFalse(AppUpdate.check().available)
        // A short version, a suffixed version or build 0 each make the check throw, as does an
        // update root pointed at the API root.
        for (bad in listOf("""{"version": "0.3", "build": 4000020}""", """{"version": "0.3.0-x", "build": 4000020}""", """{"version": "0.3.0", "build": 0}""")) {
            screen.server.latest = bad
            assertTrue(bad, runCatching { AppUpdate.check() }.isFailure)
        }
        MmkvManager.encodeSettings("silentium.update_root", screen.server.apiRoot)
        assertTrue(runCatching { AppUpdate.check() }.isFailure)
    }

    @Test
    fun serviceReportsDriveTheConnectionCard() {
        screen.signIn()
        screen.allowTunnel()
        // Holding the SOCKS port makes the start fail with the message; once the port is released,
        // connect works.
        ServerSocket(MmkvManager.decodeSettingsString("pref_socks_port")!!.toInt()).use {
            screen.click("Подключить VPN")
            screen.waitFor("Не удалось запустить VPN. Выберите другой сервер")
        }
        screen.click("Подключить VPN")
        screen.waitFor("Подключено ·")
        // A code 82 report carrying 42 shows as 42 мс, and a code 11 report naming the running
        // server leaves it in place. Code 81 brings back the checking text, and code 12 followed
        // by 82 ends disconnected.
        MessageUtil.sendMsg2UI(screen.app, 82, 42L)
        screen.idle()
        assertTrue(screen.has("Подключено · 42 мс"))
        MessageUtil.sendMsg2UI(screen.app, 11, id("Germany · TCP REALITY") to "Germany")
        screen.idle()
        assertTrue(screen.has("Подключено · 42 мс"))
        MessageUtil.sendMsg2UI(screen.app, 81, null)
        screen.idle()
        assertTrue(screen.has("Проверяем соединение…"))
        MessageUtil.sendMsg2UI(screen.app, 12, null)
        MessageUtil.sendMsg2UI(screen.app, 82, 42L)
        screen.idle()
        assertTrue(screen.has("VPN отключён"))
    }

    @Test
    fun pingOrderPutsFavouritesAndTheLastWorkingServerFirst() {
        screen.signIn()
        model.toggleFavorite("Poland")
        model.rememberWorking("Netherlands")
        model.testedServers = mapOf(id("Germany · TCP REALITY") to 120L, id("Routed Europe") to 40L, id("Germany · WS TLS") to -1L)
        model.notifyUi()
        screen.click("По пингу")
        // Favourites come first, then the last working server, then the rest by ping with the
        // unanswered server (-1) last. The default order keeps the list order after the first two.
        assertEquals(listOf("Poland", "Netherlands", "Routed Europe", "Germany · TCP REALITY", "Germany · WS TLS"), screen.servers())
        screen.click("По умолчанию")
        assertEquals(listOf("Poland", "Netherlands", "Germany · TCP REALITY", "Germany · WS TLS", "Routed Europe"), screen.servers())
    }

    @Test
    fun serverTestsKeepEarlierResultsAndSayWhenNoneAnswered() {
        screen.signIn()
        var picked: String? = null
        // Poland alone never answers, so nothing is picked and the message says so.
        model.testServers(listOf(id("Poland") to "Poland")) { picked = it }
        screen.waitUntil("the test") { !model.busy }
        assertNull(picked)
        assertEquals("Ни один сервер не ответил на проверку. Можно выбрать сервер вручную.", model.message)
        model.testServers(listOf(id("Netherlands") to "Netherlands", id("Germany · WS TLS") to "Germany · WS TLS")) { picked = it }
        screen.waitUntil("the test") { !model.busy }
        // The second test adds to the earlier results instead of replacing them, and picks the
        // fastest of its answered servers.
        assertEquals(setOf(id("Poland"), id("Netherlands"), id("Germany · WS TLS")), model.testedServers.keys)
        assertEquals(model.testedServers.filterKeys { it != id("Poland") }.minByOrNull { it.value }!!.key, picked)
        assertTrue(model.message.startsWith("Выбран "))
    }
}
