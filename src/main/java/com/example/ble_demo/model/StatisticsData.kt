/*
 * Holds the device's total log count, zero until a count is stored.
 */
package com.example.ble_demo.model

data class StatisticsData(
    val totalLogCount: Int = 0
)
