/*
 * Places the scan card content as an item in a lazy list, framed by a DebugCard with a title, a
 * search icon and a green icon tint.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.PwmScanState

class DebugPageScanItem(
    private val bluetoothViewModel: BluetoothViewModel,
    private val connectionState: State<ConnectionState>,
    private val pwmScanState: State<PwmScanState>
) {
    /**
     * Because invoke has a LazyItemScope receiver, it can only be called from inside a lazy list
     * item.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // A new content object is built and invoked on each recomposition; it only holds the
        // passed references, so nothing is lost.
        DebugCard(
            title = "PWM \u626b\u63cf",
            icon = Icons.Default.Search,
            iconColor = Color(0xFF4CAF50)
        ) { DebugPageScanCardContent(bluetoothViewModel, connectionState, pwmScanState)() }
    }
}
