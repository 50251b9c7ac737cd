package com.melteto.ilmconnect

import android.app.Application
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Waits for a Play Services [Task] without blocking the thread that's calling.
 *
 * Throws the task's exception, or an [ApiException] when it has none.
 */
private suspend fun <T> Task<T>.await(): T {
    // If the coroutine is cancelled first, the later completion is dropped; the task itself keeps
    // running.
    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener { completed ->
            if (!cont.isActive) return@addOnCompleteListener
            val error = completed.exception
            // A task marked successful but carrying an exception still counts as a failure.
            if (completed.isSuccessful && error == null) {
                cont.resume(completed.result)
            } else {
                cont.resumeWithException(
                    error ?: ApiException("The code could not be sent.")
                )
            }
        }
    }
}

/** Firebase phone sign-in, set up from BuildConfig's FIREBASE_* values. */
object PhoneAuth {
    fun start(app: Application) {
        val options = FirebaseOptions.Builder()
            .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
            .setApiKey(BuildConfig.FIREBASE_API_KEY)
            .setApplicationId(BuildConfig.FIREBASE_APP_ID)
            .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
            .build()
        FirebaseApp.initializeApp(app, options)
    }

    fun signOut() {
        FirebaseAuth.getInstance().signOut()
    }
}
