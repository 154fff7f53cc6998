package ai.melsara.mirage.core

/** One piece of information picked out of a call or a message: its [type] label and [value]. */
data class Intel(val type: String, val value: String)
