/*
 * Converts between SystemVoltage values and display strings, multiples of 12 V, and measured
 * voltages.
 */
package com.example.ble_demo.utils

import com.example.ble_demo.model.SystemVoltage

object VoltageUtils {

    fun parseVoltageString(voltageString: String?): SystemVoltage? {
        return when {
            voltageString == null -> null
            // Checks run in order and the first substring hit wins, so "124V" yields V12. Strings
            // with none of the numbers, including "AUTO", give null.
            voltageString.contains("12", ignoreCase = true) -> SystemVoltage.V12
            voltageString.contains("24", ignoreCase = true) -> SystemVoltage.V24
            voltageString.contains("36", ignoreCase = true) -> SystemVoltage.V36
            voltageString.contains("48", ignoreCase = true) -> SystemVoltage.V48
            else -> null
        }
    }

    fun voltageToString(voltage: SystemVoltage): String {
        return when (voltage) {
            SystemVoltage.AUTO -> "AUTO"
            SystemVoltage.V12 -> "12V"
            SystemVoltage.V24 -> "24V"
            SystemVoltage.V36 -> "36V"
            SystemVoltage.V48 -> "48V"
        }
    }

    /**
     * The multiplier is the nominal voltage divided by 12. AUTO is treated like 12 V.
     */
    fun getVoltageMultiplier(voltage: SystemVoltage): Float {
        return when (voltage) {
            SystemVoltage.AUTO -> 1.0f
            SystemVoltage.V12 -> 1.0f
            SystemVoltage.V24 -> 2.0f
            SystemVoltage.V36 -> 3.0f
            SystemVoltage.V48 -> 4.0f
        }
    }

    /**
     * Ranges are half-open, so exactly 18.0 gives V24 and 42.0 or more gives V48. Anything below 8
     * V, including zero or negative readings, falls through to V12.
     */
    fun detectVoltageFromValue(voltage: Float): SystemVoltage {
        return when {
            voltage >= 8.0f && voltage < 18.0f -> SystemVoltage.V12
            voltage >= 18.0f && voltage < 30.0f -> SystemVoltage.V24
            voltage >= 30.0f && voltage < 42.0f -> SystemVoltage.V36
            voltage >= 42.0f -> SystemVoltage.V48
            else -> SystemVoltage.V12
        }
    }
}
