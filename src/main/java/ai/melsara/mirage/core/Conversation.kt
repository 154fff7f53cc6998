/*
 * Drives the assistant's side of a screened call. Each non-empty caller line updates the language,
 * the cumulative scenario scores, the extracted intel and the message fields; then the Kind of the
 * top-scoring scenario picks a reply strategy. Every reply passes through say, which records it in
 * used, last and transcript, and end also sets finished. All of this state builds up across reply
 * calls.
 */
package ai.melsara.mirage.core

import kotlin.random.Random

/**
 * Mirage 嘅對話器：按對方講嘅嘢估情境，揀回覆語句；
 * [finished] 表示對話已完結。
 */
class Conversation(
    private val prefs: AssistantPrefs = AssistantPrefs(),
    private var lang: Lang = Lang.YUE,
    private val rnd: Random = Random.Default,
) {
    /** 對方講過幾多句有內容嘅嘢。 */
    private var callerTurns = 0
    /**
     * Scores add up across turns; scenario is the highest total, or UNKNOWN while the map is
     * empty.
     */
    private val scores = HashMap<Scenario, Int>()
    /**
     * Every line ever said; scamReply and salesReply skip lines found here.
     */
    private val used = HashSet<String>()

    /**
     * Index into the personal lines; it is clamped, so once past the end the last line repeats.
     */
    private var personalStep = 0

    /** 認唔清嗰次會換種問法再問一次。 */
    private var unclearTurns = 0

    /** 送貨對白去到邊一句。 */
    private var deliveryStep = 0
    /**
     * Message key whose question was asked last; the caller's next answer is stored under it.
     */
    private var pendingSlot: String? = null
    /**
     * Most recent line, which prompt and the generic fallback exclude to avoid saying it twice in
     * a row.
     */
    private var last: String? = null

    var finished = false
        private set
    /**
     * Set for work, delivery and personal calls; unknownReply clears it before taking a message.
     */
    var urgent = false
        private set

    /**
     * Intel items are kept unique by value.
     */
    val intel = ArrayList<Intel>()
    val transcript = ArrayList<Pair<String, String>>()
    /** 留言內容（name、purpose、callback 等欄位） */
    val message = LinkedHashMap<String, String>()

    val language: Lang get() = lang
    val scenario: Scenario
        get() = scores.maxByOrNull { it.value }?.key ?: Scenario.UNKNOWN
    val kind: Kind get() = scenario.kind


    /** Mirage 自己講嘅第一句。 */
    fun greeting(): String = say(Lines.greeting(lang, prefs.owner))

    /** 提示對方講嘢，唔重複上一句。 */
    fun prompt(): String =
        say(Lines.prompt(lang).filter { it != last }.random(rnd))

    /**
     * 對方講咗一句，回返一句。
     */
    fun reply(callerText: String?): String {
        val text = callerText?.trim().orEmpty()
        if (text.isNotEmpty()) {
            // 空白輸入唔當作對方講過話。
            callerTurns++
            transcript += "caller" to text
            if (LanguageDetector.enough(text)) LanguageDetector.detect(text)?.let { lang = it }
            // Because totals build up, the Kind can change mid-call, e.g. SALES at 2 then SCAM at
            // 3 switches strategy to SCAM.
            for ((s, n) in ScenarioDetector.score(text)) scores[s] = (scores[s] ?: 0) + n
            IntelExtractor.extract(text).forEach { e -> if (intel.none { it.value == e.value }) intel += e }
            NameExtractor.extract(text)?.let { message.putIfAbsent("name", it) }
            // Here only the first non-empty caller line, and only if it has at least six
            // characters, becomes the purpose.
            if (callerTurns == 1 && message["purpose"] == null && text.length >= 6) {
                message["purpose"] = text
            }
        }

        return when (kind) {
            Kind.SCAM -> scamReply()
            // With wasteSales off, a sales call ends at once with the decline line.
            Kind.SALES -> if (prefs.wasteSales) salesReply() else end(Lines.decline(lang))
            Kind.WORK -> { urgent = true; takeMessage(text) }
            Kind.DELIVERY -> { urgent = true; deliveryReply() }
            Kind.PERSONAL -> { urgent = true; personalReply() }
            Kind.UNKNOWN -> unknownReply(text)
        }
    }

    private fun scamReply(): String {
        val have = intel.map { it.type }.toSet()
        // Takes the first elicit question not yet asked whose intel type is still missing; the two
        // phone types stand in for each other, so once either is captured neither is asked for.
        val ask = Lines.elicit(lang).entries.firstOrNull { (type, q) ->
            q !in used && type !in have &&
                !(type == "香港电话" && "手机号" in have) &&
                !(type == "手机号" && "香港电话" in have)
        }
        // Asks with 60% chance; otherwise, or when no question is left, it falls back to scenario
        // filler.
        return if (ask != null && rnd.nextDouble() < 0.6) say(ask.value) else salesReply()
    }

    private fun salesReply(): String {
        // Once every scenario line is used, generic lines are drawn, excluding only the last one
        // said.
        val pool = Lines.scenario(scenario, lang).filter { it !in used }.ifEmpty {
            Lines.generic(lang).filter { it != last }
        }
        return say(pool.random(rnd))
    }

    /** 逐欄收集留言：記低上一條問題嘅答案，再問下一條未有嘅；集齊就收線。 */
    private fun takeMessage(text: String): String {
        // Blank input leaves the slot unfilled, and putIfAbsent keeps an earlier value such as a
        // name found on a previous turn.
        pendingSlot?.let { slot ->
            if (text.isNotEmpty()) {
                val v = if (slot == "name") NameExtractor.extract(text) ?: text else text
                message.putIfAbsent(slot, v)
            }
        }
        // 對方留咗現成嘅聯絡電話，唔使再問。
        intel.firstOrNull { it.type == "香港电话" || it.type == "手机号" }
            ?.let { message.putIfAbsent("callback", it.value) }

        // Asks for slots in Lines.message order; once all are filled the call ends.
        val next = Lines.message(lang).entries.firstOrNull { it.key !in message }
        if (next == null) { pendingSlot = null; return end(Lines.messageDone(lang)) }
        pendingSlot = next.key
        return say(next.value)
    }

    private fun deliveryReply(): String {
        val steps = Lines.delivery(lang, prefs.deliveryNote)
        // Saying the last delivery line also ends the call.
        val index = deliveryStep.coerceAtMost(steps.lastIndex)
        val line = steps[index]
        deliveryStep++
        return if (index == steps.lastIndex) end(line) else say(line)
    }

    private fun personalReply(): String {
        val steps = Lines.personal(lang)
        val line = steps[personalStep.coerceAtMost(steps.lastIndex)]
        personalStep++
        return say(line)
    }

    /**
     * 認唔清楚：第一次換種問法再問；之後轉入「留話俾機主」流程。
     */
    private fun unknownReply(text: String): String {
        unclearTurns++
        if (unclearTurns == 1) {
            val out = say(Lines.askAgain(lang))
            // Silence on the first unclear turn resets the counter, so the single retry is not
            // used up.
            if (text.isEmpty()) unclearTurns = 0   // 仲未開聲，重新計
            return out
        }
        urgent = false
        return takeMessage(text)
    }

    private fun end(line: String): String { finished = true; return say(line) }

    private fun say(line: String): String {
        used += line; last = line
        transcript += "mirage" to line
        return line
    }
}
