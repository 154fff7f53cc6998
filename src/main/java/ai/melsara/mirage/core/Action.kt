package ai.melsara.mirage.core

/** 對可疑來電採取的行動 */
enum class Action { ALLOW, NOTIFY, SILENCE, REJECT, ANSWER }
