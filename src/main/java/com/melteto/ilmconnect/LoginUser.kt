package com.melteto.ilmconnect

/**
 * Logs in with the model's email trimmed of surrounding whitespace and the password passed
 * untrimmed.
 */
suspend fun loginUser(model: AppModel): HostUser {
    return model.controller.api.login(
        model.email.trim(),
        model.password
    )
}
