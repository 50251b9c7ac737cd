package com.melteto.ilmconnect

/** The outcome of a phone sign-in step. */
sealed interface PhoneResult {
    /**
     * A step ends either with a code sent or with a sign-in token.
     */
    data class CodeSent(val verificationId: String) : PhoneResult
    data class SignedIn(val idToken: String) : PhoneResult
}
