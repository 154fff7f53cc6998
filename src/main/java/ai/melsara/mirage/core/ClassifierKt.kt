@file:JvmName("ClassifierKt")

package ai.melsara.mirage.core

/** 重複來電嘅時間窗口：三分鐘。 */
const val REPEAT_WINDOW_MS = 3 * 60_000L

/** 每類預設動作參考（實際以 Settings 為準） */
val DEFAULT_ACTIONS = mapOf(
    Category.BLOCKLIST to Action.REJECT,
    Category.REPORTED to Action.SILENCE,
    Category.HIDDEN to Action.SILENCE,
    Category.SPOOFED_LOCAL to Action.SILENCE,
    Category.INTERNATIONAL to Action.SILENCE,
    Category.VIRTUAL_OPERATOR to Action.SILENCE,
    Category.CORPORATE_HOTLINE to Action.SILENCE,
    Category.STRANGER to Action.SILENCE,
)

/** 可調動作的分類 */
val CONFIGURABLE = listOf(
    Category.BLOCKLIST,
    Category.REPORTED,
    Category.HIDDEN,
    Category.SPOOFED_LOCAL,
    Category.INTERNATIONAL,
    Category.VIRTUAL_OPERATOR,
    Category.CORPORATE_HOTLINE,
    Category.STRANGER,
)
