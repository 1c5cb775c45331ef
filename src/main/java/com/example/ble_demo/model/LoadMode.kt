/*
 * Load switching mode; AUTO pairs with LoadData's auto voltages, SEGMENT_TIMER with timerSegments.
 */
package com.example.ble_demo.model

enum class LoadMode { MANUAL, AUTO, SEGMENT_TIMER }
