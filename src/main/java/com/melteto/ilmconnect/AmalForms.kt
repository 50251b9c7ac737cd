/*
 * Renders the host's two amal screens from AppModel state: an editor for one day's list of lines,
 * and a report of participants' ticks for a chosen day. Both screens read model fields and pass
 * each tap to an AppModel method such as loadAmal, editAmalLine, saveAmal or loadAmalReport, so
 * loading, saving and moving between days all happen in the model. The report can narrow to one
 * participant by passing their id to loadAmalReport, and widen again by passing null. Both screens
 * go back to Form.Meetings.
 */
package com.melteto.ilmconnect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The host's daily amal list and the report of the participants' ticks.

@Composable
fun AmalForm(model: AppModel) {
    Page("Amal list") {
        Text("Participants tick these lines on this day.", color = muted, fontSize = 14.sp)
        // The arrows are disabled while amalBusy is true, so another day cannot be requested while
        // a load or save is running; a blank previous or next day hides that arrow.
        DayPicker(model.amalLabel, !model.amalBusy, model.amalPrevious, model.amalNext) { model.loadAmal(it) }
        // The first part of each pair is ignored here. The index is the line's position and is
        // what edit, move and remove act on; labels count from 1, so index 0 shows "Amal 1".
        model.amalLines.forEachIndexed { index, (_, text) ->
            WhiteCard {
                Field("Amal ${index + 1}", text, onChange = { model.editAmalLine(index, it) })
                Row {
                    // Passes an offset of -1 or +1; what happens at the first or last line is
                    // decided by moveAmalLine.
                    TextButton(onClick = { model.moveAmalLine(index, -1) }) { Text("Move up", color = pine) }
                    TextButton(onClick = { model.moveAmalLine(index, 1) }) { Text("Move down", color = pine) }
                    TextButton(onClick = { model.removeAmalLine(index) }) { Text("Remove", color = clay) }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Adding a line and editing fields stay enabled while busy; only copying and saving are
        // disabled.
        PineButton("Add line", onClick = { model.addAmalLine() }, filled = false)
        PineButton("Copy previous day", onClick = { model.usePreviousAmal() }, filled = false, enabled = !model.amalBusy)
        // Notice and error are checked separately, so both can show at once: the notice in pine,
        // the error in clay.
        model.amalNotice?.let { Text(it, color = pine, fontSize = 13.sp) }
        model.amalError?.let { Text(it, color = clay, fontSize = 13.sp) }
        if (model.amalBusy) Text("Please wait…", color = muted, fontSize = 13.sp)
        PineButton("Save", onClick = { model.saveAmal() }, enabled = !model.amalBusy)
        BackButton { model.form = Form.Meetings }
    }
}

@Composable
fun AmalReportForm(model: AppModel) {
    // Read once into a local so the null check below smart-casts; the model property itself would
    // not.
    val report = model.amalReport
    Page("Amal report") {
        model.amalReportError?.let { Text(it, color = clay, fontSize = 13.sp) }
        if (model.amalReportBusy) Text("Please wait…", color = muted, fontSize = 13.sp)
        if (report != null) {
            // The arrows are always enabled on this screen. A tap reloads with the current
            // amalReportUser, so a chosen person stays selected across days.
            DayPicker(report.dateLabel, true, report.previous, report.next) {
                model.loadAmalReport(it, model.amalReportUser)
            }
            val summary = report.summary
            WhiteCard {
                Text("${summary.percent}% done", fontSize = 22.sp, color = pine, fontWeight = FontWeight.SemiBold)
                Text("${summary.ticks} of ${summary.possible} ticks", color = muted)
                Text(
                    "${summary.participants} participants: ${summary.completed} completed, " +
                        "${summary.partial} partly, ${summary.missed} missed",
                    color = ink,
                )
                if (!report.started) Text("Nobody has ticked this day yet.", color = muted, fontSize = 13.sp)
            }
            // This is null when no person is chosen or their id is not in users; either way the
            // streak card is left out.
            val chosen = report.users.firstOrNull { it.id == report.userId }
            if (chosen != null) {
                WhiteCard {
                    Text(chosen.name, fontSize = 16.sp, color = ink, fontWeight = FontWeight.SemiBold)
                    // A missing streak shows as 0, and only exactly 1 takes "day": 0 gives "0
                    // days", 1 gives "1 day".
                    val streak = report.streak ?: 0
                    Text("Streak: $streak ${if (streak == 1) "day" else "days"}", color = pine)
                    if (report.streakFull) Text("Every line done on this day.", color = muted, fontSize = 13.sp)
                    // Reloads the same date with a null user, which returns the report to
                    // everyone.
                    TextButton(onClick = { model.loadAmalReport(report.date, null) }) { Text("Everyone", color = pine) }
                }
            }
            Text("Lines", fontSize = 18.sp, color = ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp))
            report.lines.forEach { line ->
                WhiteCard {
                    Text(line.label, color = muted, fontSize = 13.sp)
                    CountRow(line.text, "${line.done}/${line.possible} · ${line.percent}%")
                }
            }
            Text("People", fontSize = 18.sp, color = ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp))
            Text("Tap a person to see their streak.", color = muted, fontSize = 13.sp)
            report.rows.forEach { row ->
                WhiteCard(Modifier.clickable { model.loadAmalReport(report.date, row.id) }) {
                    CountRow(row.name, "${row.done}/${row.possible}")
                    Text(row.phone, color = muted, fontSize = 13.sp)
                }
            }
            Text("Last 7 days", fontSize = 18.sp, color = ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 14.dp))
            WhiteCard {
                report.trend.forEach { day ->
                    CountRow(day.label, "${day.ticks}/${day.possible} · ${day.percent}%")
                }
            }
        }
        BackButton { model.form = Form.Meetings }
    }
}
