package com.melteto.ilmconnect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** The shell's top bar. */
interface TopBarContent {
    @Composable
    fun Render()
}

/** The shell's bottom navigation, drawn in the bar's row. */
interface NavigationContent {
    @Composable
    fun RowScope.Render()
}

/** The shell's drawer body. */
interface DrawerContent {
    @Composable
    fun ColumnScope.Render()
}
