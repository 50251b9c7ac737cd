/*
 * Holds a dated checklist of items; toggled returns a new sheet rather than changing this one.
 */
package com.melteto.ilmconnect

data class PracticeSheet(
    val organization: String,
    val arabic: String,
    val transliteration: String,
    val date: String,
    val dateLabel: String,
    val previous: String,
    val next: String,
    val items: List<PracticeItem>
) {
    /**
     * Flips every row whose id matches, so duplicate ids all flip; an unknown id leaves every item
     * unchanged.
     */
    fun toggled(item: Int): PracticeSheet =
        copy(items = items.map { row -> if (row.id == item) row.copy(checked = !row.checked) else row })
}
