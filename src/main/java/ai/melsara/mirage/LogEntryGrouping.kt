package ai.melsara.mirage

import ai.melsara.mirage.core.Settings

import kotlin.collections.Grouping

/** Groups log entries by the activity's key for their number. */
class LogEntryGrouping(private val source: Iterable<LogEntry>, private val activity: MainActivity, private val settings: Settings) : Grouping<LogEntry, Any> {
    override fun sourceIterator(): Iterator<LogEntry> = source.iterator()
    /**
     * Entries whose numbers map to the same key share one group; keys depend on settings.
     */
    override fun keyOf(value: LogEntry): Any = activity.key(value.number, settings)
}
