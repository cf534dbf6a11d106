// Stand-in for the mobile carrier's one-click login SDK (it can't be had here). Like the real
// service it vouches for the SIM's own number: it reads the device's line number and hands back
// a token naming it, which the backend (or its stand-in) exchanges for a session. No number, no
// token.
package cn.evnevel.aitake.stubs.carrier

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager

object OneClickLoginSdk {

    /** The carrier's token for this device's SIM, or null when the device has no number. */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun requestToken(context: Context): String? {
        val telephony = context.getSystemService(TelephonyManager::class.java) ?: return null
        val number = try { telephony.line1Number } catch (_: SecurityException) { null }
        return number?.filter { it.isDigit() }?.takeLast(11)?.takeIf { it.length == 11 }?.let { "carrier:$it" }
    }
}
