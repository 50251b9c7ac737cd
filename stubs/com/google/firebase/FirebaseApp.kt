// Stand-in for Firebase (a sign-in service, not served here): one app per process, kept in memory.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private var instance: FirebaseApp? = null

        /** The first call sets the app up; later calls return it. */
        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            instance ?: FirebaseApp(options).also { instance = it }
    }
}
