/*
 * Shows the participant's checklist progress from model.progress for a week or a month. The range
 * buttons call showProgress, and the DayPicker arrows call moveProgress with the period to show.
 * Totals come first, then one card per practice and one per bucket, each as done over possible.
 */
package com.melteto.ilmconnect

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The participant's checklist totals for a week or a month. */
@Composable
fun ProgressTab(model: AppModel) {
    val progress = model.progress
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Row {
            TextButton(onClick = { model.showProgress("week") }) {
                // The selected range is drawn in pine by comparing progressRange with the exact
                // strings "week" and "month".
                Text("Week", color = if (model.progressRange == "week") pine else muted)
            }
            TextButton(onClick = { model.showProgress("month") }) {
                Text("Month", color = if (model.progressRange == "month") pine else muted)
            }
        }
        model.progressError?.let { Text(it, color = clay, fontSize = 13.sp) }
        // With no progress, only the range buttons, any error and this hint appear; return@Column
        // skips the rest.
        if (progress == null) {
            Text("Tick your checklist to see your progress here.", color = muted)
            return@Column
        }
        // next may be null; orEmpty turns it into a blank string, which DayPicker treats as having
        // no next period, so no forward arrow is drawn.
        DayPicker(progress.label, true, progress.previous, progress.next.orEmpty()) { model.moveProgress(it) }
        Text("${progress.done} of ${progress.possible} done", fontSize = 22.sp, color = pine, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        // Practices and buckets each draw one Tally, showing "done / possible" such as "3 / 7".
        progress.practices.forEach { Tally(it.name, it.done, it.possible) }
        Spacer(Modifier.height(12.dp))
        progress.buckets.forEach { Tally(it.label, it.done, it.possible) }
    }
}

@Composable
private fun Tally(label: String, done: Int, possible: Int) {
    WhiteCard { CountRow(label, "$done / $possible") }
}
