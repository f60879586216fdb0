/*
 * StubServer: a stand-in for the app's backend, which can't be had. It is a small working
 * replacement for running and testing the app locally: the HTTP API of APIs/ApiPayment.kt on
 * http://127.0.0.1:18480/ and the group chat websocket on ws://127.0.0.1:18481/chat, with its
 * state loaded from seed.json (see Model.kt) and kept in memory. Mails (PINs, passwords) are not
 * sent: they are collected in `mails` and printed.
 *
 * Run it: mvn -B -q test-compile exec:java -Dexec.mainClass=stubs.server.StubServerKt -Dexec.classpathScope=test
 *
 * Choices made from the app code:
 * - Every reply is ApiResponse JSON {success, error, data}; calls whose data is Unit get data null.
 * - Every call except the auth/ ones finds its user by the raw session token in the header
 *   "Authorization". A missing or unknown token answers error "3" (login or password incorrect,
 *   i.e. not authenticated). "16" would say "update the app" and log the user out, and it is what
 *   the `outdated` switch answers, so tests could not tell the two apart.
 * - Paged calls take `offset` as the page number and answer PAGE_SIZE items, or an empty list past
 *   the end: the screens ask for page 0, then 1, 2 ... on "more", and treat an empty page as the end.
 * - Dates are UTC: "dd.MM.yyyy HH:mm" for events (registration, news, notifications, chat, sales,
 *   purchases), "dd.MM.yyyy" for days (orders, planned purchase, course values, summary, blocked
 *   until); Cashback.date is the epoch second the app counts down to.
 */
package stubs.server

// The error codes (ERROR_*) are the app's own, from its Constants.kt.
import com.brivario.*
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

const val PAGE_SIZE = 10
const val DEFAULT_CHAT_COLOR = "#3582cc"   // the app's own; it crashes on a missing colour

/** A mail the real backend would send; kind is "pin" or "password". */
data class Mail(val to: String, val kind: String, val secret: String)

class ApiError(val code: String) : RuntimeException(code)

fun fail(code: String): Nothing = throw ApiError(code)

/** One HTTP call: form or multipart text fields, multipart files, and the session token. */
class Req(val params: Map<String, String>, val files: Map<String, ByteArray>, val token: String?) {
    fun p(name: String): String = params[name] ?: ""
}

private class Reply(val success: Boolean, val error: String?, val data: Any?)

/** A chat connection's place: the chat it joined and the user it said it is. */
private class Member(val chat: Long, val user: Long)

