/*
 * Immutable pair of a string key and its text, compared by both fields.
 */
package com.melteto.ilmconnect

data class AmalLine(val key: String, val text: String)
