/*
 * Plain record of one day's figures; timestamp and generationWh are read-only aliases, computed on
 * each read, of epochSec and solarChargeWh.
 */
package com.example.ble_demo.model

/** One day of the device's history (DAILY7): epochSec = start of the day, solarChargeWh = generation. */
data class DailyStatRecord(
    val epochSec: Long,
    val solarChargeAh_x10: Float = 0f,
    val solarChargeWh: Float = 0f,
    val vMax_mv: Float = 0f,
    val vMin_mv: Float = 0f,
    val itoBat_maxA_x10: Float = 0f,
    val ilocal_maxA_x10: Float = 0f,
    val consumptionWh: Float = 0f
) {
    val timestamp: Long get() = epochSec
    val generationWh: Float get() = solarChargeWh
}
