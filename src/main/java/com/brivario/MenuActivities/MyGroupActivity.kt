/*
 * Shows the user's group list and a full-screen chat dialog for the chat whose id arrives in the
 * intent. onCreate loads the group through Application.payment and binds it to a MyGroupAdapter.
 * The chats button builds the dialog and opens a WebSocketClient through createWebSocketClient. On
 * connect the dialog fetches the message history, and after that each incoming user message is
 * appended to the same list. Outgoing text goes through sendMessageToServer, and the socket is
 * closed when the dialog is dismissed or the activity is destroyed.
 */
package com.brivario.MenuActivities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.brivario.Adapters.ChatAdapter
import com.brivario.Adapters.MyGroupAdapter
import com.brivario.Application
import com.brivario.BaseActivity
import com.brivario.Components.Viewer
import com.brivario.Message
import com.brivario.R
import com.brivario.Utils.DialogHelper
import com.brivario.Utils.WebSocketClient
import com.brivario.Utils.toast
import java.net.URI

class MyGroupActivity : BaseActivity() {

    private lateinit var progress: ViewGroup
    /**
     * Holds the socket of the most recently opened chat dialog; each press of the chats button
     * replaces it.
     */
    private var client: WebSocketClient? = null
    /**
     * userId and userChat fall back to 0 when the extras are absent; both are passed to the socket
     * and to every outgoing Message.
     */
    private var userId: Long = 0
    private var userChat: Long = 0
    private lateinit var content: RecyclerView

    companion object {
        const val USER_CHAT = "USER_CHAT"
        const val USER_ID = "USER_ID"
        const val USER_LOGIN = "USER_LOGIN"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_group)

        progress = findViewById(R.id.progress_bar)
        // The spinner is hidden only on a successful load; on failure it stays visible and no
        // adapter is set.
        progress.visibility = View.VISIBLE
        userId = intent.getLongExtra(USER_ID, 0)
        userChat = intent.getLongExtra(USER_CHAT, 0)
        content = findViewById(R.id.activity_my_group_content)
        content.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.activity_my_group_back).setOnClickListener {
            finish()
        }

        Application.payment.getGroup { success, list, _ ->
            if (success) {
                progress.visibility = View.GONE
                // Tapping a row opens the user info dialog for the item the adapter hands back.
                content.adapter = MyGroupAdapter(list) {
                    Viewer.initUserInfoDialog(this, it)
                }
            }
        }

        findViewById<View>(R.id.activity_my_group_chats).setOnClickListener {
            // Each press builds a new dialog with its own message list, views and socket.
            val dialog = DialogHelper.customShowDialog(this, R.layout.dialog_chat, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            val progress = dialog.findViewById<ViewGroup>(R.id.progress_bar)
            val message = dialog.findViewById<EditText>(R.id.dialog_chat_message)
            val dialogContent = dialog.findViewById<RecyclerView>(R.id.dialog_chat_content)
            val empty = dialog.findViewById<View>(R.id.dialog_chat_empty)
            val send = dialog.findViewById<View>(R.id.dialog_chat_send_btn)
            dialogContent.layoutManager = LinearLayoutManager(this).apply {
                stackFromEnd = true
            }
            val list = ArrayList<Message>()
            // The list was just created, so the empty view always shows here until history or a
            // live message adds an item.
            if (list.isEmpty()) {
                empty.visibility = View.VISIBLE
            }
            dialogContent.adapter = ChatAdapter(list, intent.getStringExtra(USER_LOGIN).replace("@gmail.com", ""))
            progress.visibility = View.VISIBLE
            // History is requested only once the socket reports a connection, and the send button
            // is enabled there or on the first live message.
            createWebSocketClient({
                Application.payment.getMessages { success, data, _ ->
                    if (success) {
                        progress.visibility = View.GONE
                        // The fetched order is reversed before appending, e.g. [c, b, a] becomes
                        // [a, b, c], so the last fetched item ends up first.
                        list.addAll(data!!.reversed())
                        (dialogContent.adapter as ChatAdapter).notifySet(list)
                        // With stackFromEnd set, scrolling to the last index keeps the latest
                        // appended message in view at the bottom.
                        dialogContent.scrollToPosition(list.size - 1)
                        send.isEnabled = true
                        if (list.isNotEmpty()) {
                            empty.visibility = View.GONE
                        }
                    }
                }
            }, {
                list.add(it)
                (dialogContent.adapter as ChatAdapter).notifySet(list)
                dialogContent.scrollToPosition(list.size - 1)
                send.isEnabled = true
                if (list.isNotEmpty()) {
                    empty.visibility = View.GONE
                }
            })
            send.setOnClickListener {
                if (message.text.trim().isNotEmpty()) {
                    // A sent message leaves the button disabled until the connect or update
                    // callback re-enables it; an unsent one stays in the field, button enabled.
                    send.isEnabled = false
                    if (sendMessageToServer(Message(
                            null, intent.getStringExtra(USER_LOGIN).replace("@gmail.com", ""),
                            message.text.toString(), null, "#3582cc", userChat, userId)))
                        message.text.clear()
                    else send.isEnabled = true
                } else {
                    toast(this, getString(R.string.enter_text_of_message))
                }
            }
            dialog.findViewById<View>(R.id.dialog_chat_close).setOnClickListener {
                dialog.dismiss()
            }
            dialog.show()
            // Dismissing disconnects this dialog's socket, so closing and reopening the chat
            // starts a fresh connection.
            dialog.setOnDismissListener {
                client?.disconnect()
            }
        }
    }

    /**
     * Replaces the client field with a new socket for userChat and userId, then connects it at
     * once. The listener's connect and message events are posted to the main looper, so both
     * callbacks may touch views.
     */
    fun createWebSocketClient(callbackConnect: () -> Unit, callbackUpdate: (Message) -> Unit) {
        client = WebSocketClient(URI.create(getString(R.string.chat_url)), userChat,
                userId, object : WebSocketClient.Listener {
            override fun onConnect() {
                Handler(Looper.getMainLooper()).post {
                    callbackConnect()
                }
            }

            override fun onMessage(message: String) {
                Log.d("ZZZZ", message)
                val msg = Application.payment.gson.fromJson(message, Message::class.java)
                // Every text frame is parsed as a Message, but only those typed "usermsg" reach
                // the callback; others are dropped.
                if (msg.type == "usermsg") {
                    Handler(Looper.getMainLooper()).post {
                        callbackUpdate(msg)
                    }
                }
            }

            // Binary frames and disconnects are ignored, and errors are only logged, so the
            // dialog's views do not change on these events.
            override fun onMessage(data: ByteArray) {

            }

            override fun onDisconnect(code: Int, reason: String) {
            }

            override fun onError(error: Exception) {
                Log.d("ZZZZ", error.toString())
            }
        }, null)
        client!!.connect()
    }

    private fun sendMessageToServer(message: Message): Boolean {
        // Nothing is sent while the client is null or not connected, and the message is not
        // queued; the result says whether it went out.
        if (client != null) {
            if (client!!.isConnected) {
                // The message is serialised with the same Gson instance that parses incoming
                // frames.
                client!!.send(Application.payment.gson.toJson(message))
                return true
            }
        }
        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        // A chat dialog still open when the screen goes is not dismissed, so its client is
        // disconnected here.
        client?.disconnect()
    }
}
