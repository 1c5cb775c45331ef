/*
 * One month of device statistics, with values kept as Float in the device's own field units.
 */
package com.example.ble_demo.model

/** One month of the device's history (MONTHLY12): epochSec = start of the month, solarChargeWh = generation. */
data class MonthlyStatRecord(
    val epochSec: Long,
    val solarChargeAh_x10: Float = 0f,
    val solarChargeWh: Float = 0f,
    val vMax_mv: Float = 0f,
    val vMin_mv: Float = 0f,
    val itoBat_maxA_x10: Float = 0f,
    val ilocal_maxA_x10: Float = 0f,
    val consumptionWh: Float = 0f
) {
    /**
     * Read-only aliases: they always return epochSec and solarChargeWh, so a copy() that changes
     * those fields shows through here.
     */
    val timestamp: Long get() = epochSec
    val generationWh: Float get() = solarChargeWh
}
