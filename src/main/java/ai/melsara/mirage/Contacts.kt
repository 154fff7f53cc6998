/*
 * Looks up a phone number in the device contacts through the PhoneLookup filter URI, answering
 * either whether any row matches or what that row's display name is. Both lookups check
 * READ_CONTACTS first, and every failure becomes the negative result.
 */
package ai.melsara.mirage

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract

/**
 * 通讯录查询：号码是否存在于联系人中，以及对应的显示名。
 *
 * 未授权、号码为空或查询出错时一律按「不在通讯录」处理。
 */
object Contacts {

    fun granted(c: Context): Boolean =
        c.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    fun contains(c: Context, number: String): Boolean {
        if (!granted(c) || number.isBlank()) return false
        // Uri.encode keeps characters such as + or # from breaking the path segment.
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number),
        )
        return runCatching {
            // A null cursor and an empty cursor both mean no match, and use closes the cursor
            // either way.
            c.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                ?.use { it.moveToFirst() } ?: false
        }.getOrDefault(false)
    }

    fun name(c: Context, number: String): String? {
        if (!granted(c) || number.isBlank()) return null
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number),
        )
        return runCatching {
            // Only the first matching row is read, and a blank name becomes null, as does any
            // thrown exception.
            c.contentResolver.query(
                uri,
                arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cur -> if (cur.moveToFirst()) cur.getString(0) else null }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
