/*
 * Holds one screened-call record; answerFailed and toCloud stay false unless set.
 */
package ai.melsara.mirage

import ai.melsara.mirage.core.Action
import ai.melsara.mirage.core.Category

data class LogEntry(
    val time: Long,
    val number: String,
    val category: Category,
    val action: Action,
    val answerFailed: Boolean = false,
    val toCloud: Boolean = false,
)
