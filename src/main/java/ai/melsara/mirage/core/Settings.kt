package ai.melsara.mirage.core

/** User preferences for how calls in each category are handled. */
data class Settings(
    val region: Region = Region.MAINLAND,
    val overseasCode: String = "1",
    val actions: Map<Category, Action> = DEFAULT_ACTIONS,
    val silenceStrangers: Boolean = false,
    val allowRepeated: Boolean = true,
    val allowlist: Set<String> = emptySet(),
    val blocklist: Set<String> = emptySet(),
    val reported: Set<String> = emptySet()   // numbers that have been reported
) {
    /**
     * Trusted categories are forced to ALLOW whatever the map holds. Other categories fall back to
     * the default map, then to ALLOW, so a partial map never leaves a category without an action.
     */
    fun actionFor(c: Category): Action = when (c) {
        Category.ALLOWLIST, Category.CONTACT, Category.REPEATED, Category.NORMAL -> Action.ALLOW
        else -> actions[c] ?: DEFAULT_ACTIONS[c] ?: Action.ALLOW
    }
}
