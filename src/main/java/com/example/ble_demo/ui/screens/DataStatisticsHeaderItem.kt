/*
 * Renders a lazy-list section header whose title is the dataStatistics string looked up in
 * StringResources for the given language, shown with the bar-chart icon.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.runtime.Composable

import com.example.ble_demo.ui.components.StringResources

class DataStatisticsHeaderItem(private val language: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionHeader(
            title = StringResources.getString("dataStatistics", language),
            icon = Icons.Default.BarChart
        )
    }
}
