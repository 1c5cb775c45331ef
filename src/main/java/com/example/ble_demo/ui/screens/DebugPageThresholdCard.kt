/*
 * A Compose card, shown as an item of a lazy list, lets the user view and change the device's
 * current display threshold over BLE. The text field keeps its own local state and is re-seeded
 * whenever the threshold reported in bluetoothData changes. Read sends a query command and leaves
 * the field alone. Apply goes through applyThresholdCommand, which clamps the typed value, writes
 * the clamped value back to the field and then sends the set command through the same view model.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ui.components.formatDecimalInput

/**
 * 电流显示阈值卡片。阈值 0~200 mA，发送时换算为 0.000~0.200 A。
 * 读取和应用按钮仅在已连接时可用。
 */
@Composable
internal fun LazyItemScope.DebugPageThresholdCard(
    bluetoothData: State<BluetoothSolarData>,
    language: String,
    bluetoothViewModel: BluetoothViewModel,
    connectionState: State<ConnectionState>
) {
    // Starts at "100" until the device reports a threshold; remember keeps the text across
    // recompositions but not after the item leaves composition.
    val thresholdInput = remember { mutableStateOf("100") }
    val displayThreshold = bluetoothData.value.currentDisplayThresholdMilliAmps
    // Keyed on the reported value, so the effect reruns only when that value changes; a null
    // report leaves the user's text untouched, and typing is not overwritten until the device
    // value changes again.
    LaunchedEffect(displayThreshold) {
        bluetoothData.value.currentDisplayThresholdMilliAmps?.let { thresholdInput.value = it.toString() }
    }
    DebugCard(
        title = if (language == "en") "Current Display Threshold" else "电流显示阈值",
        icon = Icons.Default.Tune,
        iconColor = Color(0xFF2196F3)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                if (language == "en") "Current below threshold displays as 0 (0~200mA)" else "低于此阈值的电流将显示为0（范围 0~200mA）",
                color = Color.Gray, fontSize = 12.sp
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedTextField(
                    value = thresholdInput.value,
                    onValueChange = { thresholdInput.value = it.filter { c -> c.isDigit() }.take(3) },
                    modifier = Modifier.width(100.dp),
                    label = { Text("mA") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Text("mA", color = Color.Gray, fontSize = 14.sp)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = {
                        val command = "\$CFG,GET_CURRENT_THR"
                        bluetoothViewModel.sendCommand(command)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = connectionState.value == ConnectionState.CONNECTED
                ) {
                    Text(if (language == "en") "Read" else "读取")
                }
                Button(
                    onClick = { applyThresholdCommand(bluetoothViewModel, thresholdInput) },
                    modifier = Modifier.weight(1f),
                    enabled = connectionState.value == ConnectionState.CONNECTED
                ) {
                    Text(if (language == "en") "Apply" else "应用")
                }
            }
        }
    }
}

private fun applyThresholdCommand(bluetoothViewModel: BluetoothViewModel, thresholdInput: MutableState<String>) {
    // With the digit filter, only an empty field fails to parse here, and it falls back to 100 mA.
    val valueMa = thresholdInput.value.toIntOrNull() ?: 100
    val clamped = valueMa.coerceIn(0, 200)
    // Writing back lets the user see the value actually sent; typing "250" leaves "200" in the
    // field.
    thresholdInput.value = clamped.toString()
    // Converts mA to A before formatting with three decimals; for example, 45 mA gives 0.045f.
    val valueA = formatDecimalInput(clamped / 1000f, 3)
    val command = "\$CFG,SET_CURRENT_THR:$valueA"
    bluetoothViewModel.sendCommand(command)
}
