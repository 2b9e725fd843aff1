/*
 * Pairs each action constant with a string value.
 */
package com.brisaria.myenum

import androidx.annotation.Keep

@Keep
enum class AdsAction(val value: String) {
    Request("Request"),
    Loaded("Loaded"),
    Show("Show"),
    Failed("Failed"),
    FailedOther("FailedOther"),
    /**
     * Lowercase, unlike the other values, which match their constant names.
     */
    Click("click")
}
