package shop.silentiumroom.vpn

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.v2ray.ang.handler.MmkvManager
import com.v2ray.ang.handler.V2RayServiceManager
import java.net.ServerSocket
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import shop.silentiumroom.standin.StandInServer

/**
 * The stand-in server, the app's settings pointed at it, and RoomActivity driven through the texts
 * it shows, as a person would.
 */
class Screen : AutoCloseable {
    val server = StandInServer()
    val app = RuntimeEnvironment.getApplication()

    init {
        MmkvManager.encodeSettings("silentium.api_root", server.apiRoot)
        MmkvManager.encodeSettings("silentium.update_root", server.updateRoot)
        MmkvManager.encodeSettings("pref_delay_test_url", server.apiRoot.replace("api/", "generate_204"))
        MmkvManager.encodeSettings("pref_socks_port", ServerSocket(0).use { it.localPort }.toString())
    }

    var controller = Robolectric.buildActivity(RoomActivity::class.java).setup()
    val activity: RoomActivity get() = controller.get()
    val model get() = activity.model

    fun reopen() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(RoomActivity::class.java).setup()
        idle()
    }

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun texts() = views().filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

    fun has(text: String) = texts().any { text in it }

    /** The last view showing the text: a server's row, rather than the connection card above the list. */
    fun view(text: String) = views().filterIsInstance<TextView>().lastOrNull { it.text.toString() == text }
        ?: throw AssertionError("No \"$text\" on screen: ${texts()}")

    fun click(text: String) {
        val view = view(text)
        check(view.isEnabled) { "\"$text\" is disabled" }
        view.performClick()
        idle()
    }

    /** Taps a server's row. */
    fun tapServer(name: String) {
        (view(name).parent.parent as View).performClick()
        idle()
    }

    fun field(hint: String) = views().filterIsInstance<EditText>().first { it.hint == hint }

    fun type(hint: String, value: String) = field(hint).setText(value)

    /** The listed servers' names, in screen order (read off their favourite buttons). */
    fun servers() = views().mapNotNull { it.contentDescription?.toString()?.takeIf { d -> "избранно" in d }?.substringAfter(": ") }

    fun subtitle(server: String) = ((view(server).parent as ViewGroup).getChildAt(1) as? TextView)?.text.toString()

    /** The link that the app last opened, if any. */
    fun opened(): String? = shadowOf(app).nextStartedActivity?.data?.toString()

    fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Runs the main looper (its clock too) until the condition holds. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what; screen: ${texts()}")
    }

    fun waitFor(text: String) = waitUntil(text) { has(text) && !model.busy }

    /** Makes the account's subscription active for 30 days: test code, since the stand-in leaves it inactive. */
    fun activate(email: String = "user@example.com") =
        server.accounts.getOrPut(email) { StandInServer.Account(email, "") }.also {
            it.active = true
            it.expires = System.currentTimeMillis() / 1000 + 30 * 86400
        }

    /** Notifications allowed and VPN consent already given, so that connect starts the tunnel at once. */
    fun allowTunnel() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
    }

    /** Signs in by email with the printed code, with an active subscription unless told otherwise. */
    fun signIn(email: String = "user@example.com", active: Boolean = true) {
        if (active) activate(email)
        type("Электронная почта", email)
        click("Получить код")
        waitFor("Другой адрес / запросить код снова")
        type("Код из письма", server.codes.getValue(email))
        click("Войти")
        waitFor(if (active) "Серверы" else "Нужна активная подписка")
    }

    override fun close() {
        V2RayServiceManager.stopVService(app)
        server.close()
    }
}
