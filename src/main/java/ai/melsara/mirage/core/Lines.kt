/*
 * Supplies the fixed sentences the assistant speaks, chosen by language and, for some calls, by
 * Scenario. Each function takes a Lang and returns one of three things: a single string, a list of
 * alternative lines, or a map from a detail key to the question asking for it. No state is held,
 * so the functions can be called in any order. Caller-specific text, such as the owner's name or a
 * delivery note, is spliced in through string templates, and callers decide which list entry is
 * spoken.
 */
package ai.melsara.mirage.core

/** Spoken ack / filler / prompt lines. */
object Lines {
    /**
     * The when names all three Lang constants and has no else, so adding a constant to Lang stops
     * every function here compiling until it gets a branch. owner is inserted unchanged, e.g.
     * owner "Sam" gives "this is Sam's phone assistant".
     */
    fun greeting(l: Lang, owner: String) = when (l) {
        Lang.YUE -> "你好，我係${owner}嘅電話助理，佢而家唔方便聽電話。請問你係邊位，搵佢有咩事呢？"
        Lang.CMN -> "你好，我是${owner}的电话助理，他现在不方便接电话。请问您是哪位，找他有什么事呢？"
        Lang.EN -> "Hi, this is $owner's phone assistant. They can't take the call right now. May I ask who's calling and what it's about?"
    }
    /**
     * Each language has three alternatives, all checking whether the caller is still on the line.
     */
    fun prompt(l: Lang) = when (l) {
        Lang.YUE -> listOf("喂？仲喺度嗎？", "喂？聽唔聽到呀？", "唔好意思，你講咗啲咩呀？")
        Lang.CMN -> listOf("喂？还在吗？", "喂？听得到吗？", "不好意思，您刚才说什么？")
        Lang.EN -> listOf("Hello? Are you still there?", "Sorry, can you hear me?", "Sorry, what did you say?")
    }
    fun askAgain(l: Lang) = when (l) {
        Lang.YUE -> "唔好意思，請問你係邊位？搵佢有咩事呢？"
        Lang.CMN -> "不好意思，请问您是哪位？找他有什么事呢？"
        Lang.EN -> "Sorry, could you tell me who's calling and what it's regarding?"
    }
    /**
     * List lengths differ: six entries for YUE and CMN, five for EN, so an index must be bounded
     * by the returned list's own size.
     */
    fun generic(l: Lang) = when (l) {
        Lang.YUE -> listOf("唔好意思，我聽得唔係好清楚，你可唔可以講多次？", "哦……即係點樣呀？", "等等吖，我攞支筆抄低先。",
            "嗯，係，咁之後呢？", "等我諗諗先……", "你頭先講嗰樣嘢，我唔係好明喎。")
        Lang.CMN -> listOf("不好意思，我没听清楚，您能再说一遍吗？", "哦……那是什么意思啊？", "等一下，我找支笔记一下。",
            "嗯，好的，然后呢？", "让我想一想……", "您刚才说的我不太明白。")
        Lang.EN -> listOf("Sorry, I didn't quite catch that. Could you say it again?", "Oh… what do you mean exactly?",
            "Hold on, let me find a pen.", "Right, and then what?", "Let me think about that…")
    }
    /**
     * linkedMapOf keeps insertion order, so iteration asks for name, company, purpose, then
     * callback, with the same four keys in every language.
     */
    fun message(l: Lang): Map<String, String> = when (l) {
        Lang.YUE -> linkedMapOf(
            "name" to "好嘅，請問點稱呼你呀？",
            "company" to "請問你係邊間公司㗎？",
            "purpose" to "搵佢係關於咩事呢？",
            "callback" to "佢應該打返去邊個電話搵你？係咪就係而家呢個號碼？")
        Lang.CMN -> linkedMapOf(
            "name" to "好的，请问怎么称呼您？",
            "company" to "请问您是哪家公司的？",
            "purpose" to "找他是关于什么事呢？",
            "callback" to "他应该打哪个电话回复您？就是现在这个号码吗？")
        Lang.EN -> linkedMapOf(
            "name" to "Sure, may I have your name?",
            "company" to "Which company are you with?",
            "purpose" to "What is it regarding?",
            "callback" to "What's the best number to call you back on? Is it this one?")
    }
    fun messageDone(l: Lang) = when (l) {
        Lang.YUE -> "好，我已經記低晒，會即刻話俾佢知，佢方便嘅時候會覆你。唔該晒，拜拜。"
        Lang.CMN -> "好的，我都记下了，会马上转告他，他方便的时候会回复您。谢谢，再见。"
        Lang.EN -> "Thanks, I've noted everything and will pass it on right away. They'll get back to you. Bye."
    }
    /**
     * note goes into the first line only. For EN it follows "Please ", e.g. note "leave it at the
     * door" yields "Thank you! Please leave it at the door."
     */
    fun delivery(l: Lang, note: String) = when (l) {
        Lang.YUE -> listOf("唔該晒！麻煩你$note。", "請問係咩嘢件嚟㗎？", "好，唔該晒你，拜拜！")
        Lang.CMN -> listOf("谢谢！麻烦您$note。", "请问是什么东西呢？", "好的，谢谢您，再见！")
        Lang.EN -> listOf("Thank you! Please $note.", "May I ask what it is?", "Great, thanks a lot. Bye!")
    }
    /**
     * Three lines per language: ask how the caller knows the owner, ask them to hold, then say the
     * owner will call back if unavailable.
     */
    fun personal(l: Lang) = when (l) {
        Lang.YUE -> listOf("你好！請問你係佢邊位朋友呀？我而家即刻通知佢。", "好，佢好快會聽，你等等吖。", "如果佢一陣未聽到，佢會打返俾你。")
        Lang.CMN -> listOf("你好！请问您是他哪位朋友？我马上通知他。", "好的，他很快就来，您稍等。", "如果他一会儿没接，他会打回给您。")
        Lang.EN -> listOf("Hi! How do you know them? I'll let them know right now.",
            "They'll be with you shortly, please hold on.", "If they can't pick up, they'll call you back.")
    }
    fun decline(l: Lang) = when (l) {
        Lang.YUE -> "唔好意思，佢暫時冇需要，唔該晒，拜拜。"
        Lang.CMN -> "不好意思，他暂时不需要，谢谢，再见。"
        Lang.EN -> "Sorry, they're not interested at the moment. Thanks, bye."
    }

