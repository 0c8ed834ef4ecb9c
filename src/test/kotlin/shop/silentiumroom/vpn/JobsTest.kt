/*
 * Drives RoomActivity through the shared Screen helper, one test per user-facing job. The jobs
 * covered are first start, email and Telegram sign-in, refresh, list modes, ping tests, selecting
 * and switching servers, connecting through the permission and consent prompts, picking another
 * server after a failed probe, payments, account actions, the quick-settings tile and link checks.
 * Most steps fill fields found by hint and click views found by their visible text. They then wait
 * until a text shows and the model is not busy, since service calls finish off the main thread.
 */
package shop.silentiumroom.vpn

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.v2ray.ang.handler.MmkvManager
import com.v2ray.ang.handler.V2RayServiceManager
import com.v2ray.ang.service.QSTileService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/** One test a job of the plan, through RoomActivity and RoomModel as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * JUnit builds a new instance of the class for each test, so each test gets its own Screen,
     * with its own server and a freshly set-up activity.
     */
    private val screen = Screen()

    /**
     * Runs after every test, pass or fail, and stops any running tunnel and the server, so no
     * service carries over into the next test.
     */
    @After
    fun close() = screen.close()

    /**
     * Connects with notifications and VPN consent already granted, then returns once the probe has
     * finished, whether it worked or not.
     */
    private fun connect() {
        screen.allowTunnel()
        screen.click("Подключить VPN")
        // Both outcomes are accepted because failedProbeOffersAWorkingServerOfTheSameCategory
        // connects to a server that never answers; waiting only for success would time out there.
        screen.waitUntil("a probe result") { screen.has("Подключено ·") || screen.has("Проверка связи не прошла") }
    }

    @Test
    fun startWritesDefaultsOnceAndShowsLogin() {
        // Changing a default and reopening proves the defaults are written only on the first
        // start; if they were written on every start, the ruleset would read "2" again after
        // reopen.
        assertTrue(screen.has("Вход в аккаунт"))
        assertEquals("2", MmkvManager.decodeSettingsString("pref_routing_ruleset"))
        assertEquals("0", MmkvManager.decodeSettingsString("pref_outbound_domain_resolve_method"))
        assertTrue(MmkvManager.decodeSettingsBool("pref_local_dns_enabled", false))
        MmkvManager.encodeSettings("pref_routing_ruleset", "0")
        screen.reopen()
        assertEquals("0", MmkvManager.decodeSettingsString("pref_routing_ruleset"))
    }

    @Test
    fun emailSignInKeepsTheSession() {
        screen.type("Электронная почта", "a@example.com")
        screen.click("Получить код")
        screen.waitFor("Код отправлен на a@example.com")
        // Going back to the address step must keep the typed email in its field.
        screen.click("Другой адрес / запросить код снова")
        assertEquals("a@example.com", screen.field("Электронная почта").text.toString())
        screen.click("Получить код")
        screen.waitFor("Код отправлен")
        // A wrong code must leave the user on the code step with an error before the right code is
        // tried.
        screen.type("Код из письма", "1")
        screen.click("Войти")
        screen.waitFor("Неверный код.")
        // The server keeps each code it sent under the email, so the test reads the real code from
        // there.
        screen.type("Код из письма", screen.server.codes.getValue("a@example.com"))
        screen.click("Войти")
        // The account was never activated, so sign-in lands on the no-subscription notice; seeing
        // it again after reopen shows that the session token was kept in settings.
        screen.waitFor("Нужна активная подписка")
        screen.reopen()
        screen.waitFor("Нужна активная подписка")
    }

    @Test
    fun telegramSignIn() {
        screen.click("Войти через Telegram")
        screen.waitFor("Подтвердить вход через Telegram")
        // opened() takes the link of the last started activity, so every call consumes it. The
        // part after "login_" keys the code on the server.
        val first = screen.opened()!!
        assertTrue(first.startsWith("https://t.me/"))
        // Reopening the link must give the same URL, not start a new login.
        screen.click("Открыть Telegram-вход снова")
        assertEquals(first, screen.opened())
        screen.click("Запросить новый код Telegram")
        screen.waitFor("Подтвердить вход через Telegram")
        val url = screen.opened()!!
        // A new request must produce a different link.
        assertFalse(url == first)
        // The code of the superseded first login must be refused.
        screen.type("8 цифр из Telegram", screen.server.codes.getValue(first.substringAfter("login_")))
        screen.click("Подтвердить вход через Telegram")
        screen.waitFor("Неверный код Telegram.")
        screen.type("8 цифр из Telegram", screen.server.codes.getValue(url.substringAfter("login_")))
        screen.click("Подтвердить вход через Telegram")
        screen.waitFor("Нужна активная подписка")
        screen.click("Аккаунт")
        assertTrue(screen.has("Telegram"))
    }

    @Test
    fun refreshImportsBothGroupsAndAnInactiveSubscriptionClearsThem() {
        screen.signIn()
        // After sign-in every imported server belongs to the account group or the mirror group,
        // and both groups are present.
        val groups = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!!.subscriptionId }.toSet()
        assertEquals(setOf(RoomModel.ACCOUNT_GROUP, RoomModel.MIRROR_GROUP), groups)
        assertEquals("Germany · TCP REALITY", screen.model.servers.first { it.first == MmkvManager.selectServer }.second)
        // The subscription is switched off on the server, and a refresh must then empty the server
        // list, not only show the notice.
        screen.server.accounts.getValue("user@example.com").active = false
        screen.click("Обновить")
        screen.waitFor("Нужна активная подписка")
        assertEquals(emptyList<String>(), MmkvManager.decodeServerList())
    }

    @Test
    fun serverListModesSearchAndFavourites() {
        screen.signIn()
        // Default order of the normal list.
        assertEquals(listOf("Germany · TCP REALITY", "Netherlands", "Germany · WS TLS", "Poland", "Routed Europe"), screen.servers())
        screen.click("Whitelist")
        assertEquals(listOf("Finland whitelist", "Moscow [LTE]"), screen.servers())
        screen.click("Smart Best")
        assertEquals(listOf("Smart Best · Обычные серверы", "Smart Best · Whitelist"), screen.servers())
        // In Smart Best mode only the two merged entries are listed, and the search field is gone.
        assertFalse(screen.views().any { it is android.widget.EditText })
        screen.click("Обычные")
        // The search ignores case: "germ" keeps both Germany entries, and the count 2 is shown.
        screen.type("Поиск по названию", "germ")
        assertEquals(listOf("Germany · TCP REALITY", "Germany · WS TLS"), screen.servers())
        assertTrue(screen.has("2"))
        screen.type("Поиск по названию", "")
        // Favourites Poland and selects Netherlands; after reopen Poland is first, Netherlands is
        // still selected, and the button reads ★.
        screen.views().first { it.contentDescription == "В избранное: Poland" }.performClick()
        screen.tapServer("Netherlands")
        screen.reopen()
        screen.waitFor("Серверы")
        assertEquals("Poland", screen.servers().first())
        assertEquals("Выбран", screen.subtitle("Netherlands"))
        assertEquals("★", screen.views().first { it.contentDescription == "Убрать из избранного: Poland" }.let { (it as android.widget.Button).text })
    }

    @Test
    fun pingTestMeasuresCancelsAndSorts() {
        screen.signIn()
        screen.view("Проверить пинг").performClick()
        // Progress shows at once as 0 of 5, which is the number of servers in the normal list.
        assertTrue(screen.has("Проверяем серверы 0 из 5"))
        screen.click("Отменить проверку")
        screen.waitUntil("the cancel") { !screen.model.busy }
        assertFalse(screen.has("Проверяем серверы"))
        // Cancelling keeps no partial results.
        assertTrue(screen.model.testedServers.isEmpty())
        screen.click("Проверить пинг")
        screen.waitUntil("the ping test") { screen.model.testProgress == null && !screen.model.busy }
        // Poland never answers, while Routed Europe reports a delay in milliseconds.
        assertEquals("нет ответа", screen.subtitle("Poland"))
        assertTrue(screen.subtitle("Routed Europe").matches(Regex("\\d+ мс")))
        screen.click("По пингу")
        // Sorting by ping puts the unanswered server last; the default order puts Routed Europe
        // back at the end.
        assertEquals("Poland", screen.servers().last())
        screen.click("По умолчанию")
        assertEquals("Routed Europe", screen.servers().last())
    }

    @Test
    fun tappingAServerSelectsItAndSwitchesARunningTunnel() {
        screen.signIn()
        // With no tunnel running, a tap only selects the server.
        screen.tapServer("Netherlands")
        assertEquals("Netherlands", screen.model.servers.first { it.first == MmkvManager.selectServer }.second)
        assertEquals("Выбран", screen.subtitle("Netherlands"))
        connect()
        // With a tunnel running, a tap switches it. The wait ends when the running service's id
        // matches the new selection and the card shows connected again.
        screen.tapServer("Germany · WS TLS")
        screen.waitUntil("the switch") { V2RayServiceManager.running?.first == MmkvManager.selectServer && screen.has("Подключено ·") }
        assertTrue(screen.subtitle("Germany · WS TLS").startsWith("Подключён"))
    }

    @Test
    fun connectAsksForNotificationsAndConsentThenDisconnects() {
        screen.signIn()
        screen.click("Подключить VPN")
        val request = shadowOf(screen.activity).lastRequestedPermission
        // The first connect asks for the notification permission alone.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // A non-null prepare result means consent is still needed, so the app must start the
        // consent activity after notifications are denied.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.idle()
        val consent = shadowOf(screen.activity).nextStartedActivityForResult
        // Cancelling the consent shows the explanation instead of connecting.
        shadowOf(screen.activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        screen.waitFor("Для подключения разрешите создание VPN-соединения")
        // connect() grants consent this time.
        connect()
        assertTrue(screen.has("Подключено ·"))
        // A successful probe records the server as the last working one.
        assertEquals("Germany · TCP REALITY", screen.model.lastWorking)
        screen.click("Проверить соединение")
        assertTrue(screen.has("Проверяем соединение…"))
        screen.waitFor("Подключено ·")
        screen.click("Отключить VPN")
        screen.waitFor("VPN отключён")
        assertNull(V2RayServiceManager.running)
    }

    @Test
    fun failedProbeOffersAWorkingServerOfTheSameCategory() {
        screen.signIn()
        screen.tapServer("Poland")
        // Poland fails the HTTPS check.
        connect()
        assertTrue(screen.has("Сервер не ответил на HTTPS-проверку"))
        // The offered pick tests other servers and reconnects to one that answered; the running
        // server must be one of these names.
        screen.click("Подобрать рабочий сервер")
        screen.waitUntil("the reconnect") { screen.has("Подключено ·") }
        val running = V2RayServiceManager.running!!.second
        assertTrue(running in setOf("Germany", "Netherlands", "Routed Europe"))
        assertTrue(screen.has("Выбран "))
    }

    @Test
    fun plansAndEachPaymentMethod() {
        screen.signIn()
        screen.click("Подписка")
        assertTrue(screen.has("Активна") && screen.has("До "))
        assertTrue(screen.has("Оплатить · 100 Stars"))
        // Exactly one shown text ends in Stars.
        assertEquals(1, screen.texts().count { it.endsWith("Stars") })
        screen.click("Оплатить картой / СБП")
        screen.waitFor("Оплата заказа №1001")
        assertEquals("https://store.example/pay/1001", screen.opened())
        // The first check finds the order unpaid; after the server marks it paid, the same button
        // confirms it.
        screen.click("Проверить оплату")
        screen.waitFor("Оплата пока не подтверждена")
        screen.server.orders.getValue(1001).status = "paid"
        screen.click("Проверить оплату")
        screen.waitFor("Оплата подтверждена. Подписка обновлена.")
        screen.click("Оплатить переводом")
        screen.waitFor("в комментарии укажите заказ №1002")
        // The transfer claim is accepted. A second transfer right after it shows a way back to the
        // plans instead of a new order.
        screen.click("Я оплатил")
        screen.waitFor("Заявка принята")
        screen.click("Оплатить переводом")
        screen.waitFor("Вернуться к тарифам")
        screen.click("Вернуться к тарифам")
        assertTrue(screen.has("1 месяц"))
        screen.click("Оплатить · 100 Stars")
        screen.waitUntil("the invoice") { !screen.model.busy }
        // The Stars purchase opens the support bot with an invoice start parameter.
        assertEquals("https://t.me/ExampleSupportBot?start=invoice_1004", screen.opened())
        screen.click("Попробовать бесплатно")
        // The trial is refused as already used.
        screen.waitFor("Пробный период уже использован.")
        screen.click("Обновить статус оплаты")
        screen.waitUntil("the refresh") { !screen.model.busy }
        screen.click("Открыть бота")
        assertTrue(screen.opened()!!.startsWith("https://t.me/"))
    }

    @Test
    fun accountTab() {
        screen.signIn()
        screen.click("Аккаунт")
        assertTrue(screen.has("user@example.com") && screen.has("Используется 1 из 3"))
        // The device row ends in " · android", the platform every ServiceApi call sends.
        // Confirming the dialog unlinks it, and the count drops to 0.
        screen.click(screen.texts().first { it.endsWith(" · android") })
        screen.dialogButton(DialogInterface.BUTTON_POSITIVE)
        screen.waitFor("Устройство отвязано.")
        assertTrue(screen.has("Используется 0 из 3"))
        screen.type("Введите промокод", "SPRING")
        screen.click("Применить")
        screen.waitFor("Промокод не найден.")
        // An empty support message is refused; after text is typed, the server records the
        // message.
        screen.click("Отправить сообщение")
        screen.waitFor("Напишите, что случилось.")
        screen.type("Опишите проблему", "Не подключается")
        screen.click("Отправить сообщение")
        screen.waitFor("Сообщение отправлено в поддержку.")
        assertEquals(listOf("Не подключается"), screen.server.accounts.getValue("user@example.com").support)
        screen.click("Проверить обновления")
        screen.waitFor("Доступна версия 0.3.0")
        screen.click("Скачать APK 0.3.0")
        assertTrue(screen.opened()!!.startsWith("https://updates.example/android/SilentiumRoomVPN-0.3.0-"))
        screen.click("О приложении")
        assertNotNull(ShadowDialog.getLatestDialog())
        // Signing out clears the tile's access key and the imported servers.
        screen.click("Выйти из аккаунта")
        screen.dialogButton(DialogInterface.BUTTON_POSITIVE)
        screen.waitFor("Вход в аккаунт")
        assertNull(MmkvManager.decodeSettingsString(RoomModel.TILE_ACCESS_UNTIL))
        assertTrue(MmkvManager.decodeServerList().isEmpty())
    }

    @Test
    fun tileTogglesWhileAccessLastsElseOpensTheVpnTab() {
        screen.signIn()
        // While access lasts, each tile click starts or stops the tunnel and sets the tile state
        // to match.
        val tile = Robolectric.setupService(QSTileService::class.java)
        tile.onClick()
        assertNotNull(V2RayServiceManager.running)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertNull(V2RayServiceManager.running)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // After the subscription lapses, a click starts nothing and opens the app with
        // ACTION_OPEN_VPN instead.
        screen.server.accounts.getValue("user@example.com").active = false
        screen.click("Обновить")
        screen.waitFor("Нужна активная подписка")
        tile.onClick()
        assertNull(V2RayServiceManager.running)
        val open = shadowOf(screen.app).nextStartedActivity
        assertEquals(RoomActivity.ACTION_OPEN_VPN, open.action)
        // That intent and the system's tile-preferences intent must both bring the VPN tab back
        // with the notice, even when another tab is showing.
        for (intent in listOf(open, Intent(TileService.ACTION_QS_TILE_PREFERENCES))) {
            screen.click("Аккаунт")
            screen.controller.newIntent(intent)
            assertTrue(screen.has("Нужна активная подписка"))
        }
    }

    @Test
    fun tabsAndLinksToAllowedHostsOnly() {
        screen.click("Поддержка")
        assertEquals("https://t.me/ExampleSupportBot", screen.opened())
        screen.signIn()
        screen.click("Подписка")
        assertTrue(screen.has("Ваша подписка"))
        screen.click("Аккаунт")
        assertTrue(screen.has("Устройства"))
        screen.click("VPN")
        assertTrue(screen.has("Серверы"))
        // Plain http, a host that only starts with store.example, and a javascript link are all
        // refused: nothing is launched and the notice shows. Switching tabs clears the notice.
        for (link in listOf("http://store.example/pay", "https://store.example.evil/pay", "javascript:alert(1)")) {
            screen.activity.open(link)
            assertNull(screen.opened())
            assertTrue(screen.has("Недопустимая ссылка"))
        }
        screen.click("Подписка")
        assertFalse(screen.has("Недопустимая ссылка"))
    }
}
