package ai.melsara.mirage.calls

/**
 * In-memory marks of the numbers that ScreeningService hands on; the in-call side takes them.
 * A null number is the hidden caller.
 */
open class Marks {
    /**
     * Each number is held once: marking it twice and taking it once clears it.
     */
    private val numbers = HashSet<String>()

    /**
     * A null number is stored as the empty string, so a hidden caller can be marked and taken.
     * Both methods are synchronized, so a mark and a take never interleave.
     */
    @Synchronized fun mark(number: String?) { numbers += number.orEmpty() }

    /** Removes the mark and says whether it was there. */
    @Synchronized fun take(number: String?): Boolean = numbers.remove(number.orEmpty())
}

/** Calls that the device bot is to answer. */
object PendingBot : Marks()

/** Calls that the cloud should take. */
object Suggested : Marks()
