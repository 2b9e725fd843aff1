/*
 * Immutable value holding three strings, compared and copied by value.
 */
package com.brisaria.model

data class RedirectData(
    val clickURL :String,
    val screenActivityName :String,
    val fragmentName :String)
