// Stand-in for Firebase (a sign-in service, not served here): the options PhoneAuth builds.
package com.google.firebase

class FirebaseOptions private constructor(
    val projectId: String?,
    val apiKey: String,
    val applicationId: String,
    val gcmSenderId: String?,
) {
    class Builder {
        private var projectId: String? = null
        private var apiKey = ""
        private var applicationId = ""
        private var gcmSenderId: String? = null

        fun setProjectId(value: String) = apply { projectId = value }
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setGcmSenderId(value: String) = apply { gcmSenderId = value }
        /**
         * Builds even with a blank application ID, where Firebase's own build throws.
         */
        fun build() = FirebaseOptions(projectId, apiKey, applicationId, gcmSenderId)
    }
}
