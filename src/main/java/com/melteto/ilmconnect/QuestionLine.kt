/*
 * Immutable value holder for one question entry, with every field a string except the mine flag.
 */
package com.melteto.ilmconnect

data class QuestionLine(val id: String, val name: String, val question: String, val status: String, val at: String, val mine: Boolean)
