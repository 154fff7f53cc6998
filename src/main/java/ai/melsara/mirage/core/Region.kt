package ai.melsara.mirage.core

/** Home region of the user; drives local-vs-overseas classification. */
enum class Region { MAINLAND, HONG_KONG, MACAU, TAIWAN, OVERSEAS }
