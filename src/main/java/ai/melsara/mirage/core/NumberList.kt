package ai.melsara.mirage.core

/**
 * An entry ending in "*" becomes a prefix rule. Entries that fail normalization are skipped
 * without error.
 */
class NumberList(entries: Collection<String>, private val home: Region, private val overseasCode: String = "1") {
    private val exact = HashSet<String>()
    private val prefixes = mutableListOf<String>()
    init {
        for (raw in entries) {
            val s = raw.trim()
            if (s.endsWith("*")) {
                val p = PhoneNumbers.normalize(s.dropLast(1), home, overseasCode) ?: continue
                // normalize keeps the trunk 0 of short input, which full numbers lose: drop it here too.
                val trunk = !p.hadPlus && home != Region.HONG_KONG && home != Region.MACAU && p.national.startsWith("0")
                prefixes += if (trunk) "+${p.countryCode}${p.national.drop(1)}" else p.e164
            } else {
                PhoneNumbers.normalize(s, home, overseasCode)?.let { exact += it.e164 }
            }
        }
    }
    /**
     * Exact entries are a hash lookup, while prefixes are scanned in order against the E.164 form.
     */
    fun matches(n: PhoneNumber): Boolean = n.e164 in exact || prefixes.any { n.e164.startsWith(it) }
}
