package com.brisaria.socket

import com.brisaria.model.RequestData
import com.brisaria.model.RequestModel
import com.brisaria.utils.Constant
import com.brisaria.utils.SPManager
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonSerializer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every request to the backend, sent one at a time in the order added, only while connected
 * with a session. The head stays queued until the backend acknowledges it.
 */
class RequestQueue {
    private val queue = ArrayDeque<RequestModel>()
    private var indexId = 0

    /** The socket the head was sent on; a new connection sends it again. */
    private var sentOn: String? = null

    private val orgJson = JsonSerializer<Any> { src, _, _ -> JsonParser.parseString(src.toString()) }
    private val gson = GsonBuilder()
        .registerTypeHierarchyAdapter(JSONObject::class.java, orgJson)
        .registerTypeHierarchyAdapter(JSONArray::class.java, orgJson)
        .create()

    companion object {
        @Volatile
        private var instance: RequestQueue? = null

        @JvmStatic
        fun getInstance(): RequestQueue {
            return instance ?: synchronized(this) {
                instance ?: RequestQueue().also { instance = it }
            }
        }
    }

    @Synchronized
    fun addEvent(eventName: String, properties: JSONObject, eventType: String) {
        add(RequestModel("event", RequestData(eventName, properties, null, null, null, ++indexId, eventType)))
    }

    fun addSessionUpdateRequest(data: JSONArray) = add(RequestModel("sessionUpdate", RequestData(data)))

    fun addUserUpdateRequest(data: JSONArray) = add(RequestModel("userUpdate", RequestData(data)))

    @Synchronized
    fun add(request: RequestModel) {
        queue.addLast(request)
        sendNext()
    }

    /** RequestData as JSON, with its org.json properties kept as JSON rather than as text. */
    fun toJson(data: RequestData) = JSONObject(gson.toJson(data))

    @Synchronized
    fun sendNext() {
        val manager = SocketManager.getInstance()
        if (!manager.isConnected || !manager.getSessionStart() || sentOn == manager.socketId) return
        val request = queue.firstOrNull() ?: return
        request.requestData.uniqueSessionId = manager.uniqueSessionId
        request.requestData.socketId = manager.socketId
        val json = toJson(request.requestData)
        if (isSwitchedOff(json)) {
            queue.removeFirst()
            return sendNext()
        }
        sentOn = manager.socketId
        manager.emit(request.socketEventName, json) { acknowledged(request, json) }
    }

    @Synchronized
    private fun acknowledged(request: RequestModel, json: JSONObject) {
        queue.remove(request)
        sentOn = null
        if (request.socketEventName == "userUpdate") {
            val update = json.optJSONArray("properties")?.optJSONObject(0)
            if (update?.has(Constant.referrer) == true) SPManager.getInstance().saveBoolean(Constant.sended_referrer, true)
            if (update?.has(Constant.app_list) == true) SPManager.getInstance().saveBoolean(Constant.sended_applist, true)
        }
        sendNext()
    }

    /** Custom events and names the backend did not list always go. */
    private fun isSwitchedOff(json: JSONObject): Boolean {
        val status = SocketManager.getInstance().eventData[json.optString("eventName")] ?: return false
        return when (json.optString("eventType")) {
            Constant.auto -> !status.autoEventStatus
            Constant.manual -> !status.manualEventStatus
            else -> false
        }
    }
}
