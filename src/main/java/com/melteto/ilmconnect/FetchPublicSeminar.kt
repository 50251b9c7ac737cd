/*
 * Passes the next string unchanged to the API and returns the resulting public seminar.
 */
package com.melteto.ilmconnect

suspend fun fetchPublicSeminar(model: AppModel, next: String): PublicSeminar {
    return model.controller.api.publicSeminar(next)
}
