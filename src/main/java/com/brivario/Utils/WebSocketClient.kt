/*
 * Wraps an OkHttp WebSocket for one chat. connect builds the URL with chat and user query
 * parameters, copies any extra headers and opens the socket. The socket's callbacks keep
 * isConnected current and forward each event to Listener, and they run on OkHttp's thread rather
 * than the main thread. disconnect and send act on the socket from the latest connect, and send
 * returns null before connect has been called.
 */
package com.brivario.Utils

import java.net.URI

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * A chat socket on OkHttp's WebSocket. The chat and the user id go to the server as the query
 * parameters chat and user, so that it places this client in its chat.
 */
class WebSocketClient(private val uri: URI, private val chat: Long, private val userId: Long,
                      private val listener: Listener, private val headers: Map<String, String>?) {

    interface Listener {
        fun onConnect()
        fun onMessage(message: String)
        fun onMessage(data: ByteArray)
        fun onDisconnect(code: Int, reason: String)
        fun onError(error: Exception)
    }

    private var socket: WebSocket? = null

    var isConnected = false
        private set

    fun connect() {
        // For a uri U, chat 5 and user 7, the request goes to U?chat=5&user=7.
        val request = Request.Builder().url("$uri?chat=$chat&user=$userId")
        headers?.forEach { (name, value) -> request.header(name, value) }
        // Each call makes a new client and overwrites socket, so disconnect and send reach only
        // the most recent connection.
        socket = OkHttpClient().newWebSocket(request.build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                isConnected = true
                listener.onConnect()
            }

            override fun onMessage(webSocket: WebSocket, text: String) = listener.onMessage(text)

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = listener.onMessage(bytes.toByteArray())

            // Answering the server's close with the same code completes the closing handshake,
            // after which onClosed fires.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                isConnected = false
                listener.onDisconnect(code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                isConnected = false
                // A Throwable that is not an Exception, such as an Error, is wrapped so that
                // Listener always gets an Exception.
                listener.onError(t as? Exception ?: Exception(t))
            }
        })
    }

    fun disconnect() {
        // The flag drops at once, before onClosed arrives; 1000 is the normal-closure code.
        isConnected = false
        socket?.close(1000, null)
    }

    fun send(message: String) = socket?.send(message)
}
