/*
 * Renders a lazy-list section header whose title is the realtimeCharts string from StringResources
 * for the given language, with the auto-mirrored ShowChart icon, which flips in right-to-left
 * layouts.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.runtime.Composable

import com.example.ble_demo.ui.components.StringResources

class RealtimeChartsHeaderItem(private val language: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionHeader(
            title = StringResources.getString("realtimeCharts", language),
            icon = Icons.AutoMirrored.Filled.ShowChart
        )
    }
}
