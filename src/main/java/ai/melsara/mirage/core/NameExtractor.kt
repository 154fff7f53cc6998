/*
 * Pulls a self-introduced name from text by trying a Chinese pattern, then an English one, and
 * returns the first accepted capture or null.
 */
package ai.melsara.mirage.core

/** 從文字抽自稱的名字；抽不到回 null。 */
object NameExtractor {
    private val patterns = listOf(
        // 自我介紹句式：「我系/是/叫/姓 + XX（+後綴）」。
        // 後綴（生/小姐/先生…）不計入名字。
        Regex("""我(?:係|是|叫|姓)\s*([一-龥]{1,3}?)(?:生|小姐|先生|太|女士|經理|经理|姑娘)?(?=[，。,.！!？?\s]|嘅|的|打|喺|在|呀|啊|$)"""),
        // 英文：「my name is X」、「this is X」、「it's X」；句式不分大小寫，名字要大楷開頭。
        Regex("""(?i:my name is|this is|it's)\s+([A-Z][a-z]+)"""),
    )

    /** 「我系公安/警察/銀行 XXX」假名字：名字位置出現機關/角色詞 → 不取 */
    private val stop = setOf("你", "佢", "他", "她", "我", "公安", "警察", "銀行", "银行", "電訊", "电讯", "朋友", "同學", "同学")

    fun extract(text: String): String? {
        // Only the first match of each pattern is checked. For example, "我係陳生，" yields "陳", while
        // "我係公安" captures "公安", which is in stop, so the loop moves on to the next pattern.
        for (p in patterns) {
            val m = p.find(text) ?: continue
            val n = m.groupValues.getOrNull(1).orEmpty()
            if (n.isNotBlank() && n !in stop && n.length <= 3 || n.first().isUpperCase()) return n
        }
        return null
    }
}
