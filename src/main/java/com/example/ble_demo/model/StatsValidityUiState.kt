/*
 * UI flags deciding whether statistics and history may be shown as trustworthy; the derived
 * getters turn the invalid-energy counters into yes/no checks.
 */
package com.example.ble_demo.model

/**
 * Whether the statistics can be trusted: they need a synced device clock. invalid*Wh is energy the device
 * counted while its time was not valid.
 */
data class StatsValidityUiState(
    val isTimeValidForStats: Boolean = true,
    val timeBlocked: Boolean = false,
    val isHistoryValid: Boolean = false,
    val historyGuardActive: Float = 0f,
    val consecutiveValidHistoryFrames: Float = 0f,
    val invalidGenerationWh: Float = 0f,
    val invalidConsumptionWh: Float = 0f
) {
    /**
     * Either counter above zero makes this true: 0 and 0 gives false, 0.5 Wh of generation gives
     * true.
     */
    val hasInvalidTimeData: Boolean get() = invalidGenerationWh > 0f || invalidConsumptionWh > 0f
    val historyBlockedByUnsyncedTime: Boolean get() = timeBlocked
}
