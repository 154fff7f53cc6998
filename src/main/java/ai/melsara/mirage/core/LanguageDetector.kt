package ai.melsara.mirage.core

/**
 * Heuristic "what language is this text?" sniffer.
 *
 * Algorithm:
 *   - Latin script > 50% of letters -> EN
 *   - otherwise score CJK via lexical markers: Cantonese markers and
 *     traditional-only glyphs count for YUE, Mandarin markers and
 *     simplified-only glyphs count for CMN; Cantonese wins ties.
 *   - no letters, or no marker hits at all -> null.
 */
object LanguageDetector {

    private val yueMarkers = "嘅咗唔係喺嚟咁冇啲嗰佢哋嘢咩乜噉邊吖喎嘞啱搵睇俾畀諗攞嗮喇囉咪㗎".toSet()
    private val cmnMarkers = "的了是在这那没们吗么哪给看想拿说话请".toSet()
    private val simplifiedOnly = "这们说话对银账号码为钱么还过时关门问里员发经济请让认证资结冻转户证书讲几个样险贷优费数据续约楼盘额办务专导单块".toSet()
    private val traditionalOnly = "這們說話對銀賬號碼為錢麼還過時關門問裡員發經濟請讓認證資結凍轉戶證書講幾個樣險貸優費數據續約樓盤額辦務專導單塊".toSet()

    /** Enough text to bother deciding: at least 2 CJK chars or 2 Latin words. */
    fun enough(text: String): Boolean {
        // Counts only the CJK Unified Ideographs block; extension blocks are ignored.
        val han = text.count { it.code in 0x4E00..0x9FFF }
        // Single letters do not count as words.
        val latinWords = text.split(Regex("[^A-Za-z]+")).count { it.length >= 2 }
        return han >= 2 || latinWords >= 2
    }

    /** The language, or null if undecidable. */
    fun detect(text: String): Lang? {
        val letters = text.count { it.isLetter() }
        if (letters == 0) return null
        val latin = text.count { it in 'a'..'z' || it in 'A'..'Z' }
        // Latin wins only when strictly more than half of all letters are ASCII; exactly half
        // falls through to CJK scoring.
        if (latin * 2 > letters) return Lang.EN

        var yue = 0.0
        var cmn = 0.0
        for (ch in text) {
            // A Cantonese marker scores 2, so one such character outweighs one Mandarin marker.
            if (ch in yueMarkers) yue += 2.0      // distinctive — weighted up
            if (ch in cmnMarkers) cmn += 1.0
            if (ch in simplifiedOnly) cmn += 1.0
            if (ch in traditionalOnly) yue += 1.0
        }
        if (yue == 0.0 && cmn == 0.0) return null
        // Ties go to YUE.
        return if (yue >= cmn) Lang.YUE else Lang.CMN
    }
}
