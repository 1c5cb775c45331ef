/*
 * Passes the capacity test's voltage-capacity points and the language straight to
 * VoltageCapacityChart, adding nothing of its own.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.runtime.Composable
import com.example.ble_demo.ui.components.VoltageCapacityChart
import com.example.ble_demo.ui.components.VoltageCapacityPoint

/** The capacity tab's voltage-capacity curve of the current or last test. */
@Composable
fun CapacityChart(dataPoints: List<VoltageCapacityPoint>, language: String) {
    VoltageCapacityChart(dataPoints = dataPoints, language = language)
}
