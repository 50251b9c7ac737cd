/*
 * Reads the phone number of the SIM in slot 0 through SubscriptionManager, returning null wherever
 * the permission, service, subscription or number is missing.
 */
package com.melteto.ilmconnect

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import androidx.core.content.ContextCompat

/** Reads the number of the phone's first SIM. */
object SimPhone {
    /** SIM 1's number, or null without READ_PHONE_NUMBERS or when the SIM reports none. */
    fun readSim1(context: Context): String? {
        val granted = ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_NUMBERS")
        // Without the grant, no SubscriptionManager query is made at all.
        if (granted != PackageManager.PERMISSION_GRANTED) return null
        val manager = context.getSystemService(SubscriptionManager::class.java) ?: return null
        return try {
            // Only slot index 0 counts; a null list or a list with no slot-0 entry gives null.
            val sim = manager.activeSubscriptionInfoList?.firstOrNull { it.simSlotIndex == 0 } ?: return null
            // From API 33 the number comes from getPhoneNumber; earlier versions read the
            // deprecated field.
            val number = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                manager.getPhoneNumber(sim.subscriptionId)
            } else {
                @Suppress("DEPRECATION") sim.number
            }
            // Surrounding blanks are trimmed, and an empty result becomes null.
            number?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: SecurityException) {
            null
        }
    }
}
