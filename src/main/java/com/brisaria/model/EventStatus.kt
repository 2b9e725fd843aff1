/*
 * Pair of flags for automatic and manual events, both default true.
 */
package com.brisaria.model

import androidx.annotation.Keep

@Keep
data class EventStatus(
    val autoEventStatus: Boolean = true,
    val manualEventStatus: Boolean = true,

)
