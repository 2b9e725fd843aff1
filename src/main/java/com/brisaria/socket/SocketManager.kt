/*
 * Keeps one process-wide socket.io connection and runs a fixed handshake on it: a connect emits
 * deviceRegister with the stored key, org and device id, and a successful answer emits
 * sessionStart under a fresh UUID. A successful session answer stores the per-event statuses,
 * raises the session flag and starts the queue and the user and session updates. initialize
 * discards any earlier socket first, and every ack is checked against the current socket, so
 * callbacks only ever act for the newest connection. A disconnect clears both flags until the next
 * connect repeats the handshake.
 */
package com.brisaria.socket

import android.util.Log
import com.brisaria.R
import com.brisaria.model.DeviceRegisterModel
import com.brisaria.model.EventStatus
import com.brisaria.model.RequestData
import com.brisaria.model.ResponseModel
import com.brisaria.model.SessionModel
import com.brisaria.model.SessionUpdateModel
import com.brisaria.model.UserUpdateModel
import com.brisaria.utils.Constant
import com.brisaria.utils.DeviceManager
import com.brisaria.utils.SPManager
import com.google.gson.Gson
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The socket.io link to the backend. Each connection registers the device and then starts a
 * session; RequestQueue sends only while both hold.
 */
class SocketManager {
    val TAG = "SocketManager"
    private var socket: Socket? = null

    /**
     * Volatile because socket.io runs its listeners and acks on its own thread while other threads
     * read these flags.
     */
    @Volatile
    var isConnected = false

    /**
     * Set true only by a successful sessionStart answer; initialize and any disconnect set it
     * false again.
     */
    @Volatile
    private var sessionStart = false
    /**
     * Taken on each connect and sent inside the sessionStart request.
     */
    var socketId: String? = null
    /**
     * A new UUID for every session start, so a reconnect reports a different session.
     */
    var uniqueSessionId: String? = null

    /** The type the app's own calls are sent under. */
    val eventType = Constant.manual

    /** Per-event on/off statuses the backend answered the session with. */
    var eventData: Map<String, EventStatus> = emptyMap()

    companion object {
        @Volatile
        private var instance: SocketManager? = null

        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check inside the lock stops two threads each creating one.
        @JvmStatic
        fun getInstance(): SocketManager {
            return instance ?: synchronized(this) {
                instance ?: SocketManager().also { instance = it }
            }
        }
    }

    fun getSessionStart(): Boolean = sessionStart

    /** The address is the library's brisaria_backend_url string, which the app can override. */
    fun initialize() {
        // Removing the old socket's listeners first stops its late disconnect event from clearing
        // the flags of the socket created below.
        socket?.off()
        socket?.disconnect()
        isConnected = false
        sessionStart = false
        val url = DeviceManager.getInstance().application.getString(R.string.brisaria_backend_url)
        // forceNew gives this socket its own manager instead of a cached one for the same URL, and
        // the local val is what the listeners below capture.
        val socket = IO.socket(url, IO.Options().apply { forceNew = true }).also { socket = it }
        socket.on(Socket.EVENT_CONNECT) {
            isConnected = true
            socketId = socket.id()
            registerDevice(socket)
        }
        socket.on(Socket.EVENT_DISCONNECT) {
            isConnected = false
            sessionStart = false
        }
        socket.connect()
    }

    private fun registerDevice(socket: Socket) {
        val sp = SPManager.getInstance()
        val device = RequestData(
            JSONArray(DeviceRegisterModel().toMyJson()),
            sp.getString(Constant.KEY), sp.getString(Constant.ORG), sp.getString(Constant.DEVICE_ID)
        )
        // Only an answer whose success is exactly true goes on to the session; false or null is
        // logged and the handshake stops there.
        emit(socket, "deviceRegister", RequestQueue.getInstance().toJson(device)) { response ->
            if (response.success == true) startSession(socket) else Log.w(TAG, "deviceRegister: ${response.message}")
        }
    }

    private fun startSession(socket: Socket) {
        val sessionId = UUID.randomUUID().toString()
        uniqueSessionId = sessionId
        // An empty string stands in the request when no id was read on connect.
        val session = RequestData(sessionId, socketId ?: "", JSONArray(SessionModel().toJson()))
        emit(socket, "sessionStart", RequestQueue.getInstance().toJson(session)) { response ->
            if (response.success != true) {
                Log.w(TAG, "sessionStart: ${response.message}")
                return@emit
            }
            // The session flag is raised before sendNext so the queue sees the session as started
            // and can send.
            eventData = response.eventData ?: emptyMap()
            sessionStart = true
            RequestQueue.getInstance().sendNext()
            UserUpdateModel.callToUserUpdate()
            SessionUpdateModel.callToSessionUpdate()
        }
    }

    /**
     * Sends on the current socket; before initialize nothing is sent and onAnswer is never called.
     */
    fun emit(socketEventName: String, data: JSONObject, onAnswer: (ResponseModel) -> Unit) =
        emit(socket, socketEventName, data, onAnswer)

    /** Answers that come over a socket a new initialize has replaced are dropped. */
    private fun emit(socket: Socket?, socketEventName: String, data: JSONObject, onAnswer: (ResponseModel) -> Unit) {
        // A missing first ack argument is parsed as "{}", so onAnswer still gets a model rather
        // than an exception.
        socket?.emit(socketEventName, arrayOf(data), Ack { args ->
            if (socket === this.socket) onAnswer(Gson().fromJson(args.firstOrNull()?.toString() ?: "{}", ResponseModel::class.java))
        })
    }
}
