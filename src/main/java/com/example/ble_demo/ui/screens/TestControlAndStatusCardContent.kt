/*
 * Lays out the test card body as control buttons, a thin grey divider, then status details.
 * Language and status feed both sections; the command and clear callbacks reach only the buttons,
 * and the solar data reaches only the details.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.BatteryTestStatus

@Composable
fun ColumnScope.TestControlAndStatusCardContent(
    language: String,
    status: BatteryTestStatus,
    onSendCommand: (String) -> Unit,
    onClearTestData: () -> Unit,
    data: BluetoothSolarData
) {
    // The 16 dp padding wraps the whole stack, including the divider.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        ControlButtonsSection(language, status, onSendCommand, onClearTestData)
        Spacer(modifier = Modifier.height(16.dp))
        // The equal 16 dp spacers above and below center this 1 dp line between the sections.
        HorizontalDivider(thickness = 1.dp, color = Color(0xFFE0E0E0))
        Spacer(modifier = Modifier.height(16.dp))
        StatusDetailsSection(language, status, data)
    }
}
