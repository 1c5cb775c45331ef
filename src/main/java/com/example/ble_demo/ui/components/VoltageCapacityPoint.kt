package com.example.ble_demo.ui.components

/** One point of a capacity test curve; phase 0 = discharge, 1 = charge. */
data class VoltageCapacityPoint(
    val capacity: Float,
    val voltage: Float,
    val phase: Int
)
