/*
 * Describes each selectable line of the trend chart: which value to read from a history point, its
 * label key, unit, colour and display precision. Each constant overrides valueOf to pick its own
 * field, so callers can treat the lines alike, and format turns a value into text using that
 * constant's decimals and unit.
 */
package com.example.ble_demo.ui.components

import androidx.compose.ui.graphics.Color
import com.example.ble_demo.model.VoltHistoryPoint
import kotlin.math.roundToInt

/** One selectable line of the 48h trend chart. */
internal enum class VoltHistoryMetric(
    val labelKey: String,
    val unit: String,
    /** Fraction digits used by [format]. */
    val decimals: Int,
    val color: Color,
    val allowNegative: Boolean,
    val minMargin: Float,
    val minRange: Float
) {
    BatteryVoltage("volt48hMetricVoltage", "V", 2, Color(0xFF4CAF50), allowNegative = false,
        minMargin = 0.2f, minRange = 0.1f) {
        override fun valueOf(point: VoltHistoryPoint) = point.batteryVoltageV
    },
    ChargeCurrent("volt48hMetricCurrent", "A", 2, Color(0xFF2196F3), allowNegative = true,
        minMargin = 0.05f, minRange = 0.1f) {
        override fun valueOf(point: VoltHistoryPoint) = point.chargeCurrentA
    },
    PwmPercent("volt48hMetricPwm", "%", 0, Color(0xFFFF9800), allowNegative = false,
        minMargin = 1f, minRange = 5f) {
        override fun valueOf(point: VoltHistoryPoint) = point.pwmPercent
    };

    /**
     * Each constant supplies its own body, so adding a constant requires naming the point field it
     * reads.
     */
    abstract fun valueOf(point: VoltHistoryPoint): Float

    /**
     * With zero decimals the value is rounded to an integer, so 42.6 gives "43%"; otherwise it
     * uses the default-locale String.format, so 13.8 with two decimals gives "13.80V".
     */
    fun format(value: Float): String =
        if (decimals == 0) "${value.roundToInt()}$unit" else "%.${decimals}f%s".format(value, unit)
}
