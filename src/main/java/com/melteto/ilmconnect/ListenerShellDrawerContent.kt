/*
 * Supplies the listener shell's drawer body by rendering AccountDrawer with the shared app model
 * and the close callback.
 */
package com.melteto.ilmconnect

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private class ListenerShellDrawerContent(
    private val model: AppModel,
    private val closeDrawer: () -> Unit,
) : DrawerContent {
    @Composable
    override fun ColumnScope.Render() = AccountDrawer(model, closeDrawer)
}
