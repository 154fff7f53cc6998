/*
 * Matches phone numbers against a list of exact numbers and prefixes ending in "*". Both kinds are
 * compared by their e164 form after PhoneNumbers.normalize with home and overseasCode, and entries
 * that fail to normalise are skipped.
 */
package ai.melsara.mirage.core

class NumberList(entries: Collection<String>, private val home: Region, private val overseasCode: String = "1") {
    private val exact = HashSet<String>()
    private val prefixes = mutableListOf<String>()
    init {
        for (raw in entries) {
            val s = raw.trim()
            if (s.endsWith("*")) {
                val p = PhoneNumbers.normalize(s.dropLast(1), home, overseasCode, prefix = true) ?: continue
                prefixes += p.e164
            } else {
                PhoneNumbers.normalize(s, home, overseasCode)?.let { exact += it.e164 }
            }
        }
    }
    /**
     * Exact entries are a set lookup; prefixes are scanned one by one.
     */
    fun matches(n: PhoneNumber): Boolean = n.e164 in exact || prefixes.any { n.e164.startsWith(it) }
}
