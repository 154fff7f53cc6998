package ai.melsara.mirage.core

/**
 * Keyword-based scenario classifier for transcript text. Rough by design: a few
 * trigger lines are enough.
 */
object ScenarioDetector {

    /** Keyword lists per scenario. Lowercased matching covers Latin words. */
    private val keywords: Map<Scenario, List<String>> = mapOf(
        // ---- Scams ----
        Scenario.OFFICIAL to listOf(
            "公安", "警察", "警官", "警方", "刑侦", "刑偵", "检察院", "檢察院", "法院", "通缉", "通緝",
            "洗钱", "洗錢", "涉嫌", "拘留", "逮捕", "案件", "入境处", "入境處", "卫生署", "衛生署",
            "大使馆", "大使館", "领事馆", "領事館", "国安", "國安",
            "police", "immigration", "embassy", "arrest", "warrant", "laundering",
        ),
        Scenario.PARCEL to listOf(
            "海关", "海關", "违禁品", "違禁品", "被扣", "扣留", "清关", "清關", "走私", "customs", "illegal items",
        ),
        Scenario.BANK to listOf(
            "信用卡", "冻结", "凍結", "异常", "異常", "盗刷", "盜用", "安全账户", "验证码", "驗證碼",
            "credit card", "frozen", "verification code", "otp",
        ),
        Scenario.INVESTMENT to listOf(
            "投资", "投資", "股票", "虚拟币", "虛擬貨幣", "加密", "usdt", "收益", "导师", "導師", "带单",
            "invest", "crypto", "bitcoin", "returns",
        ),
        Scenario.REFUND to listOf(
            "退款", "理赔", "理賠", "淘宝", "淘寶", "refund",
        ),
        Scenario.JOB to listOf(
            "兼职", "兼職", "刷单", "点赞", "點讚", "佣金", "日结", "日結", "part-time", "part time",
        ),
        Scenario.KIN to listOf(
            "出事", "车祸", "車禍", "被抓", "急用", "手术", "手術", "保释", "保釋", "accident", "bail",
        ),
        // ---- Sales / service ----
        Scenario.TELECOM to listOf(
            "月费", "月費", "上网", "上網", "数据", "數據", "5g", "宽频", "寬頻", "续约", "續約", "转台", "轉台",
            "手机计划", "手機計劃", "电讯", "電訊", "mobile plan", "broadband", "data plan",
        ),
        Scenario.INSURANCE to listOf(
            "保险", "保險", "保单", "保單", "医疗", "醫療", "储蓄", "儲蓄", "年金", "医保", "醫保", "insurance",
        ),
        Scenario.PROPERTY to listOf(
            "楼盘", "樓盤", "新盘", "新盤", "地产", "地產", "按揭", "买楼", "買樓", "睇楼", "睇樓",
            "property", "mortgage",
        ),
        Scenario.LOAN to listOf(
            "贷款", "貸款", "借钱", "借錢", "财务公司", "財務公司", "低息", "额度", "額度", "批核",
            "loan", "low interest",
        ),
        Scenario.BEAUTY to listOf(
            "美容", "纤体", "纖體", "健身", "体验", "體驗", "facial", "gym", "beauty",
        ),
        Scenario.SURVEY to listOf(
            "问卷", "問卷", "调查", "調查", "访问", "訪問", "survey", "questionnaire",
        ),
        // ---- Work / delivery / personal ----
        Scenario.WORK to listOf(
            "开会", "開會", "会议", "會議", "项目", "項目", "客户", "客戶", "同事", "老板", "老闆",
            "面试", "面試", "人事部", "报价", "報價", "文件", "合作", "email", "電郵", "邮件",
            "meeting", "project", "interview", "client", "invoice", "quotation", "colleague",
        ),
        Scenario.DELIVERY to listOf(
            "外卖", "外賣", "送餐", "速递", "速遞", "快递", "快遞", "顺丰", "順豐", "包裹", "派件", "派送",
            "送货", "送貨", "签收", "簽收", "楼下", "樓下", "门口", "門口", "管理处", "管理處", "到咗",
            "foodpanda", "keeta", "deliveroo", "delivery", "downstairs", "your order",
        ),
        Scenario.PERSONAL to listOf(
            "朋友", "同学", "同學", "旧同事", "舊同事", "换了号码", "換咗號碼", "新号码", "新號碼", "记得我", "記得我",
            "阿媽", "阿爸", "老公", "老婆", "家姐", "细佬", "細佬", "表哥", "表姐", "old friend", "new number", "it's me",
        ),
    )

    /**
     * Score every scenario against the transcript. Higher score = stronger
     * candidate. Scam scenarios weigh 2x. Only scenarios with a positive score
     * are returned.
     */
    fun score(text: String): Map<Scenario, Int> {
        // Lowercasing affects only Latin letters, so Chinese keywords match as written, and
        // English keywords must be stored in lowercase.
        val lower = text.lowercase()
        val result = linkedMapOf<Scenario, Int>()
        for ((scenario, words) in keywords) {
            // Each keyword counts at most once, however often it appears. A Latin keyword must
            // begin a word, so "otp" or "gym" doesn't hit inside longer words.
            val hits = words.count { lower.hasKeyword(it) }
            // Example: two BANK hits score 4, while three WORK hits score 3, so the scam candidate
            // ranks higher.
            val weight = if (scenario.kind == Kind.SCAM) 2 else 1
            // A keyword shared by several scenarios scores in each of them.
            result[scenario] = hits * weight
        }
        // The map keeps the declaration order of the keyword table; an empty or unmatched
        // transcript returns an empty map.
        return result.filterValues { it > 0 }
    }
}
