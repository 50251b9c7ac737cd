/*
 * Builds a default daily practice sheet and draws any sheet as a Compose checklist form.
 * blankPracticeSheet fills a PracticeSheet for the current date, with yesterday as the previous
 * day and no next day. ChecklistForm renders the header, a date strip with arrows and one
 * PracticeCard per item, cycling three colour tones by position. The form keeps no state of its
 * own: ticking a box only calls onToggle with the item's id, and the arrows only call the caller's
 * callbacks, so the caller must pass in an updated sheet before anything changes. The enabled flag
 * gates both navigation and ticking.
 */
package com.melteto.ilmconnect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val SheetPaper = Color(0xFFFFF8EE)

/**
 * Dark green shared by the header titles, the arrow glyphs and the pill behind the white date
 * label.
 */
val DateGreen = Color(0xFF0E4D32)

/**
 * Ink and wash pairs given to cards by list position modulo three, so indexes 0 and 3 get the
 * first pair and 1 and 4 the second. Ink colours the number badge, border and tick, and wash fills
 * the card.
 */
private val tones = listOf(
    PracticeTone(Color(0xFF1B6B3A), Color(0xFFF3F8F1)),
    PracticeTone(Color(0xFF8E3A62), Color(0xFFFDF4F7)),
    PracticeTone(Color(0xFF5C3D8F), Color(0xFFF7F4FC)),
)

/**
 * Today's sheet (India time) with the three default practices, all unchecked.
 */
fun blankPracticeSheet(): PracticeSheet {
    // The date is taken in a fixed zone, not the device zone, so near midnight it can differ from
    // the phone's local date. This one value feeds the ISO date, the label and the previous day.
    val today = LocalDate.now(ZoneId.of("Asia/Kolkata"))
    // date and previous use LocalDate.toString in ISO yyyy-MM-dd form, while dateLabel is a UK
    // English weekday, day without a leading zero, month name and year. Ids 1 to 3 match the badge
    // numbers and are what onToggle receives.
    return PracticeSheet(
        organization = "Ta'limul Qur'an lil banaat",
        arabic = "\u0641\u064e\u0641\u0650\u0631\u064f\u0651\u0648\u0627 \u0625\u0650\u0644\u064e\u0649 \u0627\u0644\u0644\u064e\u0651\u0647\u0650",
        transliteration = "Fafirru ilalloh",
        date = today.toString(),
        dateLabel = today.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.UK)),
        previous = today.minusDays(1).toString(),
        next = "", // no later day, so the forward button stays disabled
        items = listOf(
            PracticeItem(1, "Har namaz ke baad koi bhi 3 nemat ko tasavtvur karke Allah ka shukar ada karna hai.", false),
            PracticeItem(2, "Subah shaam 300x istighfaar karna hai. Aur raat ko muhasiba kare agar koi gunah hua hai phir dobara istighfaar kare.", false),
            PracticeItem(3, "Miswak ka istemal karna hai wudhu mein, namaz se pehle, sote waqt aur sokar uthkar.", false),
        ),
    )
}

/** Header with the sheet's titles and date navigation, followed by one card per practice. */
@Composable
fun ChecklistForm(
    sheet: PracticeSheet,
    enabled: Boolean,
    onToggle: (Int) -> Unit,
    onEarlier: () -> Unit = {},
    onLater: () -> Unit = {},
    modifier: Modifier = Modifier,
    // true lets the form scroll on its own
    scroll: Boolean = false,
) {
    // Scrolling is applied before the bottom padding, so the padding scrolls with the content.
    // When scroll is false, a caller placing the form in a long screen has to scroll it itself.
    Column(
        modifier = modifier
            .then(if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier)
            .padding(bottom = 12.dp),
    ) {
        Text(
            sheet.organization, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            color = DateGreen, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            sheet.arabic, fontSize = 32.sp, color = DateGreen, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        )
        Text(
            sheet.transliteration, fontSize = 18.sp, color = Color(0xFF1B6B3A),
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
        )
        // ◀ [ date ] ▶ — each arrow needs enabled and a neighbouring day
        Row(
            Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank previous string disables this arrow. The default onEarlier does nothing.
            TextButton(onClick = onEarlier, enabled = enabled && sheet.previous.isNotBlank()) {
                Text("◀", fontSize = 22.sp, color = DateGreen)
            }
            // weight(1f) gives the date pill all the width left between the two arrow buttons.
            // Clip comes before background so the fill gets the rounded corners.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(DateGreen)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                Text(
                    sheet.dateLabel, color = Color.White, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // blankPracticeSheet always leaves next empty, so on its sheet this arrow stays
            // disabled.
            TextButton(onClick = onLater, enabled = enabled && sheet.next.isNotBlank()) {
                Text("▶", fontSize = 22.sp, color = DateGreen)
            }
        }
        // Each tone is chosen by list index, not id, so reordering items changes their colours.
        sheet.items.forEachIndexed { index, item ->
            PracticeCard(item, tones[index % tones.size], enabled, onToggle)
        }
    }
}

/**
 * Taps report item.id rather than the list index, so ids must be unique for the caller to toggle
 * the right item.
 */
@Composable
private fun PracticeCard(item: PracticeItem, tone: PracticeTone, enabled: Boolean, onToggle: (Int) -> Unit) {
    // The 14 dp top padding comes before clip, so the gap sits outside the rounded card. The final
    // 12 dp padding sits inside the border.
    Column(
        Modifier
            .fillMaxWidth().padding(top = 14.dp)
            .clip(RoundedCornerShape(18.dp)).background(tone.wash)
            .border(1.dp, tone.ink.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
            .padding(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(36.dp).clip(CircleShape).background(tone.ink),
                contentAlignment = Alignment.Center,
            ) {
                Text("${item.id}.", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // weight(1f) lets the text fill the space between the fixed 36 dp badge and the 40 dp
            // box, wrapping onto more lines instead of pushing the box off.
            Text(
                item.text, color = ink,
                fontSize = 15.sp, lineHeight = 20.sp,
                modifier = Modifier.padding(start = 10.dp).weight(1f),
            )
            // The box is the tap target; its description tells whether the practice is done.
            Box(
                Modifier
                    .padding(start = 8.dp).size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (item.checked) tone.ink.copy(alpha = 0.16f) else Color.White)
                    .border(2.dp, tone.ink, RoundedCornerShape(12.dp))
                    .clickable(enabled = enabled, role = Role.Checkbox, onClick = { onToggle(item.id) })
                    .semantics(mergeDescendants = false) {
                        // A screen reader hears the full practice text followed by ", done" or ",
                        // not done", so the state is announced without needing the tick glyph.
                        contentDescription =
                            item.text + ", " + if (item.checked) "done" else "not done"
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Only checked boxes draw a tick, on top of the fill tinted with the ink at 16
                // percent alpha. Unchecked boxes stay plain white.
                if (item.checked) {
                    Text("✓", color = tone.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
