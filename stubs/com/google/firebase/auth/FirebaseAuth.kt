// Stand-in for Firebase Auth (a sign-in service, not served here): no one is ever signed in.
package com.google.firebase.auth

class FirebaseAuth private constructor() {
    /** Signs the current phone user out; with no sign-in here, there is nothing to drop. */
    fun signOut() = Unit

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
