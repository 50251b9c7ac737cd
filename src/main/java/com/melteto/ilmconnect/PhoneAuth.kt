package com.melteto.ilmconnect

import com.google.android.gms.tasks.Task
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
