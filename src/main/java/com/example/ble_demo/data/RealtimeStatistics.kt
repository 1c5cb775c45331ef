/*
 * Immutable summary in which every figure defaults to zero, so a default instance stands for no
 * data. connectedTimePercentage is an alias of connectionRate. Locale.US keeps the formatted
 * digits ASCII on any device locale.
 */
package com.example.ble_demo.data

import java.util.Locale

/** Summary of the retained REALTIME points; connectionRate is the % of points taken while connected. */
data class RealtimeStatistics(
    val totalDataPoints: Int = 0,
    val dataDurationMs: Long = 0L,
    val maxSolarPower: Float = 0f,
    val minSolarPower: Float = 0f,
    val avgSolarPower: Float = 0f,
    val maxBatteryVoltage: Float = 0f,
    val minBatteryVoltage: Float = 0f,
    val avgBatteryVoltage: Float = 0f,
    val maxLoadPower: Float = 0f,
    val minLoadPower: Float = 0f,
    val avgLoadPower: Float = 0f,
    val maxTemperature: Float = 0f,
    val minTemperature: Float = 0f,
    val avgTemperature: Float = 0f,
    val connectionRate: Float = 0f
) {
    val connectedTimePercentage: Float get() = connectionRate

    /** The span the points cover, as mm:ss, or h:mm:ss from one hour on. */
    val formattedTimeRange: String
        get() {
            // Only whole seconds count; for example, 3_725_000 ms gives h=1, m=2, s=5, shown as
            // "1:02:05", while 65_000 ms gives "01:05".
            val totalSec = dataDurationMs / 1000
            val h = totalSec / 3600
            val m = totalSec % 3600 / 60
            val s = totalSec % 60
            return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%02d:%02d", m, s)
        }
}
