package ai.melsara.mirage.core

import org.junit.Assert.assertEquals
import org.junit.Test

class MessageCheckerTest {
    private fun check(t: String) = MessageChecker.check(t)

    @Test fun riskBranches() {
        // A code warning with no link, chat move or money stays low, even with a bank story.
        assertEquals(Risk.LOW, check("您的验证码是 123456，切勿告诉他人。").risk)
        // A scam story plus pressure is high without any link.
        assertEquals(Risk.HIGH, check("海关通知：你的包裹被扣，需立即处理").risk)
        // A link and pressure with no story is high too; pressure alone is low, two pressures medium.
        assertEquals(Risk.HIGH, check("Your account is suspended, log in at https://example.com/login").risk)
        // A single URGENT signal stays LOW.
        check("Final notice").let { assertEquals(Risk.LOW to setOf(Signal.URGENT), it.risk to it.signals) }
        assertEquals(Risk.MEDIUM, check("Final notice: unpaid toll").risk)
        // A code request is medium on its own.
        check("Please send me the PIN").let { assertEquals(Risk.MEDIUM to setOf(Signal.CODE_REQUEST), it.risk to it.signals) }
    }

    @Test fun latinKeywordsMatchOnlyAsWords() {
        assertEquals(mapOf(Scenario.PERSONAL to 1), ScenarioDetector.score("Let's have hotpot tonight, it's me"))
        assertEquals(emptyMap<Scenario, Int>(), ScenarioDetector.score("Meet me at the footpath by the park"))
        // OTP followed directly by Han characters still counts as a whole word.
        assertEquals(mapOf(Scenario.BANK to 4), ScenarioDetector.score("您的OTP驗證碼"))
        // Keywords match regardless of case.
        assertEquals(mapOf(Scenario.INVESTMENT to 2), ScenarioDetector.score("Investment"))
        check("I'll send you the shopping list tonight.").let { assertEquals(Risk.LOW to emptySet<Signal>(), it.risk to it.signals) }
        // A code or a name must end a word too, save for a plural.
        check("Send me the pink one, I'm upstairs").let { assertEquals(Risk.LOW to emptySet<Signal>(), it.risk to it.signals) }
        // "payment" gives MONEY and nothing else.
        assertEquals(setOf(Signal.MONEY), check("Your payment is received").signals)
        // The plural "PINs" is still a code request, whereas "pink" above is not.
        assertEquals(setOf(Signal.CODE_REQUEST), check("Reply with both PINs").signals)
    }

    @Test fun oddLinksAndNumbers() {
        check("Track it at https://bit.ly/abc or sf-express.top/pay").let {
            // A shortener or odd link with no pressure or story is MEDIUM.
            assertEquals(setOf(Signal.LINK, Signal.ODD_LINK), it.signals)
            assertEquals(Risk.MEDIUM, it.risk)
        }
        // A plain link to an ordinary host adds LINK only.
        assertEquals(setOf(Signal.LINK), check("See www.gov.hk for details").signals)
        // A suffix entry counts only where it ends the link's host.
        for (t in listOf("Your March statement is ready: https://www.ccb.com/cn/statement", "Your parcel shipped, track it at https://www.shopee.com.hk/orders"))
            check(t).let { assertEquals(t, Risk.LOW to setOf(Signal.LINK), it.risk to it.signals) }
        // A bare host with no scheme, followed by a full-width comma, is still found.
        assertEquals(setOf(Signal.LINK, Signal.ODD_LINK), check("abc.top，請登記").signals)
        check("Call 138-1234-5678 or 9123 4567, account 6222 0210 0112 3456 789").let {
            // Dashes and spaces inside a number are dropped, and the long account number is not
            // taken as a phone number.
            assertEquals(listOf("13812345678", "91234567"), MessageChecker.numbers(it))
        }
    }
}
