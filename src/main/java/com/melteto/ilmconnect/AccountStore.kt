/*
 * Keeps one account's token, name, phone and userId in a private SharedPreferences file; read,
 * write and clear all work on the same file.
 */
package com.melteto.ilmconnect

import android.content.Context
import android.content.SharedPreferences

class AccountStore(context: Context) {
  private val prefs: SharedPreferences = context.getSharedPreferences("ilmconnect_account", Context.MODE_PRIVATE)

  fun read(): AppAccount? {
    val token = prefs.getString("token", null) ?: return null
    val name = prefs.getString("name", null) ?: return null
    val phone = prefs.getString("phone", null) ?: return null
    val userId = prefs.getString("userId", null) ?: return null
    // A missing key already returned null above; takeIf also returns null if any of the four
    // values is blank.
    return AppAccount(token = token, name = name, phone = phone, userId = userId).takeIf {
      token.isNotBlank() && name.isNotBlank() && phone.isNotBlank() && userId.isNotBlank()
    }
  }

  fun write(account: AppAccount) {
    // commit writes synchronously before returning, unlike clear's apply, which finishes writing
    // in the background.
    prefs.edit()
      .putString("token", account.token)
      .putString("name", account.name)
      .putString("phone", account.phone)
      .putString("userId", account.userId)
      .commit()
  }

  fun clear() {
    prefs.edit().clear().apply()
  }
}
