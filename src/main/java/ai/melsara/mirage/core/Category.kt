package ai.melsara.mirage.core

/** 來電分類 */
enum class Category {
    HIDDEN,            // 非顯示號碼
    ALLOWLIST,         // 指定允許
    BLOCKLIST,         // 指定攔截
    CONTACT,           // 通訊錄聯絡人
    REPORTED,          // 社區回報
    SPOOFED_LOCAL,     // 港號但帶國際碼 +852（偽冒）
    INTERNATIONAL,     // 非本地國碼
    VIRTUAL_OPERATOR,  // 中國虛擬運營商（170/171/162/165/167）
    CORPORATE_HOTLINE, // 企業 400/800
    STRANGER,          // 陌生來電（opt-in）
    /**
     * Never produced by the per-number rules. It only replaces a non-allowed result when the same
     * number called again within the window.
     */
    REPEATED,          // 頻繁來電：短時間內再次來電 → 放行
    NORMAL,
}
