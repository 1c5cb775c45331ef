/*
 * Renders a debug card whose button asks the view model for calibration data through readCalXy10
 * and then shows the returned text below it. Two remembered states connect the steps: the click
 * sets the loading flag, and the callback stores the result and clears the flag. The button's
 * helper and the result card read these states. Both states reset whenever this lazy item leaves
 * composition.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ui.components.StringResources

@Composable
fun LazyItemScope.DebugPageCalXyItem(language: String, bluetoothViewModel: BluetoothViewModel) {
    val calXyResult = remember { mutableStateOf("") }
    // The loading flag disables the button, so a second read cannot start until the callback
    // clears it.
    val calXyLoading = remember { mutableStateOf(false) }
    
    DebugCard(
        title = StringResources.getString("readCalXy10Title", language),
        icon = Icons.Default.GridOn,
        iconColor = Color(0xFF00897B)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Button(
                onClick = {
                    calXyLoading.value = true
                    bluetoothViewModel.readCalXy10 { result ->
                        calXyResult.value = result
                        // This is the only place the loading flag is cleared, so the button
                        // re-enables only after a result arrives.
                        calXyLoading.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !calXyLoading.value
            ) {
                // The state object itself is passed rather than its value, so the helper can read
                // the current loading flag.
                CalXyButtonContent(language, calXyLoading)
            }
            
            // An empty string hides the card. This covers both the initial state and a callback
            // that returns "".
            if (calXyResult.value.isNotEmpty()) {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFF5F5F5)
                    )
                ) {
                    CalXyResultContent(language, calXyResult)
                }
            }
        }
    }
}
