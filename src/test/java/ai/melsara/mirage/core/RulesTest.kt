/*
 * Tests the rules on numbers. Classifier picks a category in a fixed order; a recent repeat may
 * replace only some categories; PhoneNumbers normalizes raw input against a region; NumberList
 * matches whole or prefix entries.
 */
package ai.melsara.mirage.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Contact and recent lookups are lambdas returning fixed flags, over default Settings unless
     * given.
     */
    private fun cat(raw: String?, s: Settings = Settings(), contact: Boolean = false, recent: Boolean = false) =
        Classifier.classify(raw, s, { contact }, { recent }).category

    @Test fun classifierTakesTheFirstCategoryThatFits() {
        val both = Settings(allowlist = setOf("13800138000"), blocklist = setOf("13800138000"))
        // A number in both lists counts as allowed, since the allowlist is checked first.
        assertEquals(Category.ALLOWLIST, cat("13800138000", both))
        // The blocklist outranks being a contact.
        assertEquals(Category.BLOCKLIST, cat("13800138000", both.copy(allowlist = emptySet()), contact = true))
        assertEquals(Category.CONTACT, cat("+85291234567", Settings(region = Region.HONG_KONG), contact = true))
        // The same +852 number that is CONTACT when known becomes SPOOFED_LOCAL when it is not in
        // contacts.
        assertEquals(Category.SPOOFED_LOCAL, cat("+85291234567", Settings(region = Region.HONG_KONG)))
        assertEquals(Category.NORMAL, cat("91234567", Settings(region = Region.HONG_KONG)))
        assertEquals(Category.INTERNATIONAL, cat("+14155550100"))
        // +1 is INTERNATIONAL under the default region but NORMAL under OVERSEAS.
        assertEquals(Category.NORMAL, cat("+14155550100", Settings(region = Region.OVERSEAS)))
        assertEquals(Category.VIRTUAL_OPERATOR, cat("17012345678"))
        // One digit short of 17012345678, so not VIRTUAL_OPERATOR.
        assertEquals(Category.NORMAL, cat("1701234567"))
        assertEquals(Category.CORPORATE_HOTLINE, cat("4001234567"))
        assertEquals(Category.STRANGER, cat("13912345678", Settings(silenceStrangers = true)))
        // An empty number is HIDDEN, like a null one.
        assertEquals(Category.HIDDEN, cat(""))
    }

    @Test fun aRepeatCallOverridesOnlyWhatMayRing() {
        assertEquals(Category.REPEATED, cat("+14155550100", recent = true))
        // With allowRepeated off, the category stays as classified.
        assertEquals(Category.INTERNATIONAL, cat("+14155550100", Settings(allowRepeated = false), recent = true))
        assertEquals(Category.BLOCKLIST, cat("+14155550100", Settings(blocklist = setOf("+14155550100")), recent = true))
        // Blocklisted and hidden calls stay as they are even when recent.
        assertEquals(Category.HIDDEN, cat(null, recent = true))
        // actionFor gives NORMAL ALLOW even when the map says REJECT.
        assertEquals(Action.ALLOW, Settings(actions = mapOf(Category.NORMAL to Action.REJECT)).actionFor(Category.NORMAL))
    }

    @Test fun normalizeEdgeCases() {
        // Region defaults to MAINLAND.
        fun n(raw: String?, r: Region = Region.MAINLAND) = PhoneNumbers.normalize(raw, r)
        assertNull(n(null)); assertNull(n("abc"))
        // The fourth field is true for a 0086 prefix and false for a bare 86.
        assertEquals(PhoneNumber("+8613812345678", "86", "13812345678", true), n("0086 138-1234-5678"))
        assertEquals(PhoneNumber("+8613812345678", "86", "13812345678", false), n("8613812345678"))
        // The trunk 0 of "020" is dropped.
        assertEquals("+862012345678", n("020 1234 5678")?.e164)
        // In Hong Kong the leading 0 stays.
        assertEquals("+85201234567", n("01234567", Region.HONG_KONG)?.e164)
        // Too short for an international number, so it is read as national.
        assertEquals("+8600123", n("00123")?.e164)
        // A three-digit code is taken even when unknown.
        assertEquals("999", n("+9991234")?.countryCode)
        // Grouped 3-4-4 after the country code.
        assertEquals("+86 138 1234 5678", PhoneNumbers.display(n("13812345678")!!))
    }

    @Test fun numberListPrefixEntries() {
        // Entries are trimmed of spaces, and a trailing * marks a prefix. A lone "*" does not
        // match everything, as the +1416 case shows.
        val list = NumberList(listOf("+1415*", " 400 123 4567 ", "junk", "*", "010*"), Region.MAINLAND)
        // A short national prefix loses its trunk 0 as full numbers do.
        assertTrue(list.matches(PhoneNumbers.normalize("010 1234 5678", Region.MAINLAND)!!))
        assertTrue(list.matches(PhoneNumbers.normalize("+14155550100", Region.MAINLAND)!!))
        assertTrue(list.matches(PhoneNumbers.normalize("4001234567", Region.MAINLAND)!!))
        assertFalse(list.matches(PhoneNumbers.normalize("+14165550100", Region.MAINLAND)!!))
    }
}
