/*
 * Holds one parsed device log entry; timeValid is computed from timestamp unless a caller passes
 * it explicitly.
 */
package com.example.ble_demo.model

/** One device log entry; timestamp in device seconds, timeValid false while the device clock was unset. */
data class LogEvent(
    val index: Int,
    val timestamp: Long,
    val summaryFlag: Boolean = false,
    val type: LogEventType,
    val message: String,
    val value: String = "",
    val timeValid: Boolean = timestamp >= VALID_TIME_THRESHOLD_SEC
) {
    /**
     * The threshold is inclusive: 1_577_836_799 gives timeValid false, 1_577_836_800 gives true.
     */
    companion object {
        /** 2020-01-01 UTC: an earlier device time means the clock had not been set. */
        const val VALID_TIME_THRESHOLD_SEC = 1_577_836_800L
    }
}
