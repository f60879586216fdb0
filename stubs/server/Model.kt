package stubs.server

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

// The server's state, loaded by Gson from seed.json. Every class has defaults for all its
// properties, so Kotlin gives it a no-argument constructor and Gson keeps the defaults for keys the
// seed leaves out. Classes named like the app's models have exactly the app's property names,
// because they go out as they are.

/** Everything the stub knows. Tests may read and change it (lock on it while the server runs). */
class State(
    var course: Double = 1.0,              // exchange rate shown everywhere
    var dayLimit: Double = 1000.0,         // the day's total limit for all users together
    var defaultLimit: Double = 100.0,      // personal limit of newly registered users
    var options: Options = Options(),      // payment settings sent with nominal/isQueue
    var users: MutableList<SUser> = mutableListOf(),
    var orders: MutableList<SOrder> = mutableListOf(),
    var bookings: MutableList<Booking> = mutableListOf(),
    var news: MutableList<SNews> = mutableListOf(),
    var messages: MutableList<Message> = mutableListOf(),   // all chats, oldest first
    var courseHistory: MutableList<CourseValue> = mutableListOf(),  // oldest first
    var courseForecast: MutableList<CourseValue> = mutableListOf(),
    /** session token -> user id */
    @Transient var sessions: MutableMap<String, Long> = mutableMapOf()
) {
    fun user(login: String): SUser? = users.firstOrNull { it.login.equals(login.trim(), ignoreCase = true) }
    fun user(id: Long): SUser? = users.firstOrNull { it.id == id }
}

class SUser(
    var id: Long = 0,
    var login: String = "",
    var password: String = "",
    var name: String = "",
    var surname: String = "",
    var phone: String = "",
    var country: String = "",
    var unicId: String = "",
    var regDate: String = "",              // dd.MM.yyyy HH:mm
    var inviterId: Long = 0,               // 0: nobody invited this user
    var pmCode: String = "",
    var advCode: String = "",
    var isPhotoSend: Int = 0,
    var isSkypeSend: Int = 0,
    var isVerified: Int = 0,
    var iBall: Long = 0,
    var giftCoin: Double = 0.0,
    var coin: Double = 0.0,
    var limit: Double = 100.0,             // personal day limit
    var isSale: Boolean = false,           // seller: no personal limit
    var active: Boolean = true,            // false until activated with the mailed PIN
    var blockedUntil: String = "",         // dd.MM.yyyy; blocked while today is before it
    var chat: Long = 0,                    // 0: no group chat
    var pin: String = "",                  // PIN last mailed, "" if none is outstanding
    var pushToken: String = "",
    var skype: String = "",
    var lastNewsId: Long = 0,              // newest news id this user has seen
    var notifications: MutableList<Notification> = mutableListOf(),  // newest first
    var sales: MutableList<MySale> = mutableListOf(),                 // newest first
    var purchases: MutableList<MyShopping> = mutableListOf(),         // newest first
    var cashback: MutableList<Cashback> = mutableListOf(),
    var summary: MutableList<Summary> = mutableListOf(),
    /** uploads of user/addPhoto by image_number */
    @Transient var photos: MutableMap<String, ByteArray> = mutableMapOf()
)

/** A queued purchase; date (dd.MM.yyyy) is the day from which it may be paid. */
class SOrder(var id: String = "", var userId: Long = 0, var summ: Double = 0.0, var date: String = "")

/** Money booked by nominal/addBooking on day (dd.MM.yyyy) for payment order `order`. */
class Booking(var userId: Long = 0, var amount: Double = 0.0, var order: String = "", var day: String = "")

/** likes: ids of the users who like it. */
class SNews(var id: Long = 0, var date: String = "", var title: String = "", var body: String = "",
            var likes: MutableSet<Long> = mutableSetOf())

class Options(var advLoginAccount: String = "", var advSciPassword: String = "", var advSciName: String = "",
              var pmLogin: String = "", var pmSciName: String = "", var paymentComment: String = "")

class Message(var type: String? = null, var name: String? = null, var message: String? = null,
              var date: String? = null, var color: String? = null, var chat: Long = 0, var id: Long = 0)

class CourseValue(var exchange: Double = 0.0, var date: String = "")
class Notification(var date: String = "", var body: String = "")
class MySale(var date: String = "", var vaucher: String = "", var batchCode: String = "")
class MyShopping(var date: String = "", var numberMoney: String = "", var numberCoin: Double = 0.0,
                 var orderId: String = "", var paymentSystem: Int = 0, var batchCode: String = "")
/** date: epoch seconds of the moment the coins go to the exchange (the app counts down to it). */
class Cashback(var date: Long = 0, var ccb: Double = 0.0)
class Summary(var purchase: Double = 0.0, var sale: Double = 0.0, var cashback: Double = 0.0, var date: String = "")

// Dates: all in UTC, as the app shows them with the zone set to GMT.
val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
val DAY_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)
fun nowText(): String = LocalDateTime.now(ZoneOffset.UTC).format(DAY_TIME)
fun parseDay(text: String): LocalDate? = try { LocalDate.parse(text.take(10), DAY) } catch (e: Exception) { null }
