/*
 * Renders VoltHistoryChart as a full-width lazy-list item from volt history points, a language and
 * two callbacks.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.ui.components.VoltHistoryChart

class VoltHistoryChartItem(
    private val voltHistoryPoints: List<VoltHistoryPoint>,
    private val language: String,
    private val onRefreshVolt48H: () -> Unit,
    private val onClearVolt48H: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The chart's onExport is bound to onRefreshVolt48H and its onClear to onClearVolt48H, so
        // the caller's refresh callback runs when the chart fires its export event.
        VoltHistoryChart(
            points = voltHistoryPoints,
            language = language,
            onExport = onRefreshVolt48H,
            onClear = onClearVolt48H,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
