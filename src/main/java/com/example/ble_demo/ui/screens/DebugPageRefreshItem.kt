/*
 * Renders a full-width button for this lazy item that calls refreshData on the view model. It is
 * built with enabled = false, so the button is shown greyed out and ignores clicks.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.example.ble_demo.BluetoothViewModel

@Composable
fun LazyItemScope.DebugPageRefreshItem(bluetoothViewModel: BluetoothViewModel) {
    // The label lambda is typed as a RowScope extension to match the content parameter of Button.
    val buttonContent: @Composable RowScope.() -> Unit = {
        Text("刷新设备数据")
    }
    Button(
        onClick = { bluetoothViewModel.refreshData() },
        modifier = Modifier.fillMaxWidth(),
        enabled = false,
        content = buttonContent
    )
}
