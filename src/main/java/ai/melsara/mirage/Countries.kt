package ai.melsara.mirage

// 国家 → 区号的对照表，以及境外区号清单。

/** 国家代码 → 区号。 */
val ISO_TO_CODE = mapOf(
    "us" to "1", "ca" to "1",
    "gb" to "44", "au" to "61", "nz" to "64", "sg" to "65",
    "my" to "60", "th" to "66", "id" to "62", "ph" to "63",
    "jp" to "81", "kr" to "82", "de" to "49", "fr" to "33",
    "it" to "39", "es" to "34", "nl" to "31", "ae" to "971",
)

/** 境外区号。 */
val OVERSEAS_CODES = listOf(
    "1", "44", "61", "64", "65", "60", "66", "62", "63",
    "81", "82", "49", "33", "39", "34", "31", "971",
)
