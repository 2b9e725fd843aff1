package com.brisaria.alldatget

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Equality and hash cover all three fields, not hash alone.
 */
@StabilityInferred(parameters = 1)
data class DialogInfo(val hash: Int, val typeName: String, val ctxName: String)
