/*
 * Builds the listener shell's top bar as a single row: a menu button that opens the navigation
 * drawer, followed by the screen title. The caller passes in the drawer state and the coroutine
 * scope, because opening the drawer is a suspending call.
 */
package com.melteto.ilmconnect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ListenerShellTopBarContent(
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val title: String,
) : TopBarContent {
    @Composable
    override fun Render() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 4.dp, top = 4.dp, end = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // DrawerState.open is a suspend function, so it cannot run directly inside the click
            // lambda. It is launched in the supplied scope instead.
            IconButton(
                onClick = { scope.launch { drawerState.open() } },
                modifier = Modifier.semantics { contentDescription = "Open menu" },
            ) { Icon(Icons.Filled.Menu, "Open menu", tint = ink) }
            Text(title, color = ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
