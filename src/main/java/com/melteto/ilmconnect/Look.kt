/*
 * Holds the shared colours and the small composables the screens are built from. Page gives a
 * scrolling titled screen, WhiteCard groups content, Field and PineButton handle input and
 * actions, and DayPicker and CountRow lay out dated reports. Screens nest these pieces, usually a
 * Page holding WhiteCards that hold Fields, buttons and CountRows, so spacing, shapes and colours
 * are set here rather than on each screen.
 */
package com.melteto.ilmconnect

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The app's colours: warm paper, pine green for actions, clay for warnings and errors.
val paper = Color(0xFFF7F3EA)
val pine = Color(0xFF1F5C45)
/**
 * Used for secondary text, hints and unselected tabs.
 */
val muted = Color(0xFF6B6F68)
val clay = Color(0xFFB4532A)
val ink = Color(0xFF1E2421)

/** A labelled single-line text field across the width. */
@Composable
fun Field(
    label: String,
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    // Single-line and full width, with 8dp below, so stacked fields are spaced without extra
    // Spacers.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = pine, focusedLabelColor = pine),
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
    )
}

/** The app's button: filled pine for the main action, outlined for a secondary one. */
@Composable
fun PineButton(label: String, onClick: () -> Unit, filled: Boolean = true, enabled: Boolean = true) {
    // Both styles share width, vertical padding and corner shape, so filled and outlined buttons
    // line up in a column.
    val modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    val shape = RoundedCornerShape(14.dp)
    if (filled) {
        Button(
            onClick = onClick, enabled = enabled, modifier = modifier, shape = shape,
            colors = ButtonDefaults.buttonColors(containerColor = pine, contentColor = Color.White),
        ) { Text(label) }
    } else {
        OutlinedButton(
            onClick = onClick, enabled = enabled, modifier = modifier, shape = shape,
            border = BorderStroke(1.dp, pine),
        ) { Text(label, color = pine) }
    }
}

/** A screen: scrolling column on paper, page padding and the pine title. */
@Composable
fun Page(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. The background comes before verticalScroll, so paper fills the
    // whole viewport. Padding comes after the scroll, so it scrolls with the content instead of
    // staying fixed.
    Column(
        Modifier
            .fillMaxSize()
            .background(paper)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp)
    ) {
        Text(title, fontSize = 28.sp, color = pine, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/** A white card across the width. */
@Composable
fun WhiteCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The first padding sits outside the background and leaves an uncoloured 10dp gap above each
    // card; the second sits inside it and is the card's own 14dp inset.
    Column(
        modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .background(Color.White, RoundedCornerShape(16.dp))
            .padding(14.dp),
        content = content,
    )
}

/** ◀ label ▶; an arrow without a day to go to is left out. */
@Composable
internal fun DayPicker(label: String, enabled: Boolean, previous: String, next: String, go: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank day hides the arrow. The Spacer, padded 24dp on every side, fills a 48dp square
        // so the label keeps roughly the same place.
        if (previous.isNotBlank()) {
            // When enabled is false the arrows stay visible but cannot be pressed.
            TextButton(onClick = { go(previous) }, enabled = enabled) { Text("◀", color = pine) }
        } else {
            Spacer(Modifier.padding(24.dp))
        }
        // Weight 1f lets the label take all the width the arrows or spacers leave.
        Text(label, color = ink, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        if (next.isNotBlank()) {
            TextButton(onClick = { go(next) }, enabled = enabled) { Text("▶", color = pine) }
        } else {
            Spacer(Modifier.padding(24.dp))
        }
    }
}

/** A label with its counts on the right. */
@Composable
internal fun CountRow(label: String, counts: String, modifier: Modifier = Modifier) {
    // The counts are measured first and the weighted label gets the rest, so a long label wraps
    // instead of pushing the counts off the right edge.
    Row(modifier.fillMaxWidth().padding(top = 6.dp)) {
        Text(label, color = ink, modifier = Modifier.weight(1f))
        Text(counts, color = muted)
    }
}
