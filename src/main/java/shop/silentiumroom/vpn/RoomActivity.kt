/*
 * Single-activity UI for a VPN client that rebuilds its whole view tree in code whenever state
 * changes. draw() picks a tab (login, vpn, plans or account) from the RoomModel view model and
 * builds it from small helpers such as card, label, button and field; both model.changed and the
 * service status receiver call it. Connection state lives in plain activity fields (connected,
 * connecting, switching, findAfterDisconnect and the probe results), which the broadcast receiver
 * updates from service status codes. Connecting runs requestTunnel, then the notification
 * permission, then prepareTunnel, then VPN consent, then startTunnel, with a 25-second timeout.
 * After a running status, a latency probe decides whether the connection is shown as working.
 */
package shop.silentiumroom.vpn

import android.Manifest
import android.app.StatusBarManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.graphics.drawable.RippleDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.service.quicksettings.TileService
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.v2ray.ang.R
import com.v2ray.ang.handler.MmkvManager
import com.v2ray.ang.handler.SettingsManager
import com.v2ray.ang.handler.V2RayServiceManager
import com.v2ray.ang.service.QSTileService
import com.v2ray.ang.util.MessageUtil
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connection and filter state sit in ordinary fields that are not written to a saved instance
 * state, so a recreated activity starts with them at their defaults; only the view model survives
 * recreation.
 */
class RoomActivity : AppCompatActivity() {
    internal val model: RoomModel by viewModels()
    /**
     * Result of the last update check. It stays null until "Проверить обновления" has run, and it
     * belongs to the activity, so it is lost on recreation.
     */
    internal var checkedUpdate: AppUpdate? = null
    /**
     * The scrollable content column. It is replaced on every draw(), so login(), plans(),
     * account() and vpnServers() are only valid while draw() is building the tree.
     */
    private lateinit var page: LinearLayout
    /**
     * Set true only by a running broadcast (11 or 31) and cleared by stopped or failure
     * broadcasts.
     */
    private var connected = false
    /**
     * True from startTunnel until a running, stopped or failure broadcast arrives, the 25-second
     * timeout fires, or the user disconnects.
     */
    private var connecting = false
    /**
     * Set when another server is picked while connected; the next stopped broadcast then
     * reconnects through prepareTunnel with the new selection.
     */
    private var switching = false
    /**
     * Guards onStop so that unregisterReceiver only runs after a matching registration in onStart.
     * Unregistering twice would throw.
     */
    private var receiverRegistered = false
    /**
     * The timeout job from startTunnel. Running, stopped and failure broadcasts cancel it, and so
     * does onDestroy.
     */
    private var connectionTimer: Job? = null
    /**
     * The probe coroutine from checkConnection. While it is active, a second probe is refused and
     * the re-check button is disabled.
     */
    private var connectionProbe: Job? = null
    /**
     * Measured latency in milliseconds. It is null while unmeasured or after a failed probe; a
     * non-null value switches the header to "Подключено · N мс".
     */
    private var connectionDelay: Long? = null
    /**
     * True only after a probe has finished without a result. It shows the failure text and the
     * "Подобрать рабочий сервер" button.
     */
    private var probeFailed = false
    /**
     * Id of the server the service reported as running. resetProbe clears it together with
     * runningName.
     */
    private var runningId: String? = null
    private var runningName: String? = null
    /**
     * When true, the next stopped broadcast tests `alternatives` and connects to the server the
     * model picks.
     */
    private var findAfterDisconnect = false
    /**
     * Candidate (id, name) pairs built by the find-server button and consumed by the stopped
     * branch of the receiver.
     */
    private var alternatives: List<Pair<String, String>> = emptyList()
    /**
     * whitelistOnly and smartOnly encode the server filter mode. The mode buttons set both from
     * one index, so a click leaves at most one of them true.
     */
    private var whitelistOnly = false
    private var smartOnly = false
    /**
     * Search text kept across full redraws, so the rebuilt search field is refilled with it.
     */
    private var serverQuery = ""
    /**
     * Tab and ScrollView from the previous draw(). They carry the vpn tab's scroll position across
     * a rebuild.
     */
    private var visibleTab: String? = null
    private var visibleScroll: ScrollView? = null
    private val ink = Color.rgb(232, 245, 249)
    private val muted = Color.rgb(145, 168, 182)
    private val cyan = Color.rgb(40, 232, 224)
    private val navy = Color.rgb(5, 17, 28)

