/*
 * Value holder for three fields, compared and hashed by all three.
 */
package com.brisaria.alldatget

data class DialogInfo(val hash: Int, val typeName: String, val ctxName: String)
