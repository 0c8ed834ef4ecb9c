// Stand-in for the account service behind ServiceApi and the update server behind AppUpdate, which
// can't be had here. For the tests and the start only, never the app. Sign-in and billing are not
// rebuilt: sign-in codes are printed instead of mailed or sent by the bot, and every order stays
// unpaid and every subscription inactive unless code in the tests changes an Order or an Account.
// It listens on 127.0.0.1 on a free port; the servers it hands out (config.txt, mirror.json) point at
// its own "/" endpoint, which answers any request with 204 as a delay-test target does, or at a
// closed port.
package shop.silentiumroom.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class StandInServer : AutoCloseable {
    class Account(val email: String, val name: String) {
        var active = false
        var expires = 0L
        val devices = linkedMapOf<String, JSONObject>()
        val support = mutableListOf<String>()
    }

    class Order(val account: Account) {
        var status = "pending"
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val tokens = ConcurrentHashMap<String, Account>()
    private val telegram = ConcurrentHashMap<String, String>()
    private val deadPort = ServerSocket(0).use { it.localPort }

    /** Sign-in codes as printed: by email, and by Telegram request id. */
    val codes = ConcurrentHashMap<String, String>()
    val accounts = ConcurrentHashMap<String, Account>()
    val orders = ConcurrentHashMap<Int, Order>()
    val apiRoot get() = "http://127.0.0.1:${http.address.port}/api/"
    val updateRoot get() = "http://127.0.0.1:${http.address.port}/update/"
    var latest = data("latest.json")

    init {
        http.createContext("/api/") { exchange -> reply(exchange) { api(exchange) } }
        http.createContext("/update/") { exchange -> reply(exchange) { JSONObject(latest) } }
        http.createContext("/") { exchange -> exchange.sendResponseHeaders(204, -1); exchange.close() }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun refuse(status: Int, message: String): Nothing = throw Refusal(status, message)

    private fun data(name: String) = File("stubs/server", name).readText()
        .replace("{live}", http.address.port.toString()).replace("{dead}", deadPort.toString())

    private fun reply(exchange: HttpExchange, answer: () -> JSONObject) {
        val (status, body) = try {
            200 to answer()
        } catch (e: Exception) {
            ((e as? Refusal)?.status ?: 500) to JSONObject().put("error", e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun api(exchange: HttpExchange): JSONObject {
        val body = JSONObject(exchange.requestBody.reader().readText().ifEmpty { "{}" })
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val action = exchange.requestURI.path.substringAfterLast('/')
        when (action) {
            "login_start" -> {
                val email = body.optString("email").lowercase()
                if ('@' !in email) refuse(400, "Укажите адрес электронной почты.")
                codes[email] = (100000..999999).random().toString()
                println("Код для $email: ${codes[email]}")
                return JSONObject().put("ok", "Код отправлен")
            }
            "login_verify" -> {
                val email = body.optString("email").lowercase()
                if (codes[email] == null || codes[email] != body.optString("code")) refuse(400, "Неверный код.")
                codes.remove(email)
                return signIn(accounts.getOrPut(email) { Account(email, "") }, body)
            }
            "telegram_start" -> {
                val id = UUID.randomUUID().toString().take(8)
                telegram[id] = body.getString("challenge")
                codes[id] = (10000000..99999999).random().toString()
                println("Код Telegram-входа: ${codes[id]}")
                return JSONObject().put("request_id", id).put("login_url", "https://t.me/ExampleSupportBot?start=login_$id")
            }
            "telegram_poll" -> {
                val id = body.optString("request_id")
                val digest = MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").toByteArray())
                val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
                if (telegram[id] != challenge || codes[id] != body.optString("code")) refuse(400, "Неверный код Telegram.")
                telegram.remove(id)
                codes.remove(id)
                return signIn(accounts.getOrPut("telegram") { Account("", "Telegram") }, body)
            }
        }
        val account = token?.let(tokens::get) ?: refuse(401, "Сессия истекла. Войдите снова.")
        return when (action) {
            "state" -> state(account)
            "config" -> {
                if (!account.active) refuse(403, "Подписка неактивна.")
                JSONObject().put("config", data("config.txt")).put("mirror_config", JSONArray(data("mirror.json")))
            }
            "buy" -> buy(account, body)
            "payment_check" -> JSONObject().put("payment_status", order(account, body).status)
            "paid" -> done(account, "Заявка принята. Подписка продлится после проверки оплаты.").also { order(account, body) }
            "trial" -> refuse(400, "Пробный период уже использован.")
            "promo" -> refuse(400, "Промокод не найден.")
            "support" -> {
                val text = body.optString("text").trim()
                if (text.isEmpty()) refuse(400, "Напишите, что случилось.")
                account.support += text
                done(account, "Сообщение отправлено в поддержку.")
            }
            "device_delete" -> {
                account.devices.remove(body.optString("hwid")) ?: refuse(404, "Устройство не найдено.")
                done(account, "Устройство отвязано.")
            }
            "logout" -> JSONObject().put("ok", "Вы вышли.").also { tokens.remove(token) }
            else -> refuse(404, "Неизвестное действие.")
        }
    }

    private fun signIn(account: Account, body: JSONObject): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        body.optJSONObject("device")?.let { account.devices[it.optString("hwid")] = it }
        return JSONObject().put("token", token)
    }

    private fun done(account: Account, text: String) = JSONObject().put("ok", text).put("state", state(account))

    private fun order(account: Account, body: JSONObject) =
        orders[body.optInt("order_id")]?.takeIf { it.account == account } ?: refuse(404, "Заказ не найден.")

    private fun state(account: Account): JSONObject {
        val sub = JSONObject().put("active", account.active).put("expires", account.expires)
            .put("devices", JSONArray(account.devices.values)).put("device_limit", 3)
        return JSONObject().put("email", account.email).put("name", account.name).put("currency", "RUB")
            .put("plans", JSONArray(PLANS)).put("pay_yookassa", true).put("pay_manual", true).put("pay_stars", true)
            .put("trial_days", 3).put("sub", sub)
    }

    private fun buy(account: Account, body: JSONObject): JSONObject {
        val plans = JSONArray(PLANS)
        val plan = (0 until plans.length()).map(plans::getJSONObject).firstOrNull { it.getString("id") == body.optString("plan") }
            ?: refuse(400, "Тариф не найден.")
        val id = 1001 + orders.size
        val order = Order(account)
        val json = JSONObject().put("order_id", id).put("price", plan.getInt("price")).put("currency", "RUB")
        when (body.optString("method")) {
            "yookassa" -> json.put("confirmation_url", "https://store.example/pay/$id").put("payment_status", order.status)
            "manual" -> json.put("pay_text", "Переведите ${plan.getInt("price")} RUB по номеру 0000 0000 0000 0000, в комментарии укажите заказ №$id.")
            "stars" -> json.put("invoice", "https://t.me/ExampleSupportBot?start=invoice_$id")
            else -> refuse(400, "Способ оплаты недоступен.")
        }
        orders[id] = order
        return json
    }

    companion object {
        private const val PLANS = """[{"id": "month", "title": "1 месяц", "price": 199, "days": 30, "stars": 100},
            {"id": "year", "title": "12 месяцев", "price": 1490, "days": 365, "stars": 0}]"""
    }
}
