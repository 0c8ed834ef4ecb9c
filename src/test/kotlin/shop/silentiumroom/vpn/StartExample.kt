package shop.silentiumroom.vpn

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the app in its host, Robolectric, against the stand-in server; prints what
 * the screen shows at each step. Run through RunApp.kt's main.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() = Screen().use { screen ->
        println("== Start\n" + screen.texts().joinToString("\n"))
        screen.signIn(active = false)
        println("== Signed in, no subscription\n" + screen.texts().joinToString("\n"))
        screen.activate()
        screen.click("Посмотреть тарифы")
        screen.click("Обновить статус оплаты")
        screen.click("VPN")
        screen.waitFor("Серверы")
        println("== Subscription made active by this example, servers imported\n" + screen.texts().joinToString("\n"))
    }
}
