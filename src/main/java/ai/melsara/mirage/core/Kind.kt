/*
 * Fixed set of six classification labels, one of them UNKNOWN.
 */
package ai.melsara.mirage.core

/**
 * 来電意圖分類
 */
enum class Kind {
    SCAM, SALES, WORK, DELIVERY, PERSONAL, UNKNOWN
}
