/*
 * Shows StatsTimeNoticeCard as a lazy-list item only when the validity state reports a time
 * problem, and emits nothing otherwise.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.ble_demo.model.StatsValidityUiState

class StatsTimeNoticeItem(
    private val statsValidityUiState: StatsValidityUiState,
    private val language: String
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Either condition is enough on its own, so a time that is valid for stats still shows the
        // notice when hasInvalidTimeData is true.
        if (!statsValidityUiState.isTimeValidForStats || statsValidityUiState.hasInvalidTimeData) {
            StatsTimeNoticeCard(
                statsValidityUiState = statsValidityUiState,
                language = language
            )
        }
    }
}
