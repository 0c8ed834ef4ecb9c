package shop.silentiumroom.vpn

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start (README): the app in its host, Robolectric, against the stand-in server; prints what
 * the screen shows at each step, as a new user without a subscription. Run through RunApp.kt's main.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() = Screen().use { screen ->
        println("== Start\n" + screen.texts().joinToString("\n"))
        screen.signIn(active = false)
        println("== Signed in, no subscription\n" + screen.texts().joinToString("\n"))
        screen.click("Подписка")
        println("== Подписка tab, plans\n" + screen.texts().joinToString("\n"))
    }
}