    /** Questions that draw out a detail from the caller, keyed by the kind of detail. */
    fun elicit(l: Lang): Map<String, String> = when (l) {
        // mapOf with several pairs keeps insertion order. Keys are the same Chinese labels in
        // every language except the phone key, which is 香港电话 for YUE and EN and 手机号 for CMN. A
        // lookup by either phone key returns null for the language that lacks it.
        Lang.YUE -> mapOf(
            "工号警号" to "你叫咩名呀？你嘅工號係幾多？我記低先。",
            "香港电话" to "你留個電話俾我吖，我遲啲打返俾你。",
            "银行账户" to "你要我過數去邊個戶口呀？你講慢啲，我抄低。",
            "网址" to "你講嗰個網站叫咩名呀？我打唔到出嚟。")
        Lang.CMN -> mapOf(
            "工号警号" to "您贵姓啊？您的工号是多少？我记一下。",
            "手机号" to "您留个电话给我吧，我等下打回给您。",
            "银行账户" to "要转到哪个账户啊？您慢点念，我抄下来。",
            "网址" to "您说的那个网站叫什么？我打不开啊。")
        Lang.EN -> mapOf(
            "工号警号" to "What's your name and staff number? I'll write it down.",
            "香港电话" to "Can you give me a number to call you back?",
            "银行账户" to "Which account should I send it to? Please read it slowly.",
            "网址" to "What's the website again? It won't open for me.")
    }

