/*
 * Shows one phone-number field, filled from the intent's tel: data when there is any, and a Call
 * button that places the call through telecom and closes the screen. An empty field does nothing;
 * without CALL_PHONE the button only asks for that permission, and the user must press Call again.
 */
package ai.melsara.mirage.calls

import ai.melsara.mirage.R
import ai.melsara.mirage.Screen

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.telecom.TelecomManager
import android.text.InputType

/** Handles ACTION_DIAL, with or without a tel: number: the number to call, and Call. */
class DialActivity : Screen() {
    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        val field = edit(R.string.dial_hint, InputType.TYPE_CLASS_PHONE).apply { setText(intent.data?.schemeSpecificPart.orEmpty()) }
        button(R.string.btn_call) {
            val number = field.text.toString().trim()
            if (number.isEmpty()) return@button
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) return@button requestPermissions(arrayOf(Manifest.permission.CALL_PHONE), 3)
            getSystemService(TelecomManager::class.java).placeCall(Uri.fromParts("tel", number, null), Bundle())
            finish()
        }
    }
}
