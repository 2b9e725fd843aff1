/*
 * Pairs each ad type constant with a lowercase string value.
 */
package com.brisaria.myenum

import androidx.annotation.Keep

@Keep
enum class AdsType(val value: String) {
    Native("native"),
    Banner("banner"),
    /**
     * The only value that keeps an underscore.
     */
    Banner_Large("banner_large"),
    Mrc("mrc"),
    MrcInline("mrcinline"),
    Collaps("collaps"),
    Skyscraper("skyscraper"),
    Interstitial("interstitial"),
    AppOpen("appopen"),
    Rewarded("rewarded")
}
