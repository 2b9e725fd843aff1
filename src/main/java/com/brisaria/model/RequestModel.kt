/*
 * Pairs a socket event name with the RequestData payload sent under it.
 */
package com.brisaria.model

import androidx.annotation.Keep

@Keep
data class RequestModel(
    var socketEventName: String,
    var requestData: RequestData
)