class StubServer(
    val seedFile: File = File("stubs/server/seed.json"),
    val httpPort: Int = 18480,
    val chatPort: Int = 18481
) {
    val state: State = Gson().fromJson(seedFile.readText(), State::class.java)
    val mails: MutableList<Mail> = CopyOnWriteArrayList()
    @Volatile var maintenance = false   // every HTTP call answers "17"
    @Volatile var outdated = false      // every HTTP call answers "16"

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var chat: ChatServer? = null

    private val routes: Map<String, (Req) -> Any?> = mapOf(
        "auth/register" to ::register,
        "auth/activation" to ::activation,
        "auth/resendPin" to ::resendPin,
        "auth/login" to ::login,
        "auth/resendPassword" to ::resendPassword,
        "nominal/getData" to { r -> limits(me(r)) },
        "nominal/isQueue" to ::isQueue,
        "nominal/addBooking" to ::addBooking,
        "nominal/removeBooking" to { r -> val u = me(r); state.bookings.removeAll { it.userId == u.id }; null },
        "nominal/createOrder" to ::createOrder,
        "nominal/removeOrder" to ::removeOrder,
        "nominal/getDatePlaningPurchase" to { r -> me(r); mapOf("date" to planDate(0.0).format(DAY)) },
        "nominal/getCourseValues" to ::courseValues,
        "user/getOrderList" to { r -> val u = me(r); state.orders.filter { it.userId == u.id }.map(::orderJson) },
        "user/getNotification" to { r -> me(r).notifications },
        "user/getMyListSale" to { r -> page(me(r).sales, r) },
        "user/getMyListShopping" to { r -> page(me(r).purchases, r) },
        "user/getCashback" to { r -> page(me(r).cashback, r) },
        "user/getSummaryTable" to { r -> page(me(r).summary, r) },
        "user/getStatisticByInvited" to { r -> val u = me(r); page(state.users.filter { it.inviterId == u.id }.map(::info), r) },
        "user/getGroup" to { r -> val u = me(r); state.users.filter { u.chat != 0L && it.chat == u.chat && it.id != u.id }.map(::info) },
        "user/getMessages" to { r -> val u = me(r); state.messages.filter { u.chat != 0L && it.chat == u.chat }.reversed() },
        "user/updatePushUser" to { r -> me(r).pushToken = r.p("push"); null },
        "user/addPhoto" to ::addPhoto,
        "user/skypeForVerified" to ::skype,
        "user/updateUser" to ::updateUser,
        "news/getNews" to ::news,
        "news/toggleLike" to ::toggleLike
    )

    /** Starts both servers; they accept connections when this returns. */
    fun start(): StubServer {
        val pool = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
        this.pool = pool
        http = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0).apply {
            createContext("/") { serve(it) }
            executor = pool
            start()
        }
        val chat = ChatServer().apply { isReuseAddr = true; isDaemon = true }
        this.chat = chat
        chat.start()
        if (!chat.started.await(10, TimeUnit.SECONDS) || chat.failure != null) {
            stop()
            throw IllegalStateException("chat server did not start on port $chatPort", chat.failure)
        }
        println("StubServer: http://127.0.0.1:$httpPort/ and ws://127.0.0.1:$chatPort/chat")
        return this
    }

    /** Stops both servers and frees their ports at once. */
    fun stop() {
        chat?.stop(1000)
        chat = null
        http?.stop(0)
        http = null
        pool?.shutdownNow()
        pool = null
    }

    // ---- HTTP plumbing

    private fun serve(ex: HttpExchange) {
        var status = 200
        val reply = try {
            val req = readRequest(ex)
            if (maintenance) fail(ERROR_ENGINEERING_WORKS)
            if (outdated) fail(ERROR_OUTDATED_VERSION)
            val route = routes[ex.requestURI.path.trim('/')] ?: run { status = 404; fail(ERROR_SERVER) }
            Reply(true, null, synchronized(state) { route(req) })
        } catch (e: ApiError) {
            Reply(false, e.code, null)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(false, ERROR_SERVER, null)
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun readRequest(ex: HttpExchange): Req {
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val params = HashMap<String, String>()
        val files = HashMap<String, ByteArray>()
        ex.requestURI.rawQuery?.let { parseForm(it, params) }
        if (type.startsWith("multipart/", ignoreCase = true)) parseMultipart(body, type, params, files)
        else parseForm(String(body, Charsets.UTF_8), params)
        return Req(params, files, ex.requestHeaders.getFirst("Authorization")?.trim())
    }

    private fun parseForm(text: String, into: MutableMap<String, String>) {
        for (pair in text.split('&')) {
            if (pair.isEmpty()) continue
            val key = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            into[key] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
    }

    /** Splits multipart/form-data; Latin-1 keeps every byte as one char, so files stay intact. */
    private fun parseMultipart(body: ByteArray, type: String, params: MutableMap<String, String>,
                               files: MutableMap<String, ByteArray>) {
        val boundary = type.substringAfter("boundary=").substringBefore(';').trim('"', ' ')
        for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
            val split = part.indexOf("\r\n\r\n")
            if (split < 0) continue
            val head = part.substring(0, split)
            val content = part.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex(";\\s*name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if (head.contains("filename=")) files[name] = content else params[name] = String(content, Charsets.UTF_8)
        }
    }

    private fun me(r: Req): SUser =
        r.token?.let { state.sessions[it] }?.let { state.user(it) } ?: fail(ERROR_LOGIN_PASSWORD_INCORRECT)

    private fun <T> page(items: List<T>, r: Req): List<T> {
        val n = r.p("offset").trim().toIntOrNull() ?: 0
        return if (n < 0) emptyList() else items.drop(n * PAGE_SIZE).take(PAGE_SIZE)
    }

    private fun mail(to: String, kind: String, secret: String) {
        mails += Mail(to, kind, secret)
        println("StubServer mail to $to: $kind $secret")
    }

    private fun sendPin(u: SUser) {
        u.pin = "%06d".format(random.nextInt(1_000_000))
        mail(u.login, "pin", u.pin)
    }

    private fun credentials(r: Req): SUser {
        val u = state.user(r.p("login")) ?: fail(ERROR_LOGIN_PASSWORD_INCORRECT)
        if (u.password != r.p("password")) fail(ERROR_LOGIN_PASSWORD_INCORRECT)
        return u
    }

    // ---- auth

    private fun register(r: Req): Any? {
        val login = r.p("login").trim()
        if (login.isEmpty() || r.p("password").isEmpty()) fail(ERROR_SERVER)
        if (state.user(login) != null) fail(ERROR_LOGIN_ALREADY_EXIST)
        // The QR code and the menu show the id as "NLT<unicId>"; people may type either form.
        val code = r.p("unic_id").trim().let { if (it.startsWith("NLT", ignoreCase = true)) it.drop(3) else it }
        val inviter = state.users.firstOrNull { code.isNotEmpty() && it.unicId == code } ?: fail(ERROR_INCORRECT_INVITE_CODE)
        val u = SUser(
            id = (state.users.maxOfOrNull { it.id } ?: 0) + 1, login = login, password = r.p("password"),
            name = r.p("name"), surname = r.p("surname"), phone = r.p("phone"), country = r.p("country"),
            unicId = ((state.users.mapNotNull { it.unicId.toLongOrNull() }.maxOrNull() ?: 100000) + 1).toString(),
            regDate = nowText(), inviterId = inviter.id, limit = state.defaultLimit, active = false
        )
        state.users += u
        sendPin(u)
        return null
    }

    private fun activation(r: Req): Any? {
        val u = credentials(r)
        if (u.active) fail(ERROR_ACCOUNT_IS_ACTIVATE)
        if (u.pin.isEmpty() || r.p("pin").trim() != u.pin) fail(ERROR_PIN_IS_NOT_CORRECT)
        u.active = true
        u.pin = ""
        return null
    }

    private fun resendPin(r: Req): Any? {
        val u = credentials(r)
        if (u.active) fail(ERROR_ACCOUNT_IS_ACTIVATE)
        sendPin(u)
        return null
    }

    private fun login(r: Req): Any {
        val u = credentials(r)
        if (u.blockedUntil.isNotBlank() && parseDay(u.blockedUntil)?.let { today() < it } != false) {
            fail("$ERROR_ACCOUNT_IS_BLOCKED&${u.blockedUntil}")
        }
        if (!u.active) fail(ERROR_ACCOUNT_IS_NOT_ACTIVATE)
        r.params["push_token"]?.let { u.pushToken = it }
        val token = UUID.randomUUID().toString()
        state.sessions[token] = u.id
        return mapOf("limit" to limits(u), "inviter" to inviterInfo(u), "user" to userJson(u, token))
    }

    private fun resendPassword(r: Req): Any? {
        val u = state.user(r.p("login")) ?: fail(ERROR_LOGIN_NOT_EXIST)
        val letters = "abcdefghijkmnpqrstuvwxyz23456789"
        u.password = (1..8).map { letters[random.nextInt(letters.length)] }.joinToString("")
        mail(u.login, "password", u.password)
        return null
    }

    // ---- limits, bookings and orders

    private fun todaysBookings() = today().format(DAY).let { day -> state.bookings.filter { it.day == day } }
    private fun dayRemainder() = maxOf(0.0, state.dayLimit - todaysBookings().sumOf { it.amount })
    private fun myRemainder(u: SUser) =
        maxOf(0.0, u.limit - todaysBookings().filter { it.userId == u.id }.sumOf { it.amount })

    /** The app's Data. */
    private fun limits(u: SUser) = linkedMapOf(
        "limit" to state.dayLimit, "remainderLimit" to dayRemainder(),
        "myLimit" to u.limit, "myRemainderLimit" to myRemainder(u),
        "course" to state.course, "isSale" to u.isSale, "isVerified" to u.isVerified, "chat" to u.chat
    )

    /** 1 once the order's payment day has come. */
    private fun flag(o: SOrder) = if (parseDay(o.date)?.let { !it.isAfter(today()) } == true) 1 else 0

    private fun orderJson(o: SOrder) = linkedMapOf("date" to o.date, "order" to o.id, "summ" to o.summ, "flag" to flag(o))

    /** First day from tomorrow whose queued orders leave room for `money` in the day's limit. */
    private fun planDate(money: Double): java.time.LocalDate {
        var day = today().plusDays(1)
        repeat(366) {
            val queued = state.orders.filter { it.date == day.format(DAY) }.sumOf { it.summ }
            if (queued + money <= state.dayLimit) return day
            day = day.plusDays(1)
        }
        return day
    }

    /**
     * The app's QueueModel. A queue is on while any order waits for its day, or while this user
     * has an order whose day has come; `order` and `summ` are then that order, to be paid now.
     */
    private fun isQueue(r: Req): Any {
        val u = me(r)
        val ready = state.orders.firstOrNull { it.userId == u.id && flag(it) == 1 }
        return linkedMapOf(
            "isQueue" to (ready != null || state.orders.any { flag(it) == 0 }),
            "order" to ready?.id, "options" to state.options,
            "residueLimit" to myRemainder(u), "residueTotalLimit" to dayRemainder(),
            "summ" to (ready?.summ ?: 0.0), "course" to state.course, "isSale" to u.isSale,
            "isFirstPurchase" to if (u.purchases.isEmpty()) 1 else 0
        )
    }

    private fun addBooking(r: Req): Any? {
        val u = me(r)
        val amount = r.p("amount").trim().toDoubleOrNull()?.takeIf { it > 0 } ?: fail(ERROR_SERVER)
        // The app sends back remainders it got as Float, hence the small tolerance.
        if ((!u.isSale && amount > myRemainder(u) + 0.001) || amount > dayRemainder() + 0.001) fail(ERROR_LIMIT_IS_SETTLED)
        state.bookings += Booking(u.id, amount, r.p("order"), today().format(DAY))
        return null
    }

    private fun createOrder(r: Req): Any? {
        val u = me(r)
        val money = r.p("money").trim().toDoubleOrNull()?.takeIf { it > 0 } ?: fail(ERROR_SERVER)
        var stamp = System.currentTimeMillis()
        while (state.orders.any { it.id == "$stamp${u.unicId}" }) stamp++
        state.orders += SOrder("$stamp${u.unicId}", u.id, money, planDate(money).format(DAY))
        return null
    }

    private fun removeOrder(r: Req): Any? {
        val u = me(r)
        if (!state.orders.removeIf { it.userId == u.id && it.id == r.p("order") }) fail(ERROR_SERVER)
        return null
    }

    /**
     * offset 0..3: the history spinner's periods (week, month, 3 months, year), counted back from
     * the newest seeded value; 4: forecast.
     */
    private fun courseValues(r: Req): Any {
        me(r)
        val history = state.courseHistory
        val offset = r.p("offset").trim().toIntOrNull()
        if (offset == 4) return state.courseForecast
        if (offset == null || offset !in 0..3) return emptyList<CourseValue>()
        val last = history.lastOrNull()?.let { parseDay(it.date) } ?: return history
        val from = when (offset) {
            0 -> last.minusWeeks(1)
            1 -> last.minusMonths(1)
            2 -> last.minusMonths(3)
            else -> last.minusYears(1)
        }
        return history.filter { parseDay(it.date)?.isAfter(from) == true }.ifEmpty { listOf(history.last()) }
    }

    // ---- user

    /** The app's UserInfo. */
    private fun info(u: SUser) = linkedMapOf(
        "name" to u.name, "surname" to u.surname, "regDate" to u.regDate, "unicId" to u.unicId,
        "login" to u.login, "country" to u.country, "phone" to u.phone
    )

    /** Users nobody invited get a placeholder; its null login makes the app hide the inviter. */
    private fun inviterInfo(u: SUser): Map<String, Any?> = state.user(u.inviterId)?.let(::info) ?: linkedMapOf(
        "name" to "Brivario", "surname" to "", "regDate" to "", "unicId" to "",
        "login" to null, "country" to "", "phone" to null
    )

    /** The app's User; lastLookingNews is the count of news this user has not seen. */
    private fun userJson(u: SUser, token: String) = linkedMapOf(
        "token" to token, "id" to u.id, "chat" to u.chat, "login" to u.login, "name" to u.name,
        "surname" to u.surname, "phone" to u.phone, "country" to u.country, "unicId" to u.unicId,
        "regDate" to u.regDate, "pmCode" to u.pmCode, "advCode" to u.advCode,
        "isPhotoSend" to u.isPhotoSend, "isSkypeSend" to u.isSkypeSend, "isVerified" to u.isVerified,
        "iBall" to u.iBall, "lastLookingNews" to state.news.count { it.id > u.lastNewsId },
        "giftCoin" to u.giftCoin, "coin" to u.coin
    )

    private fun addPhoto(r: Req): Any? {
        val u = me(r)
        val number = r.p("image_number").trim()
        val image = r.files["data"]
        if (number !in setOf("1", "2") || image == null || image.isEmpty()) fail(ERROR_SERVER)
        u.photos[number] = image
        if (u.photos.keys.containsAll(listOf("1", "2"))) u.isPhotoSend = 1
        return null
    }

    private fun skype(r: Req): Any? {
        val u = me(r)
        u.skype = r.p("skype").trim().ifEmpty { fail(ERROR_SERVER) }
        u.isSkypeSend = 1
        return null
    }

    /**
     * Changes the given fields. Each change needs the mailed PIN: without `pin` a PIN is mailed
     * and "18" answered; the app then repeats the call with it.
     */
    private fun updateUser(r: Req): Any? {
        val u = me(r)
        fun given(name: String) = r.params[name]?.takeIf { it.isNotEmpty() }
        val pm = given("pm_code")
        val adv = given("adv_code")
        val phone = given("phone")
        val newPassword = given("new_password")
        if (newPassword != null && r.params["old_password"] != u.password) fail(ERROR_PASSWORD_INCORRECT)
        if (pm == null && adv == null && phone == null && newPassword == null) return null
        val pin = r.params["pin"] ?: run { sendPin(u); fail(ERROR_CONFIRM_PIN) }
        if (u.pin.isEmpty() || pin.trim() != u.pin) fail(ERROR_PIN_IS_NOT_CORRECT)
        u.pin = ""
        pm?.let { u.pmCode = it }
        adv?.let { u.advCode = it }
        phone?.let { u.phone = it }
        newPassword?.let { u.password = it }
        return null
    }

    // ---- news

    private fun news(r: Req): Any {
        val u = me(r)
        val newest = state.news.sortedByDescending { it.id }
        if (r.p("offset").trim() == "0") u.lastNewsId = maxOf(u.lastNewsId, newest.firstOrNull()?.id ?: 0)
        return page(newest, r).map {
            linkedMapOf("id" to it.id, "date" to it.date, "body" to it.body, "title" to it.title,
                "isLike" to if (u.id in it.likes) 1 else 0, "likeCount" to it.likes.size)
        }
    }

    private fun toggleLike(r: Req): Any? {
        val u = me(r)
        val item = state.news.firstOrNull { it.id == r.p("news_id").trim().toLongOrNull() } ?: fail(ERROR_SERVER)
        if (!item.likes.remove(u.id)) item.likes.add(u.id)
        return null
    }

    // ---- chat

    /**
     * ws://127.0.0.1:<chatPort>/chat?chat=<chatId>&user=<userId>. Each text frame is a Message;
     * it is stamped (type "usermsg", date), kept for user/getMessages and sent to every
     * connection of that chat, the sender's included.
     */
    private inner class ChatServer : WebSocketServer(InetSocketAddress("127.0.0.1", chatPort)) {
        val started = CountDownLatch(1)
        @Volatile var failure: Exception? = null

        override fun onStart() = started.countDown()

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            val uri = URI(handshake.resourceDescriptor)
            val query = HashMap<String, String>()
            uri.rawQuery?.let { parseForm(it, query) }
            val chatId = query["chat"]?.trim()?.toLongOrNull()
            if (uri.path != "/chat" || chatId == null) {
                conn.close(CloseFrame.POLICY_VALIDATION, "expected /chat?chat=<chatId>&user=<userId>")
                return
            }
            conn.setAttachment(Member(chatId, query["user"]?.trim()?.toLongOrNull() ?: 0))
        }

        override fun onMessage(conn: WebSocket, text: String) {
            val member = conn.getAttachment<Member>() ?: return
            val sent = try { gson.fromJson(text, Message::class.java) } catch (e: Exception) { null }
            if (sent == null || sent.message.isNullOrBlank()) return
            val message = synchronized(state) {
                val senderId = if (sent.id != 0L) sent.id else member.user
                val stamped = Message("usermsg", sent.name ?: state.user(senderId)?.login?.substringBefore('@'),
                    sent.message, nowText(), sent.color?.takeIf { it.isNotBlank() } ?: DEFAULT_CHAT_COLOR,
                    member.chat, senderId)
                state.messages += stamped
                stamped
            }
            val json = gson.toJson(message)
            connections.filter { it.getAttachment<Member>()?.chat == member.chat }.forEach { it.send(json) }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}

        override fun onError(conn: WebSocket?, ex: Exception) {
            if (conn == null) {  // the server itself failed, e.g. the port is taken
                failure = ex
                started.countDown()
            }
        }
    }
}

/** Starts the stub with the default seed and ports and serves until killed. */
fun main(args: Array<String>) {
    StubServer().start()
    Thread.currentThread().join()
}
