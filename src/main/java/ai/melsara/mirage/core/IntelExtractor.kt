/*
 * Runs each labelled regex in list order over the text and collects every hit as an Intel,
 * stripping spaces and dashes from digit-style values and skipping any value already covered by an
 * earlier result.
 */
package ai.melsara.mirage.core

object IntelExtractor {

    private val patterns = listOf(
        "电邮" to Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}"),
        "加密钱包" to Regex("\\bT[1-9A-HJ-NP-Za-km-z]{33}\\b|\\b0x[a-fA-F0-9]{40}\\b|\\bbc1[a-z0-9]{25,59}\\b"),
        "网址" to Regex("(?i)https?://\\S+|(?:www\\.)?[a-z0-9][a-z0-9-]{1,}\\.(?:com|cn|hk|net|org|top|xyz|vip|cc|app|ly|io|me|info|shop|icu|click|link|site|online)(?:/\\S*)?"),
        "银行账户" to Regex("(?<!\\d)(?:\\d[ -]?){12,19}(?!\\d)"),
        "手机号" to Regex("(?<!\\d)1[3-9]\\d[ -]?\\d{4}[ -]?\\d{4}(?!\\d)"),
        "香港电话" to Regex("(?<!\\d)[235679]\\d{3}[ -]?\\d{4}(?!\\d)"),
        "工号警号" to Regex("(?:工号|工號|警号|警號|编号|編號|badge)\\s*(?:是|係|number|no\\.?)?\\s*[:：]?\\s*([A-Za-z0-9]{3,12})", RegexOption.IGNORE_CASE)
    )

    fun extract(text: String): List<Intel> {
        val out = mutableListOf<Intel>()
        for ((label, re) in patterns) {
            loop@ for (m in re.findAll(text)) {
                // Only the badge pattern defines a capture group, so it yields the bare ID after
                // the keyword; every other pattern keeps its whole match.
                var v = (if (m.groups.size > 1) m.groups[1]?.value else null) ?: m.value
                // Numeric-style values are normalised by dropping spaces and dashes
                if (label != "电邮" && label != "网址" && label != "加密钱包") {
                    v = v.replace(" ", "").replace("-", "")
                }
                for (e in out) if (e.value == v || e.value.contains(v)) continue@loop
                out.add(Intel(label, v))
            }
        }
        return out
    }
}
