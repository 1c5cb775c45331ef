/*
 * Immutable MPPT test snapshot; defaults mean idle, no time left, no maximum power point.
 */
package com.example.ble_demo.model

data class MpptTestStatus(
    val isRunning: Boolean = false,
    val remainingTime: Int = 0,
    val maxPowerPoint: MaxPowerPoint? = null
)
