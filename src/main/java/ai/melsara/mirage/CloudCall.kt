package ai.melsara.mirage

/**
 * 上报用的单通电话记录。
 *
 * [category] 缺省时取 [kind]；判不出时 [isRobot] 留 null，[speakerId] 留空。
 */
data class CloudCall(
    val id: String,
    val from: String,
    val start: Long,
    val end: Long?,
    val kind: String,
    val urgent: Boolean,
    val message: Map<String, String>,
    val intel: List<Pair<String, String>>,
    val transcript: List<Pair<String, String>>,
    val category: String = kind,
    val subtype: String = "",
    val identity: String = "",
    val summary: String = "",
    val risk: String = "",
    val isRobot: Boolean? = null,
    val robotReason: String = "",
    val speakerId: String = "",
    val speakerMatches: Int = 0,
)
