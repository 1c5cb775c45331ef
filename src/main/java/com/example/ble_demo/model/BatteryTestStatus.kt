/*
 * Holds one snapshot of a battery test, defaulting to an idle, zeroed status.
 */
package com.example.ble_demo.model

data class BatteryTestStatus(
    val state: String = "IDLE",
    val currentAh: Float = 0.0f,
    val measuredCapacityAh: Float = 0.0f,
    val durationSec: Int = 0,
    val pointCount: Int = 0,
    val warning: String = "NONE"
)
