/*
 * Exception carrying a message plus an integer status that defaults to zero when omitted.
 */
package com.melteto.ilmconnect

class ApiException(
    message: String,
    val status: Int = 0,
) : Exception(message)
