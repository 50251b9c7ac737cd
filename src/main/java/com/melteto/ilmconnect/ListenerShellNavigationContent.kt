/*
 * Draws the listener shell's bottom navigation as five tabs. Each tab is marked selected when
 * model.form equals its Form value. Home, Seminars and Profile set model.form directly on click,
 * while Checklist and Progress call model methods instead.
 */
package com.melteto.ilmconnect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable

internal class ListenerShellNavigationContent(private val model: AppModel) : NavigationContent {
    @Composable
    override fun RowScope.Render() {
        Tab("Home", Icons.Filled.Home, model.form == Form.Home) { model.form = Form.Home }
        Tab("Seminars", Icons.Filled.DateRange, model.form == Form.Seminars) { model.form = Form.Seminars }
        // The selected state is still read from model.form, so this tab highlights only if
        // openChecklist leaves form at Form.Checklist. The Progress tab below works the same way.
        Tab("Checklist", Icons.Filled.CheckCircle, model.form == Form.Checklist) { model.openChecklist() }
        Tab("Progress", Icons.Filled.Info, model.form == Form.Progress) { model.openProgress() }
        Tab("Profile", Icons.Filled.Person, model.form == Form.Profile) { model.form = Form.Profile }
    }
}
