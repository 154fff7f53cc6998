/*
 * Scores a text message for scam risk from fixed keyword lists, the intel returned by
 * IntelExtractor and the top-scoring scenario from ScenarioDetector. check lowercases the text
 * once and turns each list hit into a Signal. It then groups the signals into "asks you to act"
 * and "applies pressure", and walks an ordered rule table to reach a Risk. The verdict carries the
 * risk, the scenario (cleared when non-scam and low), the signals and the intel, which numbers
 * later filters for phone entries.
 */
package ai.melsara.mirage.core

import ai.melsara.mirage.core.Signal.*

/**
 * 消息检测：本地关键词 + 抽取的情报，给出风险、场景与命中的信号。
 */
object MessageChecker {

    // Each entry is a substring match against the lowercased link; an entry that begins with "."
    // is a domain suffix and counts only where it ends the host (no letter, digit, dot or hyphen follows).
    private val oddLinks = listOf(
        "bit.ly", "tinyurl", "t.co/", "is.gd", "cutt.ly", "rb.gy", "s.id/", "goo.su", "shorturl", "t.ly",
        ".top", ".xyz", ".vip", ".cc", ".icu", ".shop", ".click", ".buzz", ".live", ".info"
    )
    private val urgent = listOf(
        "立即", "立刻", "马上", "馬上", "尽快", "盡快", "24小时", "24小時", "今日内", "今日內", "逾期", "过期", "過期", "失效",
        "暂停", "暫停", "停用", "冻结", "凍結", "最后通知", "最後通知", "最终通知", "最終通知",
        "urgent", "immediately", "suspended", "expire", "final notice", "within 24"
    )
    private val codeWords = listOf("验证码", "驗證碼", "otp", "密码", "密碼", "password", "pin", "verification code", "one-time")
    private val askWords = listOf("提供", "告知", "告诉", "告訴", "回复", "回覆", "发给", "發給", "输入", "輸入", "填写", "填寫",
        "share", "send", "provide", "enter", "reply")
    private val notWords = listOf("勿", "不要", "切勿", "唔好", "never", "do not", "don't")
    private val money = listOf("转账", "轉賬", "转帐", "轉帳", "過數", "过数", "汇款", "匯款", "付款", "缴费", "繳費",
        "退款", "退税", "退稅", "积分", "積分", "兑换", "兌換", "中奖", "中獎", "罚款", "罰款", "欠款", "附加费", "附加費", "運費", "运费",
        "refund", "payment", "prize", "points", "fine", "toll", "unpaid", "redeem")
    /** 仿冒官方机构/品牌 */
    private val impersonation = listOf("香港郵政", "香港邮政", "hongkong post", "hong kong post",
        "八達通", "八达通", "octopus", "稅務局", "税务局", "運輸署", "运输署", "易通行", "hktoll", "hketoll",
        "入境處", "入境处", "衛生署", "卫生署", "海關", "海关", "customs", "公安", "警務處", "警务处", "police",
        "順豐", "顺丰", "sf express", "dhl", "fedex", "ups", "銀行", "银行", "滙豐", "汇丰", "hsbc", "中銀", "中银",
        "boc", "恒生", "hang seng", "渣打", "standard chartered", "apple id", "icloud", "netflix", "payme", "alipay",
        "支付宝", "支付寶", "微信支付", "wechat pay")
    private val moveChat = listOf("whatsapp", "telegram", "wa.me", "t.me", "line id", "加微信", "加我", "微信号",
        "微信號", "wechat", "私聊", "加入群", "入群")

    fun check(text: String): MessageVerdict {
        val lower = text.lowercase()
        val intel = IntelExtractor.extract(text)
        val s = mutableSetOf<Signal>()
        // maxByOrNull keeps the first entry among equal top scores; an empty score map falls back
        // to Scenario.UNKNOWN.
        val scenario = ScenarioDetector.score(text).maxByOrNull { it.value }?.key ?: Scenario.UNKNOWN
        if (scenario.kind == Kind.SCAM) s += SCAM_STORY
        val links = intel.filter { it.type == "网址" }
        if (links.isNotEmpty()) s += LINK
        // Only intel typed as links is tested here, and each link value is lowercased before being
        // checked against every oddLinks entry.
        if (links.any { l -> oddLinks.any { l.value.lowercase().hasOddPart(it) } }) s += ODD_LINK
        if (urgent.any { lower.hasKeyword(it) }) s += URGENT
        // A code request needs both a code word and an ask word, and it is dropped if any negation
        // word appears anywhere in the text.
        if (codeWords.any { lower.hasKeyword(it, whole = true) } && askWords.any { lower.hasKeyword(it) } && notWords.none { lower.hasKeyword(it) }) s += CODE_REQUEST
        if (money.any { lower.hasKeyword(it) }) s += MONEY
        if (impersonation.any { lower.hasKeyword(it, whole = true) }) s += IMPERSONATION
        if (moveChat.any { lower.hasKeyword(it) }) s += MOVE_CHAT

        // 要你做事：点链接、交验证码、转去私聊，或消息里带银行账户/加密钱包
        val entities = s.contains(LINK) || s.contains(CODE_REQUEST) || s.contains(MOVE_CHAT) ||
            intel.any { it.type == "银行账户" || it.type == "加密钱包" }
        // 施压：催促、钱款、冒充官方
        val urgency = s.contains(URGENT) || s.contains(MONEY) || s.contains(IMPERSONATION)

        // Branches are tried in order and the first match wins. For example, a link plus "urgent"
        // gives HIGH. MONEY alone is one signal and gives LOW, while MONEY plus IMPERSONATION with
        // no link is two signals and gives MEDIUM. An odd link with no pressure falls through to
        // MEDIUM.
        val risk = when {
            // 提到验证码但带劝阻词，且无链接/私聊/钱款：多为正规提醒。
            codeWords.any { lower.hasKeyword(it, whole = true) } && notWords.any { lower.hasKeyword(it) } &&
                !s.contains(LINK) && !s.contains(MOVE_CHAT) && !s.contains(MONEY) -> Risk.LOW
            // 有騙術故事 + 要你做事或施壓 = 高。
            s.contains(SCAM_STORY) && (entities || urgency) -> Risk.HIGH
            // 要你做事 + 施壓 = 高。
            entities && urgency -> Risk.HIGH
            // 無可疑鏈接、驗證碼索取或騙術故事：按信號數量定。
            !s.contains(ODD_LINK) && !s.contains(CODE_REQUEST) &&
                !s.contains(SCAM_STORY) -> if (s.size >= 2) Risk.MEDIUM else Risk.LOW
            else -> Risk.MEDIUM
        }
        // 非騙術場景且低風險時，不標場景。
        val adjustedScenario = when {
            // A scam-kind scenario is kept even when the first risk rule has set LOW.
            scenario.kind != Kind.SCAM && risk == Risk.LOW -> Scenario.UNKNOWN
            else -> scenario
        }
        return MessageVerdict(risk, adjustedScenario, s, intel)
    }

    // Dot entries are regex-escaped so their dot is literal; for example, ".cc" hits "x.cc/pay"
    // but not "x.ccb.com".
    private fun String.hasOddPart(entry: String) = if (!entry.startsWith(".")) contains(entry)
        else Regex(Regex.escape(entry) + "(?![\\p{L}\\p{N}.-])").containsMatchIn(this)

    /** 消息里抽出的手机号 / 香港电话 */
    fun numbers(v: MessageVerdict): List<String> =
        v.intel.filter { it.type == "手机号" || it.type == "香港电话" }.map { it.value }
}
