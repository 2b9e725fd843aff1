/*
 * Pairs each company constant with a lowercase string value.
 */
package com.brisaria.myenum

import androidx.annotation.Keep

@Keep
enum class AdsCompany(val value: String) {
    Adx("adx"),
    Admob("admob"),
    Facebook("facebook"),
    Lovin("lovin"),
    InHouse("inhouse")
}
