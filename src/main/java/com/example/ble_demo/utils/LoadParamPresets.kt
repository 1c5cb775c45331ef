/*
 * Derives load-protection and automatic on/off defaults from the battery preset returned by
 * BatteryConfigPresets. The voltage fields come from the preset's disconnect and return levels.
 * The delay and temperature limits are fixed constants, and the overcurrent limit is fixed unless
 * the caller supplies one.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.Lithium24VSeries
import com.example.ble_demo.model.SystemVoltage
import kotlin.math.max
import kotlin.math.pow

object LoadParamPresets {
    /**
     * Holds voltages in volts. The delay is 10000 and the two overheat figures are 75 and 65, as
     * set by getAutoDefaults.
     */
    data class AutoDefaults(
        val protectionLowVoltage: Float,
        val protectionLowReturn: Float,
        val protectionUltraLowStandby: Float,
        val autoOnVoltage: Float,
        val autoOffVoltage: Float,
        val autoVoltageDelay: Int,
        val protectionOvercurrent: Float,
        val protectionOverheat: Int,
        val protectionOverheatRecovery: Int
    )

    // Rounds to the given number of decimals, ties to even
    private fun roundTo(value: Float, decimals: Int): Float {
        /**
         * With decimals = 1 the factor is 10, so 12.34 becomes 123.4, rounds to 123, and gives
         * 12.3.
         */
        val factor = 10.0.pow(decimals.toDouble()).toFloat()
        return kotlin.math.round(value * factor) / factor
    }

    fun getAutoDefaults(
        batteryType: BatteryType,
        systemVoltage: SystemVoltage,
        preferred24VSeries: Lithium24VSeries = Lithium24VSeries.S8,
        maxCurrent: Float? = null
    ): AutoDefaults {
        val base = BatteryConfigPresets.getPresetConfig(batteryType, systemVoltage, preferred24VSeries)

        val lvd = roundTo(base.lowVoltageDisconnect, 1)
        val lvr = roundTo(base.lowVoltageReturn, 1)
        // The auto-off point is the midpoint of disconnect and return. For example, 11.0 and 12.6
        // give 11.8.
        val autoOff = roundTo((lvd + lvr) / 2f, 1)
        // Standby sits 2 V below disconnect and is clamped so it never goes negative. For example,
        // 11.0 gives 9.0, and 1.5 gives 0.
        val ultraLow = roundTo(max(lvd - 2f, 0f), 1)
        // A null maxCurrent falls back to 30.
        val protOver = maxCurrent ?: 30f

        // The auto-on voltage reuses the low-voltage return level, so the load switches back on at
        // the same point protection releases.
        return AutoDefaults(
            protectionLowVoltage = lvd,
            protectionLowReturn = lvr,
            protectionUltraLowStandby = ultraLow,
            autoOnVoltage = lvr,
            autoOffVoltage = autoOff,
            autoVoltageDelay = 10000,
            protectionOvercurrent = protOver,
            protectionOverheat = 75,
            protectionOverheatRecovery = 65
        )
    }
}
