/*
 * Exercises the bot's turn-taking and dialogue. TurnTaker is fed synthetic audio levels frame by
 * frame; Conversation is fed caller lines and checked for its replies, language, the message it
 * collects, kind and finished state.
 */
package ai.melsara.mirage.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.random.Random

class BotRulesTest {
    /** Feeds [ms] of frames at one level, 20 ms each, and returns the events other than NONE. */
    private fun TurnTaker.run(from: Long, ms: Long, rms: Double, bot: Boolean = false) =
        (from until from + ms step 20).map { feed(rms, 20, it, bot) }.filter { it != TurnTaker.Event.NONE }

    @Test fun turnTakerRepliesAfterSpeechPromptsAfterSilenceAndIgnoresTheBotsEcho() {
        val t = TurnTaker()
        // Loud frames while the bot speaks count as its echo: no events, and no caller speech is
        // counted.
        assertEquals(emptyList<Any>(), t.run(0, 1000, 5000.0, bot = true))
        assertEquals(0L, t.callerSpeechMs)
        t.botFinished(1000)
        assertEquals(emptyList<Any>(), t.run(1000, 200, 2000.0))   // too short to be a turn
        // Silence after only 200 ms of speech yields no reply, so that burst did not count as a
        // turn.
        assertEquals(emptyList<Any>(), t.run(1200, 1300, 0.0))
        assertEquals(emptyList<Any>(), t.run(2500, 800, 2000.0))
        // After 800 ms of speech, a REPLY comes within the next 1300 ms of silence.
        assertEquals(listOf(TurnTaker.Event.REPLY), t.run(3300, 1300, 0.0))
        t.botFinished(5000)
        // After the bot stops at 5000, 7100 ms of silence brings a PROMPT first.
        assertEquals(TurnTaker.Event.PROMPT, t.run(5000, 7100, 0.0).first())
    }

    @Test fun conversationTakesAMessageAndEnds() {
        // A fixed seed makes the chosen lines repeat from run to run.
        val c = Conversation(rnd = Random(1))
        c.greeting()
        // Nothing heard gives askAgain in YUE, the default language.
        assertEquals(Lines.askAgain(Lang.YUE), c.reply(null))
        c.reply("我想同佢傾下個項目合作，我係陳大文")
        assertTrue(c.urgent)
        assertEquals("陳大文", c.message["name"])
        // Loops until the conversation ends, taking the callback number from this line.
        while (!c.finished) c.reply("ABC公司，電話 91234567")
        assertEquals("91234567", c.message["callback"])
        assertEquals(Kind.WORK, c.kind)
        // An English name must be capitalised: "me" is no name.
        val en = Conversation(lang = Lang.EN)
        en.reply("Hi, this is me about the project meeting")
        assertNull(en.message["name"])
    }

    @Test fun conversationDeliveryAndSalesFollowThePrefsAndSwitchLanguage() {
        val d = Conversation(AssistantPrefs(deliveryNote = "leave it with the guard"))
        // An English line switches the language, and the reply wraps the delivery note in "Please
        // … .".
        assertEquals("Thank you! Please leave it with the guard.", d.reply("Hi, delivery from foodpanda, I'm downstairs"))
        assertEquals(Lang.EN, d.language)
        d.reply("ok"); d.reply("ok")
        assertTrue(d.finished)
        val s = Conversation(AssistantPrefs(wasteSales = false))
        // With wasteSales off, a sales pitch gets decline and ends the call at once.
        assertEquals(Lines.decline(Lang.CMN), s.reply("您好，我们这边有低息贷款，请问您需要吗"))
        assertTrue(s.finished)
        val scam = Conversation(rnd = Random(3))
        repeat(4) { scam.reply("我係公安，你涉嫌洗錢案件") }
        assertEquals(Kind.SCAM, scam.kind)
        // A scam caller is kept talking rather than finished.
        assertFalse(scam.finished)
    }
}
