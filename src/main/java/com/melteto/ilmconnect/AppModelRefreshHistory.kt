package com.melteto.ilmconnect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppModelRefreshHistory(
    private val current: AppAccount,
    private val model: AppModel,
) {
    suspend fun run() {
        val history = try {
            // The network call runs on the IO dispatcher. The writes below run in the caller's
            // context.
            withContext(Dispatchers.IO) {
                AppModelRefreshHistoryResult(model, current).run()
            }
        } catch (exc: Exception) {
            // A failed fetch returns before any write, so the stored account and history stay
            // unchanged.
            return
        }

        // Signed out or replaced while loading: the reply belongs to no current account.
        if (model.account?.userId != current.userId) return
        try {
            // Blank values from the server keep the stored account's values
            val name = history.name.ifBlank { current.name }
            val phone = history.phone.ifBlank { current.phone }
            val token = history.token.ifBlank { current.token }
            val account = current.copy(name = name, phone = phone, token = token)
            // The store is written first. If that write throws, the model fields keep their old
            // values.
            model.store.write(account)
            model.account = account
            model.history = history.seminars
        } catch (exc: Exception) {
        }
    }
}
