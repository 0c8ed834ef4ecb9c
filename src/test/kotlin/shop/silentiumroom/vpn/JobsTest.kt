package shop.silentiumroom.vpn

import com.v2ray.ang.handler.MmkvManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a job of the plan, through RoomActivity and RoomModel as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val screen = Screen()

    @After
    fun close() = screen.close()

    @Test
    fun startWritesDefaultsOnceAndShowsLogin() {
        assertTrue(screen.has("Вход в аккаунт"))
        assertEquals("2", MmkvManager.decodeSettingsString("pref_routing_ruleset"))
        assertEquals("0", MmkvManager.decodeSettingsString("pref_outbound_domain_resolve_method"))
        assertTrue(MmkvManager.decodeSettingsBool("pref_local_dns_enabled", false))
        MmkvManager.encodeSettings("pref_routing_ruleset", "0")
        screen.reopen()
        assertEquals("0", MmkvManager.decodeSettingsString("pref_routing_ruleset"))
    }
}
