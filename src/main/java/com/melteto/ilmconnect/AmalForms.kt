package com.melteto.ilmconnect

import androidx.compose.runtime.Composable

@Composable
fun AmalForm(model: AppModel) {
}

@Composable
fun AmalReportForm(model: AppModel) {
}
