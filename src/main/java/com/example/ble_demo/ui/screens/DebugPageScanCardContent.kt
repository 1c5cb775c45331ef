/*
 * Renders the body of the PWM scan debug card from a view model and two Compose State holders. The
 * full-width button starts a scan through triggerPwmScan on the view model. It is enabled only
 * while connected and no scan is running. The rest of the body rereads pwmScanState on each
 * recomposition to show a status line, a best-result card when bestPwm is non-null, and either a
 * placeholder text or the latest samples.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.PwmScanState

class DebugPageScanCardContent(
    private val bluetoothViewModel: BluetoothViewModel,
    private val connectionState: State<ConnectionState>,
    private val pwmScanState: State<PwmScanState>
) {
    /**
     * Reading .value on either State here subscribes this composable, so any change to the
     * connection or scan state recomposes the whole column.
     */
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The enabled check blocks a second trigger from this button while isRunning is true,
            // and also while the connection is in any state other than CONNECTED.
            Button(
                onClick = { bluetoothViewModel.triggerPwmScan() },
                modifier = Modifier.fillMaxWidth(),
                enabled = connectionState.value == ConnectionState.CONNECTED &&
                    !pwmScanState.value.isRunning
            ) {
                PwmScanButtonContent(pwmScanState)
            }

            // isNotBlank also hides whitespace-only messages, so no empty gray line takes up space
            // in the column.
            if (pwmScanState.value.statusMessage.isNotBlank()) {
                Text(
                    text = pwmScanState.value.statusMessage,
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // The non-null bestPwm is only a gate here; DebugPageBestPwmContent reads it again
            // from pwmScanState.
            pwmScanState.value.bestPwm?.let {
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = Color(0xFFF5F5F5)
                    )
                ) { DebugPageBestPwmContent(pwmScanState) }
            }

            if (pwmScanState.value.samples.isEmpty()) {
                Text(
                    text = "\u6682\u65e0\u626b\u63cf\u7ed3\u679c",
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // Only the most recent samples are listed
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // With 30 samples, entries at indices 18 to 29 are shown in their stored
                    // order; with 5, all 5 are shown.
                    pwmScanState.value.samples.takeLast(12).forEach { sample ->
                        PwmScanSampleRow(sample)
                    }
                }
            }
        }
    }
}