    /** Replies that keep the caller talking, per scenario. */
    fun scenario(s: Scenario, l: Lang): List<String> = when (l) {
        // The outer when picks the language and the inner one picks the scenario. The four
        // scenarios named first get three lines each in all three languages.
        Lang.YUE -> when (s) {
            Scenario.OFFICIAL -> listOf("吓？我冇做過壞事喎……你係邊個部門㗎？", "你可唔可以講多次個案件編號？", "咁我要點樣配合呀？")
            Scenario.PARCEL -> listOf("包裹？我最近冇寄嘢喎，寄去邊㗎？", "單號係幾多？", "要俾幾多錢先拎得返？")
            Scenario.BANK -> listOf("吓？我張卡做咩呀？係邊張卡？", "驗證碼？我部電話叉緊電，等陣先。", "你係邊間銀行㗎？")
            Scenario.INVESTMENT -> listOf("真係咁好賺？一個月賺幾多？", "要下載咩 app 㗎？", "你哋公司喺邊度？")
            // The sales and service scenarios, then a catch-all for the rest.
            else -> when (s) {
                Scenario.TELECOM -> listOf("你哋而家有咩優惠呀？", "我用緊邊個台都唔記得，等我睇吓先。", "月費幾多錢呀？有冇送手機？", "要簽幾耐約㗎？", "數據用晒會唔會加錢㗎？")
                Scenario.INSURANCE -> listOf("哦，係咩計劃嚟㗎？", "每個月要供幾多錢呀？", "要供幾多年㗎？", "如果中途唔想供會點呀？", "你可唔可以寄啲資料俾我睇吓先？")
                Scenario.PROPERTY -> listOf("喺邊區㗎？", "幾多呎呀？實用率幾多？", "首期要俾幾多？", "幾時可以睇樓呀？")
                Scenario.LOAN -> listOf("利息幾多厘呀？", "最多可以借幾多？", "要唔要入息證明㗎？", "幾耐批到呀？")
                Scenario.BEAUTY -> listOf("喺邊度㗎？", "體驗要唔要錢㗎？", "之後會唔會要買套票㗎？")
                Scenario.SURVEY -> listOf("要幾耐呀？", "問啲咩㗎？", "你哋係邊間機構嚟㗎？")
                else -> listOf("你哋係咩公司嚟㗎？", "要幾多錢呀？", "你詳細講多啲吖。")
            }
        }
        // CMN has no nested when, so TELECOM, INSURANCE, PROPERTY, LOAN, BEAUTY and SURVEY all
        // fall to its final else and get the three general questions.
        Lang.CMN -> when (s) {
            Scenario.OFFICIAL -> listOf("啊？警察同志，我没做过坏事啊……您是哪个分局的？", "我年纪大了耳朵不好，您慢点说，案件编号是多少？", "那我要怎么配合啊？要去哪里？")
            Scenario.PARCEL -> listOf("包裹？我最近没寄东西啊，是寄到哪里的？", "单号是多少？我查一下。", "那要交多少钱才能拿回来？")
            Scenario.BANK -> listOf("哎呀，我的卡怎么了？是哪张卡啊？", "验证码？我手机在充电，等一下我去拿。", "你们是哪家银行？我开了好几个户口，搞不清。")
            Scenario.INVESTMENT -> listOf("真的这么好赚吗？一个月能赚多少？", "我不太会用手机，要下载什么软件？", "你们公司在哪里？我想先去看看。")
            // CMN names REFUND, JOB and KIN directly, unlike YUE and EN, which reach those
            // constants through the catch-all branches.
            Scenario.REFUND -> listOf("退款？我买了好多东西，是哪一单啊？", "要我做什么才能退？", "你们是哪个平台的客服？")
            Scenario.JOB -> listOf("兼职？要做什么工作啊？", "一天能赚多少钱？", "要先交钱吗？")
            Scenario.KIN -> listOf("啊？谁出事了？你说清楚一点。", "在哪家医院？我现在过去。", "你是谁啊？怎么用这个号码打来？")
            else -> listOf("你们是什么公司啊？", "要多少钱？", "能不能再详细说说？")
        }
        Lang.EN -> when (s) {
            Scenario.OFFICIAL -> listOf("What? I haven't done anything wrong. Which department are you from?", "What's the case number?", "What do I need to do?")
            Scenario.PARCEL -> listOf("A parcel? I haven't sent anything. Where was it going?", "What's the tracking number?", "How much do I need to pay?")
            Scenario.BANK -> listOf("Oh no, which card is it?", "The code? My phone is charging, give me a minute.", "Which bank did you say you're from?")
            Scenario.INVESTMENT -> listOf("Really? How much can I make a month?", "Which app do I need?", "Where is your office?")
            // The sales and service scenarios, then a catch-all for the rest.
            else -> when (s) {
                // For EN, all six sales and service scenarios share one four-line list, so the
                // reply is the same whichever of them is passed.
                Scenario.TELECOM, Scenario.INSURANCE, Scenario.PROPERTY, Scenario.LOAN, Scenario.BEAUTY, Scenario.SURVEY -> listOf("Sounds interesting, tell me more.", "How much is it per month?", "How long is the contract?", "Can you send me the details first?")
                else -> listOf("Which company are you with?", "How much does it cost?", "Can you explain that again?")
            }
        }
    }

}
