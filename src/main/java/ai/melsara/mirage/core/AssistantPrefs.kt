package ai.melsara.mirage.core

/**
 * 使用者指定的助理資料。
 * [owner] 是機主怎樣被稱呼；[deliveryNote] 是告訴快遞要放喺邊度；
 * [wasteSales] 開關「浪費推銷電話時間」（唔需要時可以一句掛線）。
 */
data class AssistantPrefs(
    val owner: String = "機主",
    val deliveryNote: String = "放喺門口就得",
    val wasteSales: Boolean = true,
)
