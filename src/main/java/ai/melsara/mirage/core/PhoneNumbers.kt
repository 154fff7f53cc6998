package ai.melsara.mirage.core

/**
 * Normalizes phone numbers into E.164 form and classifies local vs overseas.
 *
 * The user's home region determines (a) the default country code assumed for
 * national-format numbers and (b) which country codes count as "local".
 */
object PhoneNumbers {

    private val HOME_CODES = mapOf(
        Region.MAINLAND to "86",
        Region.HONG_KONG to "852",
        Region.MACAU to "853",
        Region.TAIWAN to "886",
    )

    /** Country calling codes treated as "local" for all Greater-China users. */
    val GREATER_CHINA: Set<String> = setOf("86", "852", "853", "886")

    /** Known two-digit country calling codes. */
    private val TWO_DIGIT_CODES: Set<String> = setOf(
        "20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45", "46", "47",
        "48", "49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63", "64", "65",
        "66", "81", "82", "84", "90", "91", "92", "93", "94", "95", "98",
    )

    /** The home country calling code for a region. */
    fun homeCode(region: Region, overseasCode: String = "1"): String =
        HOME_CODES[region] ?: overseasCode

    /**
     * Normalize a raw phone number string.
     *
     * @param raw The raw input (digits, spaces, dashes, "+", leading zeros...).
     * @param home The user's home region, used to resolve national-format numbers.
     * @param overseasCode Assumed country code when the home region is OVERSEAS.
     * @param prefix The input is the start of a number, so its trunk 0 goes however short it is.
     * @return The normalized [PhoneNumber], or null if the input holds no digits.
     */
    fun normalize(raw: String?, home: Region, overseasCode: String = "1", prefix: Boolean = false): PhoneNumber? {
        if (raw == null) return null
        val s = raw.trim()
        val digits = s.filter { it.isDigit() }
        if (digits.isEmpty()) return null

        val hasPlus = s.startsWith("+")
        // International prefix "00" is equivalent to "+".
        val (body, isIntl) = when {
            hasPlus -> digits to true
            // The length guard keeps short numbers that merely begin with 00 in national form;
            // "0012345" (7 digits) is read as international "+12345".
            digits.startsWith("00") && digits.length > 6 -> digits.drop(2) to true
            else -> digits to false
        }

        if (isIntl) {
            val cc = countryCodeOf(body)
            val e164 = "+$body"
            val national = if (cc != null) body.drop(cc.length) else body
            // hadPlus is true for "00"-prefixed input as well, since the 00 is treated as
            // equivalent to a plus.
            return PhoneNumber(e164, cc, national, hadPlus = true)
        }

        // National format: prepend the home country code.
        val cc = homeCode(home, overseasCode)
        // The Mainland occasionally writes "86"+13位 as one fused 13-digit local number; peel it.
        if (home == Region.MAINLAND && body.length == 13 && body.startsWith("861")) {
            // Example: "8613812345678" gives "+8613812345678" with national "13812345678"; the
            // home code is not prepended a second time.
            return PhoneNumber("+$body", "86", body.drop(2), hadPlus = false)
        }
        // Strip a single trunk 0 when present (not done for Hong Kong and Macau), from a prefix
        // of any length and from a full number of over 6 digits.
        val national = if (home != Region.HONG_KONG && home != Region.MACAU && (prefix || body.length > 6) && body.startsWith("0")) {
            body.drop(1)
        } else {
            body
        }
        return PhoneNumber("+$cc$national", cc, national, hadPlus = false)
    }

    /**
     * Longest-known-prefix country calling code detection (best effort).
     * 1/7 are single-shared ("NANP" / "KZ-RU"). Falls back to 3 digits, then null.
     */
    private fun countryCodeOf(digits: String): String? {
        // Greater China specials first.
        for (cc in listOf("852", "853", "886", "86")) if (digits.startsWith(cc)) return cc
        // Codes 1 and 7 are shared across several countries, so a single digit is taken without
        // consulting the known-code list.
        if (digits.startsWith("1") || digits.startsWith("7")) return digits.take(1)
        val two = digits.take(2)
        if (two in TWO_DIGIT_CODES) return two
        val three = digits.take(3)
        // Any unrecognized prefix of at least three digits is accepted as a three-digit code; only
        // bodies shorter than three digits give null.
        if (three.length == 3) return three
        return null
    }

    /** Format a normalized number for display: "+86 138 1234 5678". */
    fun display(n: PhoneNumber): String {
        // Splits s into groups of the given sizes; any remainder becomes a final group.
        fun groups(s: String, vararg sizes: Int): String {
            val parts = mutableListOf<String>()
            var i = 0
            for (g in sizes) {
                // Groups past the end of s are skipped, so a short string never yields empty
                // parts.
                if (i >= s.length) break
                parts += s.substring(i, minOf(s.length, i + g))
                i += g
            }
            if (i < s.length) parts += s.substring(i)
            return parts.joinToString(" ")
        }

        // Without a known country code, the raw E.164 string is shown ungrouped.
        val cc = n.countryCode ?: return n.e164
        val nat = n.national
        val grouped = when {
            (cc == "852" || cc == "853") && nat.length == 8 -> groups(nat, 4, 4)
            cc == "86" && nat.length == 11 && nat.startsWith("1") -> groups(nat, 3, 4, 4)
            cc == "86" && nat.length == 10 && (nat.startsWith("400") || nat.startsWith("800")) ->
                groups(nat, 3, 3, 4)
            cc == "886" && nat.length == 9 && nat.startsWith("9") -> groups(nat, 3, 3, 3)
            cc == "1" && nat.length == 10 -> groups(nat, 3, 3, 4)
            else -> nat
        }
        return "+$cc " + grouped
    }

    /** Is the caller "local" for the given user region? */
    fun isLocal(n: PhoneNumber, home: Region, overseasCode: String): Boolean {
        // OVERSEAS users count only their own code as local; Greater-China users count all four
        // Greater-China codes as local.
        if (home == Region.OVERSEAS) return n.countryCode == overseasCode
        return n.countryCode in GREATER_CHINA
    }
}
