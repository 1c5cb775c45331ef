/*
 * Holds daily stat records, a validity state, a language and three callbacks, and renders them as
 * Daily7StatsCard when invoked as an item inside a LazyItemScope.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.StatsValidityUiState

class Daily7StatsItem(
    private val dailyRecords: List<DailyStatRecord>,
    private val statsValidityUiState: StatsValidityUiState,
    private val language: String,
    private val onRefreshDaily7: () -> Unit,
    private val onTriggerHourlySnapshot: () -> Unit,
    private val onTriggerArchive: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Only historyBlockedByUnsyncedTime is read from the validity state, and the three
        // callbacks reach the card unchanged, so the card decides when each one fires.
        Daily7StatsCard(
            records = dailyRecords,
            historyBlockedByUnsyncedTime = statsValidityUiState.historyBlockedByUnsyncedTime,
            language = language,
            onRefresh = onRefreshDaily7,
            onTriggerHourlySnapshot = onTriggerHourlySnapshot,
            onTriggerArchive = onTriggerArchive
        )
    }
}
