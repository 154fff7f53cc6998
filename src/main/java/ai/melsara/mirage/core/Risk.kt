package ai.melsara.mirage.core

/** Strategy risk level. */
enum class Risk { HIGH, MEDIUM, LOW }
