/*
 * Request payload whose apiKey, organization and deviceId start from values stored through
 * SPManager, and whose constructors each fill a different subset of fields, leaving the rest null
 * or at those stored defaults. Property initializers run before any constructor body, so the
 * stored lookups happen on every construction even when a constructor then overwrites them.
 */
package com.brisaria.model

import androidx.annotation.Keep
import com.brisaria.utils.SPManager

@Keep
class RequestData {
    var apiKey: String? =
        SPManager
            .getInstance()
            .getString("KEY")

    var organization: String? =
        SPManager
            .getInstance()
            .getString("organization")

    var deviceId: String? =
        SPManager
            .getInstance()
            .getString("DEVICE_ID")

    var uniqueSessionId :String?=null

    var socketId :String?=null
    var indexId: Int? = null
    /**
     * Private with no accessor, set only through constructors, so nothing in this class reads it
     * back.
     */
    private var properties: Any? = null

    private var deviceProperties: Any? = null
    private var eventName: String? = null

    var eventType: String? = null

    constructor(
        eventName: String?,
        properties: Any?,
        uniqueSessionId: String?,
        socketId: String?,
        deviceProperties: Any?,
        indexId: Int?,
        eventType: String?
    ) {
        this.eventName = eventName
        this.properties = properties
        this.uniqueSessionId = uniqueSessionId
        this.socketId = socketId
        this.deviceProperties = deviceProperties
        this.indexId = indexId
        this.eventType = eventType
    }

    constructor(
        eventName: String,
        properties: Any,
        organization: String?,
        deviceId: String?,
        eventType: String?
    ) {
        this.eventName = eventName
        this.properties = properties
        // Overwrites the stored organization and device id, even with null when the caller passes
        // null.
        this.organization = organization
        this.deviceId = deviceId
        this.eventType = eventType
    }


    /**
     * Sets only properties, so every other field keeps null or its stored default.
     */
    constructor(properties: Any) {
        this.properties = properties
    }

    constructor(deviceProperties: Any, apiKey :String?, organization :String?, deviceId :String?) {
        this.deviceProperties = deviceProperties
        this.apiKey = apiKey
        this.organization = organization
        this.deviceId = deviceId
    }

    constructor(uniqueSessionId :String, socketId :String, deviceProperties: Any){
        this.uniqueSessionId = uniqueSessionId
        this.socketId = socketId
        this.deviceProperties = deviceProperties
    }

    constructor()

}
