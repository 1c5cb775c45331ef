/*
 * Renders Monthly12StatsCard as a lazy-list item from monthly stat records, a validity state, a
 * language and a refresh callback.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.StatsValidityUiState

class Monthly12StatsItem(
    private val monthlyRecords: List<MonthlyStatRecord>,
    private val statsValidityUiState: StatsValidityUiState,
    private val language: String,
    private val onRefreshMonthly12: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The card sees only historyBlockedByUnsyncedTime from the validity state, which is the
        // same flag the daily item passes.
        Monthly12StatsCard(
            records = monthlyRecords,
            historyBlockedByUnsyncedTime = statsValidityUiState.historyBlockedByUnsyncedTime,
            language = language,
            onRefresh = onRefreshMonthly12
        )
    }
}
