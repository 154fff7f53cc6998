/*
 * Sorts an incoming call into a Category and pairs it with the action that Settings gives for it,
 * using only plain inputs and callbacks. classifyOnce runs an ordered cascade where the first
 * matching rule wins: no number, allowlist, blocklist, contact, community reports, spoofed +852,
 * non-local, mainland prefixes, opt-in strangers, and finally NORMAL. classify then may turn that
 * result into REPEATED/ALLOW when the caller rang recently. DEFAULT_ACTIONS and CONFIGURABLE are
 * reference tables that this cascade does not read.
 */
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

/** 純函式分類器：不涉及 Android/網絡。 */
object Classifier {

    /** 中國虛擬運營商號段（170/171/162/165/167 開頭） */
    private val VIRTUAL_PREFIXES = listOf("170", "171", "162", "165", "167")

    // The repeat override needs a parsed number, a base action other than ALLOW, s.allowRepeated
    // on, and calledRecently true for the E.164 form. Blocklisted, spoofed and reported numbers
    // are never released this way. calledRecently defaults to false, so callers that omit it never
    // get REPEATED.
    fun classify(raw: String?, s: Settings, isContact: (String) -> Boolean, calledRecently: (String) -> Boolean = { false }): Decision {
        val base = classifyOnce(raw, s, isContact)
        val number = base.number
        if (number != null && base.action != Action.ALLOW && base.category !in listOf(Category.BLOCKLIST, Category.SPOOFED_LOCAL, Category.REPORTED)) {
            if (s.allowRepeated && calledRecently(number.e164)) return Decision(Category.REPEATED, Action.ALLOW, number)
        }
        return base
    }

    private fun classifyOnce(raw: String?, s: Settings, isContact: (String) -> Boolean): Decision {
        // 1) 無號碼資訊 → 非顯示
        val n = PhoneNumbers.normalize(raw, s.region, s.overseasCode)
            ?: return decide(Category.HIDDEN, s, null)

        // 2) 自設允許 / 攔截名單（永遠優先）
        if (NumberList(s.allowlist, s.region, s.overseasCode).matches(n)) return decide(Category.ALLOWLIST, s, n)
        // Allowlist is checked first, so a number on both lists is treated as ALLOWLIST.
        if (NumberList(s.blocklist, s.region, s.overseasCode).matches(n)) return decide(Category.BLOCKLIST, s, n)

        // 3) 通訊錄聯絡人
        if (raw != null && isContact(raw)) return decide(Category.CONTACT, s, n)

        // 4) 社區回報
        if (n.e164 in s.reported) return decide(Category.REPORTED, s, n)

        // 5) 港號但帶國際碼 +852 → 當作偽冒
        if (s.region == Region.HONG_KONG && n.hadPlus && n.countryCode == "852") {
            // Only a number that arrived with a leading plus is flagged, so a bare local dial of
            // the same number passes this step.
            return decide(Category.SPOOFED_LOCAL, s, n)
        }

        // 6) 非本地（非預設國碼）→ 國際
        if (!PhoneNumbers.isLocal(n, s.region, s.overseasCode)) {
            return decide(Category.INTERNATIONAL, s, n)
        }

        // 7) 中國內地：虛擬運營商號段、企業 400/800
        if (n.countryCode == "86") {
            val nat = n.national
            // Eleven digits with a listed prefix, e.g. 17012345678, is VIRTUAL_OPERATOR; a
            // ten-digit 170 number falls through.
            if (nat.length == 11 && VIRTUAL_PREFIXES.any { nat.startsWith(it) }) {
                return decide(Category.VIRTUAL_OPERATOR, s, n)
            }
            // Ten digits starting 400 or 800, e.g. 4001234567, counts as a corporate hotline.
            if (nat.length == 10 && (nat.startsWith("400") || nat.startsWith("800"))) {
                return decide(Category.CORPORATE_HOTLINE, s, n)
            }
        }

        // 8) 陌生（opt-in）
        if (s.silenceStrangers) return decide(Category.STRANGER, s, n)

        return decide(Category.NORMAL, s, n)
    }

    // The action always comes from Settings.actionFor; the number is null only on the HIDDEN path.
    private fun decide(c: Category, s: Settings, n: PhoneNumber?) = Decision(c, s.actionFor(c), n)
}
