package com.melteto.ilmconnect

import com.google.android.gms.tasks.OnSuccessListener

/** Hands a Play Services success result on to a Kotlin function. */
private class PhoneAuthOnSuccessListener(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    /**
     * The result arrives untyped and may be null; it is passed on unchanged.
     */
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
