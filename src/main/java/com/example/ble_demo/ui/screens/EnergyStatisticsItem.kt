/*
 * Renders EnergyStatisticsCard as a lazy-list item from capacity meter data, a validity state, a
 * language and two callbacks captured in the constructor.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.StatsValidityUiState

class EnergyStatisticsItem(
    private val capacityMeterData: CapacityMeterData,
    private val statsValidityUiState: StatsValidityUiState,
    private val language: String,
    private val onRefreshEnergyData: () -> Unit,
    private val onClearStatistics: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Unlike the daily and monthly items, this item passes on the whole validity state rather
        // than only historyBlockedByUnsyncedTime.
        EnergyStatisticsCard(
            capacityMeterData = capacityMeterData,
            statsValidityUiState = statsValidityUiState,
            language = language,
            onRefreshEnergyData = onRefreshEnergyData,
            onClearStatistics = onClearStatistics
        )
    }
}
