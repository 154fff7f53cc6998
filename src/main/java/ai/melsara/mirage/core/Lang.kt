/*
 * Three language values; LanguageDetector returns one, or null when undecided.
 */
package ai.melsara.mirage.core

/** 對方用嘅語言 */
enum class Lang {
    YUE, CMN, EN
}
