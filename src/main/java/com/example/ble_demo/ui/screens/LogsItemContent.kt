/*
 * Wraps LogsSection so it can be used as a lazy list item. The constructor stores the log list,
 * statistics, language and the clear and refresh callbacks, and invoke passes them on unchanged.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.ble_demo.model.LogEvent
import com.example.ble_demo.model.StatisticsData

/**
 * Content composable for the Logs item
 */
class LogsItemContent(
    private val logEvents: List<LogEvent>,
    private val statistics: StatisticsData,
    private val language: String,
    private val onClearLogs: () -> Unit,
    private val onRefreshLogs: () -> Unit
) {
    /**
     * As a LazyItemScope extension, this can only be called inside a lazy list item block. The
     * scope itself is never used.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        LogsSection(
            logEvents = logEvents,
            statistics = statistics,
            language = language,
            onClearLogs = onClearLogs,
            onRefreshLogs = onRefreshLogs
        )
    }
}