    /**
     * Receives the result of the system VPN consent screen launched by prepareTunnel. RESULT_OK
     * goes straight to startTunnel; any other result leaves the VPN off and shows a hint.
     */
    private val vpnPermission =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                startTunnel()
            } else {
                model.message = "Для подключения разрешите создание VPN-соединения"
                draw()
            }
        }

    /**
     * Requested before connecting on API 33+. prepareTunnel runs whether the permission is granted
     * or denied, so refusing notifications does not block the VPN.
     */
    private val notifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { prepareTunnel() }

    /**
     * Status updates from the VPN service. Each handled code changes state and ends in a single
     * draw(). Unknown codes, missing payloads and probe codes that arrive while disconnected
     * return early, without a redraw.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Service state codes: 11/31 running, 12/41 stopped, 32 start failure, 81/82 connection probe.
            when (intent?.getIntExtra("key", 0)) {
                11, 31 -> {
                    // The payload is a serialized Pair whose first value is the server id and
                    // whose second is passed to ServerCatalog.displayName. API 33+ uses the typed
                    // getSerializableExtra, and older versions use the untyped call and a cast. A
                    // missing pair ends the handler.
                    val connectedServer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getSerializableExtra(
                            "content",
                            Pair::class.java
                        )
                    } else {
                        intent.getSerializableExtra("content") as? Pair<*, *>
                    }?.let { it as Pair<String, String> } ?: return
                    // A repeated running broadcast for the server that is already connected does
                    // not start a new probe. For example, an 11 for server "a" after a 31 for "a"
                    // only redraws.
                    val alreadyChecked = runningId == connectedServer.first && connected
                    runningId = connectedServer.first
                    // The name from the model's loaded list is preferred. If the running id is not
                    // in that list, the name falls back to ServerCatalog.displayName of the
                    // service's value.
                    val selected = model.servers.firstOrNull { it.first == connectedServer.first }
                    runningName = selected?.second ?: ServerCatalog.displayName(connectedServer.second)
                    connected = true
                    connecting = false
                    connectionTimer?.cancel()
                    if (!alreadyChecked) checkConnection()
                }

                // Stopped: resetProbe also clears runningId and runningName. Then at most one
                // follow-up runs, and a pending server search is checked before a pending switch.
                12, 41 -> {
                    connected = false
                    connecting = false
                    connectionTimer?.cancel()
                    resetProbe()
                    if (findAfterDisconnect) {
                        findAfterDisconnect = false
                        // The callback receives the id the model picked. selectServer stores it
                        // and redraws, and does not stop anything because connected is already
                        // false. prepareTunnel then reconnects.
                        model.testServers(alternatives) { id ->
                            selectServer(id)
                            prepareTunnel()
                        }
                    } else if (switching) {
                        // Clearing the flag first means the reconnect this starts cannot trigger
                        // another switch when it later stops.
                        switching = false
                        prepareTunnel()
                    }
                }

                // Start failure resets the same state as a stop but never reconnects, even if
                // switching or a server search was pending.
                32 -> {
                    connected = false
                    connecting = false
                    connectionTimer?.cancel()
                    resetProbe()
                    model.message =
                        "Не удалось запустить VPN. Выберите другой сервер или обратитесь в поддержку."
                }

                // Code 81 is ignored while disconnected. Otherwise it drops any local probe and
                // its result, so the header returns to "Проверяем соединение…" until a result
                // arrives.
                81 -> {
                    if (!connected) return
                    connectionProbe?.cancel()
                    connectionProbe = null
                    connectionDelay = null
                    probeFailed = false
                }

                // Code 82 carries the latency as a Long. A negative or missing value becomes null,
                // which applyProbe records as a failure. For example, 120 shows "Подключено · 120
                // мс", while -1 shows "Проверка связи не прошла".
                82 -> {
                    if (!connected) return
                    val delay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getSerializableExtra("content", Long::class.javaObjectType)
                    } else {
                        intent.getSerializableExtra("content") as? Long
                    }?.takeIf { it >= 0 }
                    applyProbe(delay)
                }

                else -> return
            }
            // A single redraw covers every handled code.
            draw()
        }
    }

    /**
     * One-time defaults are written on first launch and guarded by MMKV flags, so later launches
     * skip them. Then the model is observed and a refresh starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge drawing: the window no longer fits the system bars, so applyInsets pads the
        // root by hand on every draw.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }
        supportActionBar?.hide()
        // Routing presets are applied once; the flag written next prevents repeats.
        if (!MmkvManager.decodeSettingsBool("silentium.defaults", false)) {
            SettingsManager.resetRoutingRulesetsFromPresets(this, 2)
            MmkvManager.encodeSettings("silentium.defaults", true)
        }
        // DNS defaults have their own flag, so they are also applied on installs where only the
        // routing flag was already set.
        if (!MmkvManager.decodeSettingsBool("silentium.dns.defaults", false)) {
            MmkvManager.encodeSettings("pref_outbound_domain_resolve_method", "0")
            MmkvManager.encodeSettings("pref_local_dns_enabled", true)
            MmkvManager.encodeSettings("silentium.dns.defaults", true)
        }
        // Every model change causes a full rebuild through draw().
        model.changed.observe(this) { draw() }
        // Asset setup runs on the IO dispatcher, keeping it off the main thread during startup.
        lifecycleScope.launch(Dispatchers.IO) { SettingsManager.initAssets(this@RoomActivity, assets) }
        // Drawing before refresh shows the current screen immediately; the refresh then redraws
        // through model.changed.
        draw()
        model.refresh()
    }

    /**
     * The receiver is registered only while the activity is visible. RECEIVER_NOT_EXPORTED limits
     * it to broadcasts from this app. Message code 1 is then sent to the service.
     */
    override fun onStart() {
        super.onStart()
        ContextCompat.registerReceiver(
            this,
            receiver,
            IntentFilter("shop.silentiumroom.vpn.action.activity"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
        MessageUtil.sendMsg2Service(this, 1, "")
    }

    /**
     * Only the open-VPN action and the quick-settings tile preferences action switch to the vpn
     * tab. Any other new intent is ignored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (
            intent.action != ACTION_OPEN_VPN &&
            intent.action != TileService.ACTION_QS_TILE_PREFERENCES
        ) {
            return
        }
        model.tab = "vpn"
        draw()
    }

    /**
     * Message code 2 goes to the service, and then the receiver is dropped. The flag stops a
     * second unregister, which would throw IllegalArgumentException.
     */
    override fun onStop() {
        if (receiverRegistered) {
            MessageUtil.sendMsg2Service(this, 2, "")
            unregisterReceiver(receiver)
            receiverRegistered = false
        }
        super.onStop()
    }

    override fun onDestroy() {
        connectionTimer?.cancel()
        super.onDestroy()
    }

    /**
     * Converts dp to pixels and truncates. For example, 14 at a density of 2.75 gives 38.5, which
     * becomes 38.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density).toInt()

    /**
     * Rounded rectangle. When a stroke colour is given, the border is always 1dp wide in that
     * colour.
     */
    private fun shape(color: Int, radius: Int, stroke: Int? = null) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.dp().toFloat()
            stroke?.let { setStroke(1.dp(), it) }
        }

    private fun serverSurface() = Color.rgb(12, 32, 46)

    private fun serverBorder() = Color.rgb(28, 57, 73)

    private fun serverHighlight() = Color.rgb(9, 48, 58)

    /**
     * Rounded shape with a cyan ripple at alpha 30 of 255 on press. It is used for the server
     * rows, the mode buttons and the action buttons.
     */
    private fun serverRipple(color: Int, radius: Int, stroke: Int? = null) =
        RippleDrawable(
            ColorStateList.valueOf(Color.argb(30, 40, 232, 224)),
            shape(color, radius, stroke),
            null
        )

    /**
     * Every label gets 7dp of vertical padding, so stacked labels keep even spacing without
     * margins.
     */
    private fun text(value: String, size: Float = 16f, color: Int = ink, bold: Boolean = false) =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(color)
            if (bold) typeface = Typeface.create("sans-serif", Typeface.BOLD)
            setPadding(0, 7.dp(), 0, 7.dp())
        }

    /**
     * Adds a text view to the given layout and returns nothing.
     */
    private fun label(layout: LinearLayout, value: String, size: Float = 16f, color: Int = ink, bold: Boolean = false) =
        layout.addView(text(value, size, color, bold))

    /**
     * Fixed-height vertical gap; 14dp by default.
     */
    private fun space(layout: LinearLayout, value: Int = 14) =
        layout.addView(View(this), LinearLayout.LayoutParams(1, value.dp()))

    /**
     * The button is enabled only if `enabled` is true and the model is either idle or
     * allowWhileBusy is set. Disabled buttons are drawn at 45% alpha. For example, Disconnect
     * passes allowWhileBusy while connected, so it stays usable during a model refresh.
     */
    private fun button(
        layout: LinearLayout,
        value: String,
        primary: Boolean = false,
        enabled: Boolean = true,
        allowWhileBusy: Boolean = false,
        action: () -> Unit
    ) {
        val result = Button(this).apply {
            text = value
            isAllCaps = false
            textSize = 16f
            setTextColor(if (primary) navy else ink)
            background = shape(if (primary) cyan else Color.rgb(17, 39, 54), 16)
            isEnabled = enabled && (!model.busy || allowWhileBusy)
            alpha = if (isEnabled) 1f else .45f
            setPadding(16.dp(), 8.dp(), 16.dp(), 8.dp())
            minHeight = 54.dp()
            setOnClickListener { action() }
        }
        layout.addView(result, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 10.dp(); bottomMargin = 3.dp() })
    }

    /**
     * Single-line input with a fixed height of 58dp. It is returned so that click handlers can
     * read its text. Typed text is not stored anywhere, so a redraw empties it unless the caller
     * passes `value`.
     */
    private fun field(
        layout: LinearLayout,
        hint: String,
        value: String = "",
        type: Int = InputType.TYPE_CLASS_TEXT
    ): EditText {
        val result = EditText(this).apply {
            this.hint = hint; setText(value); inputType = type
            setTextColor(ink); setHintTextColor(muted); textSize = 16f
            background = shape(Color.rgb(12, 32, 46), 14)
            setPadding(16.dp(), 16.dp(), 16.dp(), 16.dp())
            isSingleLine = true
        }
        layout.addView(result, LinearLayout.LayoutParams(MATCH_PARENT, 58.dp()).apply { topMargin = 10.dp() })
        return result
    }

    /**
     * Vertical rounded container. The content lambda runs with the card as receiver, so `this`
     * inside it is the card, not the page.
     */
    private fun card(layout: LinearLayout, content: LinearLayout.() -> Unit) =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = shape(Color.rgb(10, 28, 42), 22)
            setPadding(18.dp(), 14.dp(), 18.dp(), 18.dp())
            content()
        }.let { layout.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 14.dp() }) }

    /**
     * Pads by the system bars and display cutout. The bottom takes the larger of the bar and
     * keyboard insets, so fields stay above an open keyboard. For example, a 48px navigation bar
     * with a 300px keyboard gives a bottom padding of 300.
     */
    private fun applyInsets(view: View, insets: WindowInsetsCompat) {
        val bars = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout()
        )
        val keyboard = insets.getInsets(WindowInsetsCompat.Type.ime())
        view.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, keyboard.bottom))
    }

    /**
     * Rebuilds the entire hierarchy and replaces the content view, so focus and any text typed in
     * fields are lost, apart from the search query. It returns early once the activity is
     * finishing or destroyed.
     */
    private fun draw() {
        if (isFinishing || isDestroyed) return
        // Signed-out users always see the login screen, whatever model.tab holds.
        val tab = if (!model.api.signedIn) "login" else model.tab
        // The scroll offset is kept only when the redraw stays on the vpn tab. Changing tabs
        // starts at the top.
        val retainedVpnScroll = if (
            visibleTab == tab &&
            tab == "vpn"
        ) {
            visibleScroll?.scrollY
        } else {
            null
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(navy)
        }
        // The current insets are applied at once because the new root has not received an inset
        // dispatch yet. The listener handles later changes and prefers the root window insets over
        // the dispatched ones.
        ViewCompat.getRootWindowInsets(window.decorView)?.let { applyInsets(root, it) }
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            applyInsets(view, ViewCompat.getRootWindowInsets(view) ?: insets)
            insets
        }

        root.addView(
            LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(18.dp(), 8.dp(), 18.dp(), 6.dp())
                addView(
                    ImageView(context).apply { setImageResource(R.drawable.silentium_logo) },
                    LinearLayout.LayoutParams(38.dp(), 38.dp())
                )
                addView(text("  SilentiumRoom", 20f, ink, true))
            }
        )

        // On screens at least 550dp tall, the connection card is pinned above the scroll area.
        // Shorter screens place it inside the scrolling page instead. For example, 640dp pins it
        // and 500dp does not.
        val keepServersVisible = tab == "vpn" && resources.configuration.screenHeightDp >= 550
        val serverProfiles = if (tab == "vpn") model.servers else emptyList()
        if (keepServersVisible) {
            root.addView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(17.dp(), 0, 17.dp(), 6.dp())
                    vpnConnection(this, serverProfiles)
                }
            )
        }

        // A height of 0 with weight 1 makes the scroll view take whatever height the header and
        // bottom bar leave.
        val scroll = ScrollView(this).apply { isFillViewport = true }
        page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(17.dp(), 5.dp(), 17.dp(), 18.dp())
        }
        scroll.addView(page)
        root.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // The spinner and the message card appear at the top of every tab, including login.
        if (model.busy) page.addView(ProgressBar(this), LinearLayout.LayoutParams(30.dp(), 30.dp()))
        if (model.message.isNotBlank()) card(page) { label(this, model.message, color = cyan) }
        if (!model.api.signedIn) login() else {
            when (tab) {
                "plans" -> plans()
                "account" -> account()
                else -> {
                    if (!keepServersVisible) vpnConnection(page, serverProfiles)
                    vpnServers(serverProfiles)
                }
            }
            // The bottom tab bar exists only when signed in. Tapping a tab also clears the current
            // message.
            root.addView(LinearLayout(this).apply {
                setPadding(14.dp(), 8.dp(), 14.dp(), 14.dp())
                listOf("vpn" to "VPN", "plans" to "Подписка", "account" to "Аккаунт").forEach { (id, title) ->
                    addView(Button(this@RoomActivity).apply {
                        text = title; isAllCaps = false
                        setTextColor(if (model.tab == id) cyan else muted)
                        background = shape(if (model.tab == id) Color.rgb(17, 39, 54) else navy, 12)
                        setOnClickListener { model.tab = id; model.message = ""; draw() }
                    }, LinearLayout.LayoutParams(0, 54.dp(), 1f))
                }
            })
        }
        // The old tree is discarded here. visibleTab and visibleScroll are updated afterwards, so
        // the next draw reads this scroll view.
        setContentView(root)
        ViewCompat.requestApplyInsets(root)
        visibleTab = tab
        visibleScroll = scroll
        // The scroll is posted so that it runs after layout; before layout the content has no
        // height and the offset would be clamped to 0.
        retainedVpnScroll?.let { y -> scroll.post { scroll.scrollTo(0, y) } }
    }

    /**
     * Two-step email login, plus a separate Telegram code flow in the same card.
     */
    private fun login() {
        label(page, "Ваша тихая\nсторона интернета", 34f, bold = true)
        label(
            page,
            "Войдите, чтобы управлять подпиской и подключаться одним нажатием.",
            color = muted
        )
        space(page)
        card(page) {
            label(this, "Вход в аккаунт", 21f, bold = true)
            // Before a code has been sent, the card shows the email field. Afterwards it shows the
            // email as text and a code field.
            if (!model.codeSent) {
                val email = field(
                    this,
                    "Электронная почта",
                    model.email,
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                )
                button(this, "Получить код", true) { model.sendCode(email.text.toString()) }
            } else {
                label(this, model.email, color = muted)
                val code = field(
                    this,
                    "Код из письма",
                    type = InputType.TYPE_CLASS_NUMBER
                )
                button(this, "Войти", true) { model.verifyCode(code.text.toString()) }
                // Going back only flips codeSent. The email stays in the model and refills the
                // field.
                button(this, "Другой адрес / запросить код снова") { model.codeSent = false; draw() }
            }
            space(this, 10)
            // The Telegram code field appears only after startTelegram has produced a URL. open is
            // passed as the callback that launches it.
            if (model.telegramUrl != null) {
                val code = field(
                    this,
                    "8 цифр из Telegram",
                    type = InputType.TYPE_CLASS_NUMBER
                )
                button(this, "Подтвердить вход через Telegram", true) { model.verifyTelegram(code.text.toString()) }
                button(this, "Запросить новый код Telegram") { model.startTelegram(this@RoomActivity::open) }
            }
            // Once a Telegram URL exists, this button reopens it instead of requesting a new one.
            button(this, if (model.telegramUrl == null) "Войти через Telegram" else "Открыть Telegram-вход снова") {
                val telegramUrl = model.telegramUrl
                if (telegramUrl != null) open(telegramUrl) else model.startTelegram(this@RoomActivity::open)
            }
        }
        label(page, "Используйте тот способ входа, с которым покупали подписку. Email и Telegram пока являются отдельными аккаунтами.", 13f, muted)
        // Links go through open, which rejects anything outside its allowed hosts.
        button(page, "Поддержка") { open("https://t.me/ExampleSupportBot") }
    }

    /**
     * The header is chosen in this order: connecting, measured delay, failed probe, connected but
     * unmeasured, off. For example, a connected tunnel with a delay of 85 shows "Подключено · 85
     * мс" in cyan.
     */
    private fun vpnConnection(parent: LinearLayout, proxies: List<Pair<String, String>>) {
        // The stored selection is looked up in the given list. The result is null when nothing is
        // selected or the id is not in that list.
        val selected = proxies.firstOrNull { it.first == MmkvManager.selectServer }
        card(parent) {
            label(
                this,
                when {
                    connecting -> "Подключаемся…"
                    connectionDelay != null -> "Подключено · ${connectionDelay} мс"
                    connected && probeFailed -> "Проверка связи не прошла"
                    connected -> "Проверяем соединение…"
                    else -> "VPN отключён"
                },
                20f,
                if (connectionDelay == null) ink else cyan,
                true
            )
            // While connected, the card shows the running server, which can differ from the
            // selection during a switch.
            if (connected && runningName != null) {
                label(this, "Подключённый сервер", 13f, muted)
                label(this, runningName.orEmpty(), 18f, ink, true)
            } else {
                label(this, "Выбранный сервер", 13f, muted)
                label(this, selected?.second ?: "Не выбран", 18f, ink, true)
            }
            if (probeFailed) {
                label(
                    this, "Сервер не ответил на HTTPS-проверку. Смените сервер или повторите проверку.", 14f, muted
                )
            }
            // Connect needs an active subscription and a selected server that is in the list.
            // Disconnect is always enabled, even while the model is busy.
            button(
                this,
                if (connected || connecting) "Отключить VPN" else "Подключить VPN",
                true,
                connected || connecting || (model.active && selected != null),
                allowWhileBusy = connected || connecting
            ) {
                if (connected || connecting) {
                    // switching and findAfterDisconnect are cleared so the stopped broadcast
                    // neither reconnects to a pending selection nor starts a server search.
                    switching = false
                    findAfterDisconnect = false
                    V2RayServiceManager.stopVService(this@RoomActivity)
                    connecting = false
                    connectionTimer?.cancel()
                    draw()
                } else {
                    requestTunnel()
                }
            }
            // Re-checking is disabled while a probe job is still active.
            if (connected) {
                button(
                    this,
                    "Проверить соединение",
                    allowWhileBusy = false,
                    enabled = connectionProbe?.isActive != true
                ) { checkConnection() }
            }
            // Candidates exclude the running id and name and all smart servers, and they must be
            // in the same whitelist category as the running server. For example, a running
            // whitelist server yields only other whitelist, non-smart servers.
            if (connected && probeFailed) {
                button(
                    this,
                    "Подобрать рабочий сервер",
                    allowWhileBusy = false,
                    enabled = true
                ) {
                    val activeName = runningName.orEmpty()
                    alternatives = model.servers.filter { (id, name) ->
                        id != runningId &&
                            name != activeName &&
                            !ServerCatalog.isSmart(name) &&
                            ServerCatalog.isWhitelist(name) == ServerCatalog.isWhitelist(activeName)
                    }
                    // With no candidate, the VPN stays connected and a message is shown. Otherwise
                    // the service is stopped, and the stopped broadcast runs the search.
                    if (alternatives.isEmpty()) {
                        model.message = "В этой категории нет другого сервера."
                        draw()
                    } else {
                        findAfterDisconnect = true
                        V2RayServiceManager.stopVService(this@RoomActivity)
                    }
                }
            }
        }
    }

    /**
     * Server list for the vpn tab. An account that is loaded but inactive gets a prompt linking to
     * the plans tab.
     */
    private fun vpnServers(proxies: List<Pair<String, String>>) {
        if (model.account != null && !model.active) {
            card(page) { label(this, "Нужна активная подписка", 19f, bold = true); button(this, "Посмотреть тарифы") { model.tab = "plans"; draw() } }
        }
        // With an empty list, the refresh button is offered only when the subscription is active
        // and the model is idle.
        if (proxies.isEmpty()) {
            if (model.active && !model.busy) {
                label(page, "Список серверов ещё не загружен", color = muted)
                button(page, "Обновить список") { model.refresh() }
            }
        } else {
            page.isFocusableInTouchMode = true
            // Servers are split by ServerCatalog.isSmart. The classic group is later filtered by
            // whitelist category.
            val smartGroup = proxies.filter { ServerCatalog.isSmart(it.second) }
            val classicGroup = proxies.filter { !ServerCatalog.isSmart(it.second) }
            val modeRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                background = shape(serverSurface(), 18, serverBorder())
                setPadding(4.dp(), 4.dp(), 4.dp(), 4.dp())
            }
            // Index of the highlighted mode. Smart wins if both flags are true.
            val selectedMode = when {
                smartOnly -> 2
                whitelistOnly -> 1
                else -> 0
            }
            listOf("Обычные", "Whitelist", "Smart Best").forEachIndexed { mode, title ->
                modeRow.addView(
                    Button(this).apply {
                        text = title
                        isAllCaps = false
                        textSize = 14f
                        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                        setPadding(4.dp(), 0, 4.dp(), 0)
                        isSelected = mode == selectedMode
                        setTextColor(if (isSelected) navy else muted)
                        backgroundTintList = null
                        background = serverRipple(
                            if (isSelected) cyan else Color.TRANSPARENT,
                            14
                        )
                        // Both flags are set from the clicked index, so choosing one mode clears
                        // the other.
                        setOnClickListener { whitelistOnly = mode == 1; smartOnly = mode == 2; draw() }
                    },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { if (mode < 2) marginEnd = 3.dp() }
                )
            }
            page.addView(modeRow)
            // Smart mode has no search box, and filteredProxies ignores the query in that mode.
            val searchBox = if (smartOnly) null else field(page, "Поиск по названию", serverQuery).apply {
                backgroundTintList = null
                background = shape(serverSurface(), 14, serverBorder())
                layoutParams.height = 44.dp()
                setPadding(13.dp(), 0, 13.dp(), 0)
            }
            // Filled by render() with the number of visible rows.
            val countText = text("", 13f, cyan)
            page.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(text("Серверы", 19f, ink, true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(countText)
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 6.dp() })
            val results = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            // The servers for the current mode: the smart group, or classic servers whose
            // whitelist status matches whitelistOnly.
            val currentProxies = if (smartOnly) smartGroup else classicGroup.filter { ServerCatalog.isWhitelist(it.second) == whitelistOnly }
            // A lambda, so it reads serverQuery at call time; the query changes while typing
            // without a full redraw. The match is a case-insensitive substring of the trimmed
            // query, and a blank query matches every server.
            val filteredProxies = {
                if (smartOnly) currentProxies else currentProxies.filter { it.second.contains(serverQuery.trim(), ignoreCase = true) }
            }
            // While a test is running, its progress and a cancel button replace the action row.
            model.testProgress?.let { progress ->
                label(page, progress, color = cyan)
                button(page, "Отменить проверку", allowWhileBusy = true) { model.cancelServerTest() }
            } ?: page.addView(LinearLayout(this).apply {
                fun serverAction(title: String, enabled: Boolean, action: () -> Unit) {
                    addView(
                        Button(this@RoomActivity).apply {
                            text = title
                            textSize = 13f
                            isAllCaps = false
                            this.isEnabled = enabled && !model.busy
                            alpha = if (this.isEnabled) 1f else .5f
                            setTextColor(ink)
                            setPadding(6.dp(), 0, 6.dp(), 0)
                            backgroundTintList = null
                            background = serverRipple(serverSurface(), 12, serverBorder())
                            setOnClickListener { action() }
                        },
                        LinearLayout.LayoutParams(0, 44.dp(), 1f).apply { rightMargin = 5.dp() }
                    )
                }
                // Only the servers currently visible are tested. The enabled check uses the
                // unfiltered mode list, so a search with no matches makes the tap do nothing.
                serverAction("Проверить пинг", !connecting && currentProxies.isNotEmpty()) {
                    val visibleProxies = filteredProxies()
                    if (visibleProxies.isNotEmpty()) model.testServers(visibleProxies)
                }
                // The sort toggle becomes available once any server in this mode has a test
                // result.
                serverAction(if (model.sortByPing) "По умолчанию" else "По пингу",
                    currentProxies.any { model.testedServers.containsKey(it.first) }) {
                    model.sortByPing = !model.sortByPing
                    draw()
                }
                serverAction("Обновить", enabled = !connecting && !connected) { model.refresh() }
            })
            page.addView(results)
            // render rebuilds only the result rows, so typing does not recreate the search field
            // or close the keyboard.
            fun render() {
                results.removeAllViews()
                // Favourites first, then the last working server, then the rest.
                val visible = filteredProxies().sortedWith(
                    compareBy<Pair<String, String>> {
                        when { it.second in model.favorites -> 0; it.second == model.lastWorking -> 1; else -> 2 }
                    }.thenBy {
                        // Within each group, servers are ordered by ascending ping. Failed
                        // (negative) or untested servers get Long.MAX_VALUE and go last. When not
                        // sorting, every key is 0 and the stable sort keeps list order. For
                        // example, pings of 40, -1 and 25 give 25, 40, then the failed server.
                        if (model.sortByPing) model.testedServers[it.first]?.takeIf { ping -> ping >= 0 } ?: Long.MAX_VALUE else 0L
                    }
                )
                countText.text = visible.size.toString()
                if (visible.isEmpty()) label(results, "Серверы не найдены", color = muted)
                visible.forEach { (id, name) ->
                    results.addView(LinearLayout(this@RoomActivity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        val selected = id == MmkvManager.selectServer
                        val live = id == runningId && connected
                        // A negative test result means the server did not respond. A server with
                        // no test result shows no ping text.
                        val ping = model.testedServers[id]?.let { if (it >= 0) "$it мс" else "нет ответа" }
                        // Present parts are joined with " · ", for example "Подключён · Последний
                        // рабочий · 42 мс". The running server shows "Подключён" instead of
                        // "Выбран".
                        val subtitle = listOfNotNull(
                            if (live) "Подключён" else if (selected) "Выбран" else null,
                            if (name == model.lastWorking) "Последний рабочий" else null,
                            ping
                        ).joinToString(" · ")
                        val activeServer = selected || live
                        val row = LinearLayout(this@RoomActivity).apply {
                            isSelected = selected
                            // Rows are disabled while connecting or while the model is busy, and
                            // disabled rows ignore clicks.
                            isEnabled = !connecting && !model.busy; isFocusable = true
                            gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            minimumHeight = 50.dp(); setPadding(12.dp(), 7.dp(), 10.dp(), 7.dp())
                            background = serverRipple(
                                if (activeServer) serverHighlight() else serverSurface(),
                                16,
                                if (activeServer) cyan else serverBorder()
                            )
                            // The keyboard is hidden before selectServer, which redraws the whole
                            // screen.
                            setOnClickListener {
                                WindowCompat.getInsetsController(window, window.decorView).hide(
                                    WindowInsetsCompat.Type.ime()
                                )
                                selectServer(id)
                            }
                            addView(LinearLayout(this@RoomActivity).apply {
                                orientation = LinearLayout.VERTICAL
                                addView(
                                    text(name, 15f, if (activeServer) cyan else ink, activeServer).apply {
                                        setPadding(0, 0, 8.dp(), 0)
                                    }
                                )
                                if (subtitle.isNotBlank()) addView(
                                    text(subtitle, 12f, if (activeServer) cyan else muted).apply {
                                        setPadding(0, 3.dp(), 8.dp(), 0)
                                    }
                                )
                            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                            addView(
                                text(if (activeServer) "✓" else "›", 18f, if (activeServer) cyan else muted).apply {
                                    gravity = Gravity.CENTER
                                    setPadding(0, 0, 0, 0)
                                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                                    if (activeServer) background = shape(Color.rgb(14, 66, 72), 15)
                                },
                                LinearLayout.LayoutParams(29.dp(), 29.dp())
                            )
                        }
                        addView(row, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                        // Favourites are keyed by server name, not id, as is lastWorking.
                        val favorite = name in model.favorites
                        addView(
                            Button(this@RoomActivity).apply {
                                text = if (favorite) "★" else "☆"
                                contentDescription =
                                    if (favorite) "Убрать из избранного: $name" else "В избранное: $name"
                                textSize = 22f
                                setTextColor(if (favorite) cyan else muted)
                                setPadding(0, 0, 0, 0)
                                backgroundTintList = null
                                background = serverRipple(serverSurface(), 14, serverBorder())
                                isEnabled = !model.busy
                                setOnClickListener { model.toggleFavorite(name) }
                            },
                            LinearLayout.LayoutParams(48.dp(), 48.dp()).apply { marginStart = 5.dp() }
                        )
                    }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 5.dp() })
                }
            }
            // The rows are drawn once now and again on every search edit.
            render()
            searchBox?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                override fun afterTextChanged(s: Editable?) {
                    // Stored so that the next full draw refills the field and filters with the
                    // same text.
                    serverQuery = s?.toString().orEmpty()
                    render()
                }
            })
        }
    }

    /**
     * Saves the selection. If connected to a different server, it sets switching and stops the
     * service, and the stopped broadcast reconnects with the new selection. Picking the running
     * server, or picking while disconnected, only redraws.
     */
    private fun selectServer(id: String) {
        MmkvManager.selectServer = id
        if (connected && id != runningId) {
            switching = true
            V2RayServiceManager.stopVService(this)
        }
        draw()
    }

    /**
     * Clears the probe and the identity of the running server. It is called on stop, on failure
     * and before each start, so stale names never show for a new tunnel.
     */
    private fun resetProbe() {
        connectionProbe?.cancel()
        connectionProbe = null
        connectionDelay = null
        probeFailed = false
        runningId = null
        runningName = null
    }

    /** Measures the running connection after a short pause. */
    private fun checkConnection() {
        // At most one probe runs at a time, and none runs while disconnected.
        if (!connected || connectionProbe?.isActive == true) return
        connectionDelay = null
        probeFailed = false
        connectionProbe = lifecycleScope.launch {
            // After a 300 ms pause, ConnectionProbe.measure runs. A null result marks the
            // connection as failed.
            delay(300)
            applyProbe(ConnectionProbe.measure())
            // The job clears its own reference so that the re-check button enables again on the
            // following draw.
            connectionProbe = null
            draw()
        }
        // An immediate redraw shows "Проверяем соединение…" and disables the re-check button.
        draw()
    }

    /**
     * Records a probe result. A success also remembers the running server as the last working one.
     * For example, 95 sets the delay to 95, clears the failure flag and calls rememberWorking with
     * runningName.
     */
    private fun applyProbe(delay: Long?) {
        connectionDelay = delay
        probeFailed = delay == null
        if (delay != null) runningName?.let(model::rememberWorking)
    }

    /**
     * A pending order replaces the plan list until "Вернуться к тарифам" clears it.
     */
    private fun plans() {
        label(page, "Ваша подписка", 28f, bold = true)
        model.account?.optJSONObject("sub")?.let { sub ->
            card(page) {
                label(this, if (sub.optBoolean("active")) "Активна" else "Неактивна", 21f, cyan, true)
                // `expires` is read as seconds since the epoch and multiplied by 1000 for Date. A
                // value of 0 or a missing key shows "Срок не ограничен".
                val expires = sub.optLong("expires")
                label(this, if (expires > 0) "До ${DateFormat.getDateInstance().format(Date(expires * 1000))}" else "Срок не ограничен", color = muted)
            }
        }
        model.pendingOrder?.let { order ->
            card(page) {
                label(this, "Оплата заказа №${order.optInt("order_id")}", 20f, bold = true)
                label(this, "${order.opt("price")} ${order.optString("currency")}", 26f, cyan, true)
                // The order method decides the flow: an external payment page with a refresh
                // button, or manual transfer text with claimPaid.
                if (order.optString("method") == "yookassa") {
                    label(
                        this,
                        "Оплата проходит на защищённой странице ЮKassa. Подписка продлевается после подтверждения платежа сервером.",
                        13f,
                        muted
                    )
                    // getString throws JSONException when the key is absent, unlike the opt calls
                    // around it.
                    button(this, "Открыть страницу оплаты", true) { open(order.getString("confirmation_url")) }
                    button(this, "Проверить оплату") { model.refresh() }
                } else {
                    label(this, order.optString("pay_text"))
                    label(
                        this,
                        "После перевода нажмите кнопку. Подписка продлевается после проверки оплаты.",
                        13f,
                        muted
                    )
                    button(this, "Я оплатил", true) { model.claimPaid() }
                }
                button(this, "Вернуться к тарифам") { model.pendingOrder = null; draw() }
            }
        } ?: run {
            // Without an account or a plans array, an empty array is used and no plan cards are
            // drawn.
            val plans = model.account?.optJSONArray("plans") ?: JSONArray()
            for (index in 0 until plans.length()) {
                val plan = plans.getJSONObject(index)
                card(page) {
                    label(this, plan.optString("title"), 21f, bold = true)
                    label(this, "${plan.opt("price")} ${model.account?.optString("currency").orEmpty()}", 28f, cyan, true)
                    label(this, "${plan.optInt("days")} дней доступа", color = muted)
                    // Each plan gets one button for each enabled method. Stars also needs a
                    // positive per-plan stars count.
                    if (model.account?.optBoolean("pay_yookassa") == true) {
                        button(this, "Оплатить картой / СБП", true) {
                            model.buy(plan.getString("id"), "yookassa", this@RoomActivity::open)
                        }
                        label(
                            this,
                            "Разовая оплата без автосписаний. Чек направляется продавцом отдельно.",
                            13f,
                            muted
                        )
                    }
                    if (model.account?.optBoolean("pay_manual") == true) button(this, "Оплатить переводом") {
                        model.buy(plan.getString("id"), "manual", this@RoomActivity::open)
                    }
                    if (model.account?.optBoolean("pay_stars") == true && plan.optInt("stars") > 0) button(this, "Оплатить · ${plan.optInt("stars")} Stars", true) {
                        model.buy(plan.getString("id"), "stars", this@RoomActivity::open)
                    }
                }
            }
            // The notice appears only when none of the three payment flags is true.
            if (model.account?.optBoolean("pay_yookassa") != true && model.account?.optBoolean("pay_manual") != true && model.account?.optBoolean("pay_stars") != true) {
                label(page, "Способы оплаты сейчас недоступны. Обновите статус или обратитесь в поддержку.", color = muted)
            }
        }
        // The trial button appears only when trial_days is greater than 0.
        if ((model.account?.optInt("trial_days") ?: 0) > 0) button(page, "Попробовать бесплатно") { model.action("trial") }
        button(page, "Обновить статус оплаты") { model.refresh() }
        button(page, "Открыть бота") { open("https://t.me/ExampleSupportBot") }
    }

    private fun account() {
        label(page, "Аккаунт", 28f, bold = true)
        // The email is preferred. A blank or missing email falls back to the account name.
        label(page, model.account?.optString("email")?.ifBlank { null } ?: model.account?.optString("name").orEmpty(), color = cyan)
        button(page, "Добавить кнопку VPN в шторку", allowWhileBusy = true) { addVpnTile() }
        card(page) {
            label(this, "Устройства", 21f, bold = true)
            val subscription = model.account?.optJSONObject("sub")
            val devices = subscription?.optJSONArray("devices") ?: JSONArray()
            // The device limit is read from the subscription object, or from the account when
            // there is no subscription. Either missing gives 0.
            label(this, "Используется ${devices.length()} из ${(subscription ?: model.account)?.optInt("device_limit") ?: 0}", color = muted)
            for (index in 0 until devices.length()) {
                val device = devices.getJSONObject(index)
                button(this, "${device.optString("model")} · ${device.optString("platform")}") {
                    // Unbinding asks for confirmation first, then sends the device's hwid with the
                    // device_delete action.
                    AlertDialog.Builder(this@RoomActivity)
                        .setTitle("Отвязать устройство?")
                        .setMessage("На нём потребуется заново подключиться к подписке.")
                        .setPositiveButton("Отвязать") { _, _ -> model.action("device_delete", JSONObject().put("hwid", device.getString("hwid"))) }
                        .setNegativeButton("Отмена", null)
                        .show()
                }
            }
        }
        card(page) {
            label(this, "Промокод", 20f, bold = true)
            val promo = field(this, "Введите промокод")
            button(this, "Применить") { model.action("promo", JSONObject().put("code", promo.text.toString())) }
        }
        card(page) {
            label(this, "Поддержка", 20f, bold = true)
            val support = field(this, "Опишите проблему")
            button(this, "Отправить сообщение") { model.action("support", JSONObject().put("text", support.text.toString())) }
        }
        card(page) {
            label(this, "Обновления", 19f, bold = true)
            label(this, "Установлена версия 0.2.8", 14f, muted)
            checkedUpdate?.let { update ->
                label(
                    this,
                    if (update.available) "Доступна версия ${update.version}" else "Установлена актуальная версия",
                    14f,
                    if (update.available) cyan else muted
                )
                if (update.available) {
                    button(this, "Скачать APK ${update.version}", true) { open(update.download) }
                }
            }
            // The check runs through model.task, and its result is stored in checkedUpdate for the
            // next draw.
            button(this, "Проверить обновления") { model.task { checkedUpdate = AppUpdate.check() } }
        }
        button(page, "О приложении") {
            AlertDialog.Builder(this@RoomActivity)
                .setTitle("SilentiumRoomVPN 0.2.8")
                .setMessage("Клиент на основе v2rayNG и Xray.\nЛицензия GPL-3.0.\n\nИсходный код модифицированного клиента должен предоставляться вместе с распространяемым APK.")
                .setPositiveButton("Закрыть", null)
                .show()
        }
        // Logging out stops the VPN. It clears switching and findAfterDisconnect first so that the
        // stopped broadcast does not reconnect or search.
        button(page, "Выйти из аккаунта") {
            AlertDialog.Builder(this@RoomActivity).setTitle("Выйти?").setMessage("VPN будет отключён.")
                .setPositiveButton("Выйти") { _, _ -> switching = false; findAfterDisconnect = false; V2RayServiceManager.stopVService(this); model.logout() }
                .setNegativeButton("Отмена", null).show()
        }
    }

    /**
     * On API 33+ this asks the system to add the quick-settings tile and handles the result on the
     * main executor. "Added" and "already added" show a toast, "declined" and "request in
     * progress" do nothing, and other codes fall back to manual instructions. Older APIs, or a
     * missing StatusBarManager, go straight to the instructions.
     */
    private fun addVpnTile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val statusBar = getSystemService(StatusBarManager::class.java)
            if (statusBar != null) {
                statusBar.requestAddTileService(
                    ComponentName(this, QSTileService::class.java),
                    getString(R.string.silentium_qs_tile_name),
                    Icon.createWithResource(this, R.drawable.ic_stat_name),
                    mainExecutor
                ) { result ->
                    if (isFinishing || isDestroyed) return@requestAddTileService
                    when (result) {
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED,
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED ->
                            Toast.makeText(this, "Кнопка SilentiumRoomVPN есть в шторке", Toast.LENGTH_SHORT).show()

                        // Declined by the user or a request already in progress.
                        StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED,
                        StatusBarManager.TILE_ADD_REQUEST_ERROR_REQUEST_IN_PROGRESS -> Unit

                        else -> showTileInstructions()
                    }
                }
                return
            }
        }
        showTileInstructions()
    }

    private fun showTileInstructions() {
        AlertDialog.Builder(this)
            .setTitle("Кнопка VPN в шторке")
            .setMessage("Полностью раскройте шторку быстрых настроек, нажмите «Изменить» (значок карандаша) и перетащите SilentiumRoomVPN к активным кнопкам.")
            .setPositiveButton("Понятно", null)
            .show()
    }

    /**
     * On API 33+ notification permission is requested first; its callback calls prepareTunnel
     * whether or not it was granted.
     */
    private fun requestTunnel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else prepareTunnel()
    }

    /**
     * Does nothing unless the user is signed in, the subscription is active and servers are
     * loaded. VpnService.prepare returns an intent when consent is still needed and null when it
     * is already granted.
     */
    private fun prepareTunnel() {
        if (!model.api.signedIn || !model.active || model.servers.isEmpty()) return
        VpnService.prepare(this)?.let { vpnPermission.launch(it) } ?: startTunnel()
    }

    /**
     * Resets the probe, marks the tunnel as connecting and starts the service; a thrown exception
     * shows a message. The timeout is armed either way, but it only acts while connecting is still
     * true.
     */
    private fun startTunnel() {
        if (!model.active) return
        resetProbe()
        connecting = true
        draw()
        runCatching { V2RayServiceManager.startVService(this) }.onFailure {
            connecting = false
            model.message = "Не удалось запустить VPN"
            draw()
        }
        // The previous timer is cancelled, so at most one timeout is pending.
        connectionTimer?.cancel()
        connectionTimer = lifecycleScope.launch {
            // After 25 seconds, a tunnel that is still connecting is stopped and a timeout message
            // is shown.
            delay(25_000)
            if (connecting) {
                V2RayServiceManager.stopVService(this@RoomActivity)
                connecting = false
                model.message = "Подключение заняло слишком много времени. Попробуйте другой сервер."
                draw()
            }
        }
    }

    /**
     * Opens a link only when it uses https and its host is in a fixed set of three; anything else
     * shows "Недопустимая ссылка". If no app can handle the view intent, a message is shown
     * instead.
     */
    fun open(url: String) {
        val uri = Uri.parse(url)
        // Only https links to the listed hosts are opened. Anything else shows a message
        // instead of launching an intent.
        if (uri.scheme != "https" || uri.host !in setOf("store.example", "t.me", "updates.example")) {
            model.message = "Недопустимая ссылка"
            draw()
            return
        }
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, uri)) }
            .onFailure { model.message = "Не найдено приложение для открытия ссылки"; draw() }
    }

    companion object {
        /**
         * Intent action that makes onNewIntent switch to the vpn tab.
         */
        const val ACTION_OPEN_VPN = "shop.silentiumroom.vpn.action.OPEN_VPN"
    }
}
