package com.melteto.ilmconnect

/** One item on a checklist. */
data class PracticeItem(val id: Int, val text: String, val checked: Boolean)
