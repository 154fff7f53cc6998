/*
 * Maps the core Category, Action and Region enums to Android string resource IDs for display. Each
 * function is a single when over one enum. category, action and region list every constant without
 * an else branch, so a new enum constant stops them compiling until it is given a string.
 * description and done fall back through else instead, so new constants slip through silently
 * there.
 */
package ai.melsara.mirage

import ai.melsara.mirage.core.Action
import ai.melsara.mirage.core.Category
import ai.melsara.mirage.core.Region

/** 把分类结论、处理动作和区域翻成字符串资源 ID。 */
object Labels {

    fun category(c: Category): Int = when (c) {
        Category.HIDDEN -> R.string.cat_hidden
        Category.ALLOWLIST -> R.string.cat_allowlist
        Category.BLOCKLIST -> R.string.cat_blocklist
        Category.CONTACT -> R.string.cat_contact
        Category.REPORTED -> R.string.cat_reported
        Category.SPOOFED_LOCAL -> R.string.cat_spoofed
        Category.INTERNATIONAL -> R.string.cat_international
        Category.VIRTUAL_OPERATOR -> R.string.cat_virtual
        Category.CORPORATE_HOTLINE -> R.string.cat_hotline
        Category.STRANGER -> R.string.cat_stranger
        Category.REPEATED -> R.string.cat_repeated
        Category.NORMAL -> R.string.cat_normal
    }

    /** 该分类的说明文字；没有说明的分类返回 0。 */
    fun description(c: Category, region: Region): Int = when (c) {
        // ALLOWLIST, CONTACT, REPEATED and NORMAL fall to the else branch and get 0, which callers
        // must treat as no text rather than a resource.
        Category.HIDDEN -> R.string.desc_hidden
        Category.BLOCKLIST -> R.string.desc_blocklist
        Category.REPORTED -> R.string.desc_reported
        Category.SPOOFED_LOCAL -> R.string.desc_spoofed
        // An international call gets different wording only when the region passed in is OVERSEAS,
        // and every other region uses the default text.
        Category.INTERNATIONAL ->
            if (region == Region.OVERSEAS) R.string.desc_international_overseas else R.string.desc_international
        Category.VIRTUAL_OPERATOR -> R.string.desc_virtual
        Category.CORPORATE_HOTLINE -> R.string.desc_hotline
        Category.STRANGER -> R.string.desc_stranger
        else -> 0
    }

    /**
     * Unlike done, every action here has its own label.
     */
    fun action(a: Action): Int = when (a) {
        Action.ALLOW -> R.string.act_allow
        Action.NOTIFY -> R.string.act_notify
        Action.SILENCE -> R.string.act_silence
        Action.REJECT -> R.string.act_reject
        Action.ANSWER -> R.string.act_answer
    }

    /** 动作完成后的短句；其余动作都用「通知」那一句。 */
    fun done(a: Action): Int = when (a) {
        // Only ALLOW and NOTIFY reach the else branch.
        Action.SILENCE -> R.string.done_silence
        Action.REJECT -> R.string.done_reject
        Action.ANSWER -> R.string.done_answer
        else -> R.string.done_notify
    }

    /** 区域名词。 */
    fun region(r: Region): Int = when (r) {
        Region.MAINLAND -> R.string.region_mainland
        Region.HONG_KONG -> R.string.region_hk
        Region.MACAU -> R.string.region_macau
        Region.TAIWAN -> R.string.region_tw
        Region.OVERSEAS -> R.string.region_overseas
    }
}
