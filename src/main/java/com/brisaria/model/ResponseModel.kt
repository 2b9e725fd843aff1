/*
 * Every field defaults to null, so a response built without a field leaves it null.
 */
package com.brisaria.model

import androidx.annotation.Keep

@Keep
data class ResponseModel(
     var success : Boolean ?=null,
     var status : Int ?=null,
     var userRegister : Boolean ?=null,
     var message : String?=null,
     val eventData: Map<String, EventStatus>? = null
)
