/*
 * Exercises the group screen and its chat dialog against the test server. group() logs in and
 * opens the group screen, openChat() opens the chat dialog and waits for the four history
 * messages, and each test builds on those two steps. A second websocket client joins the same chat
 * as another member, so messages can be checked in both directions. One test reads the activity's
 * private client and listener by reflection to inject a system frame and to check what happens
 * after the dialog closes.
 */
package com.brivario

import android.app.Dialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brivario.Adapters.ChatAdapter
import com.brivario.MenuActivities.MyGroupActivity
import com.brivario.Utils.WebSocketClient
import org.java_websocket.client.WebSocketClient as OtherPhone
import org.java_websocket.handshake.ServerHandshake
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class GroupTest : AppTest() {

    /**
     * Logs in with the verified seeded account, presses the menu's group button and returns the
     * group screen that the menu started.
     */
    private fun group(): MyGroupActivity {
        val menu = logIn("anna.smirnova@gmail.com", "anna12345")
        click(menu, R.id.activity_menu_group)
        return next(menu, MyGroupActivity::class.java)
    }

    private fun openChat(group: MyGroupActivity): Pair<Dialog, ChatAdapter> {
        click(group, R.id.activity_my_group_chats)
        val chat = dialog()!!
        val adapter = chat.findViewById<RecyclerView>(R.id.dialog_chat_content).adapter as ChatAdapter
        // The server's chat history holds four messages, so the adapter must reach that count
        // before any test reads the list.
        idleUntil { adapter.itemCount == 4 }
        return chat to adapter
    }

    /** Boris's phone in the same chat, on the plain websocket. */
    private class Boris : OtherPhone(URI("ws://127.0.0.1:18481/chat?chat=1&user=2")) {
        val received = LinkedBlockingQueue<String>()
        override fun onOpen(handshake: ServerHandshake) {}
        override fun onMessage(message: String) { received.add(message) }
        override fun onClose(code: Int, reason: String?, remote: Boolean) {}
        override fun onError(ex: Exception) {}
    }

    @Test
    fun groupMembersOpenTheirContactsAndUnverifiedUsersAreTurnedAway() {
        val group = group()
        val list = group.findViewById<RecyclerView>(R.id.activity_my_group_content)
        idleUntil { list.adapter?.itemCount == 2 }
        val boris = row(list, 0)
        // Only the part after the label's colon and space is compared, so the label's prefix is
        // not part of the check.
        assertEquals("03.02.2025 14:40", boris.findViewById<TextView>(R.id.item_my_group_date).text.toString().substringAfter(": "))
        boris.performClick()
        assertEquals("boris.ivanov@gmail.com", dialog()!!.findViewById<TextView>(R.id.dialog_user_contacts_email).text)
        // Logging in as the unverified account and pressing the group button must end in a toast
        // instead of the group screen.
        val menu = logIn("ivan.sidorov@gmail.com", "ivan12345")
        click(menu, R.id.activity_menu_group)
        awaitToast(R.string.account_not_verify_go_to)
    }

    @Test
    fun chatShowsHistoryAndLiveMessagesBetweenMembers() {
        val group = group()
        val (chat, adapter) = openChat(group)
        assertEquals("До встречи в чате!", adapter.chatList!!.last().message)
        assertEquals(ChatAdapter.OUTGOING_MESSAGE, adapter.getItemViewType(0))
        assertEquals(ChatAdapter.INCOMING_MESSAGE, adapter.getItemViewType(1))
        assertEquals(View.GONE, chat.findViewById<View>(R.id.dialog_chat_empty).visibility)

        // The extra client connects before anything is sent, so it is already in the chat when the
        // outgoing message is broadcast.
        val boris = Boris().apply { connectBlocking(5, TimeUnit.SECONDS) }
        // Sending with an empty field must only show a toast.
        click(chat, R.id.dialog_chat_send_btn)
        awaitToast(R.string.enter_text_of_message)
        type(chat, R.id.dialog_chat_message, "Привет, Борис")
        click(chat, R.id.dialog_chat_send_btn)
        assertEquals("", chat.findViewById<EditText>(R.id.dialog_chat_message).text.toString())
        // poll waits up to five seconds and returns null on timeout. The assertions that follow
        // then fail instead of hanging.
        val atBoris = Application.payment.gson.fromJson(boris.received.poll(5, TimeUnit.SECONDS), Message::class.java)
        assertEquals("usermsg", atBoris.type)
        // The sender name is the account's email without its domain.
        assertEquals("anna.smirnova", atBoris.name)
        idleUntil { adapter.itemCount == 5 }
        assertEquals(ChatAdapter.OUTGOING_MESSAGE, adapter.getItemViewType(4))
        // A hand-built frame from the other member must appear as the sixth item with the incoming
        // view type, and the server must also store it.
        boris.send("{\"name\":\"boris.ivanov\",\"message\":\"Привет, Анна\",\"color\":\"#3582cc\",\"chat\":1,\"id\":2}")
        idleUntil { adapter.itemCount == 6 }
        assertEquals("Привет, Анна", adapter.chatList!![5].message)
        assertEquals(ChatAdapter.INCOMING_MESSAGE, adapter.getItemViewType(5))
        assertEquals("Привет, Анна", server.state.messages.last().message)
        boris.close()
    }

    @Test
    fun onlyUserMessagesShowAndNothingIsSentAfterClosing() {
        val group = group()
        val (chat, adapter) = openChat(group)
        // Both the activity's websocket wrapper and its listener are private fields, so reflection
        // is used to fetch them. Calling the listener directly injects a frame without any network
        // traffic.
        val client = MyGroupActivity::class.java.getDeclaredField("client").apply { isAccessible = true }.get(group) as WebSocketClient
        val listener = WebSocketClient::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(client) as WebSocketClient.Listener
        // Idling the main looper lets any posted list update run. A count still at 4 therefore
        // shows that a frame of type system is not added to the chat.
        listener.onMessage("{\"type\":\"system\",\"name\":\"server\",\"message\":\"online: 2\",\"color\":\"#000000\",\"chat\":1,\"id\":0}")
        ShadowLooper.idleMainLooper()
        assertEquals(4, adapter.itemCount)
        // Closing the dialog must disconnect the client.
        chat.findViewById<View>(R.id.dialog_chat_close).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(client.isConnected)
        type(chat, R.id.dialog_chat_message, "после закрытия")
        click(chat, R.id.dialog_chat_send_btn)
        // The sleep gives a stray send time to reach the server. The server must still hold only
        // the four history messages, and the text left in the field and the enabled button show
        // that the send was refused.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        assertEquals(4, server.state.messages.size)
        assertEquals("после закрытия", chat.findViewById<EditText>(R.id.dialog_chat_message).text.toString())
        assertTrue(chat.findViewById<View>(R.id.dialog_chat_send_btn).isEnabled)
    }
}
