/*
 * Builds the home screen as one vertically scrolling list of five stacked sections: connection
 * status, battery circle, status card grid, action buttons and declaration links. HomeTab holds no
 * state; it passes the data and callbacks it receives down to each section, so each redraw
 * reflects the latest arguments. The load-toggle callback goes to both the card grid and the
 * action buttons. Button text is looked up in StringResources by key and the language argument.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.model.BatteryTestStatus
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.ui.theme.appPageBackgroundBrush

@Composable
fun HomeTab(
    controllerData: SolarControllerData,
    bluetoothData: BluetoothSolarData,
    batteryTestStatus: BatteryTestStatus,
    connectionState: ConnectionState,
    language: String,
    onLoadToggle: () -> Unit,
    onRefreshData: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The background comes before the padding in the modifier chain, so the brush also fills the
    // 16dp inset around the items.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(appPageBackgroundBrush)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // 连接状态
        item {
            // Only ConnectionState.CONNECTED maps to true; every other state counts as not
            // connected.
            ConnectionStatus(
                isConnected = connectionState == ConnectionState.CONNECTED,
                language = language,
                onRefreshData = onRefreshData
            )
        }
        
        // 电池圆形显示
        item {
            BatteryCircularDisplay(
                bluetoothData = bluetoothData,
                language = language
            )
        }
        
        // 状态信息卡片网格
        item {
            StatusCardsGrid(
                data = bluetoothData,
                batteryTestStatus = batteryTestStatus,
                language = language,
                onLoadToggle = onLoadToggle
            )
        }
        
        item {
            // The label follows bluetoothData.loadOutputEnabled, so it changes only when the
            // caller passes updated data after the toggle.
            HomeActionButtons(
                loadOutputEnabled = bluetoothData.loadOutputEnabled,
                language = language,
                onLoadToggle = onLoadToggle,
                onRefreshData = onRefreshData
            )
        }
        
        item {
            DeclarationAndGuidanceLinks(language)
        }
    }
}

@Composable
private fun ConnectionStatus(
    isConnected: Boolean,
    language: String,
    onRefreshData: () -> Unit = {}
) {
    // 不显示任何内容
}

@Composable
private fun HomeActionButtons(
    loadOutputEnabled: Boolean,
    language: String,
    onLoadToggle: () -> Unit,
    onRefreshData: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The key names the action the button will take. For example, when output is on it shows
        // the disable label.
        val loadButtonLabel = if (loadOutputEnabled) {
            "disableLoadUsbCompact"
        } else {
            "enableLoadUsbCompact"
        }
        // Both buttons use weight(1f), so they split the row width equally after the 12dp gap.
        Button(
            onClick = onLoadToggle,
            modifier = Modifier.weight(1f)
        ) {
            // Up to two lines are allowed so the longer load label can wrap, while the refresh
            // label stays on one line.
            Text(
                text = StringResources.getString(loadButtonLabel, language),
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }

        OutlinedButton(
            onClick = onRefreshData,
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = StringResources.getString("refresh", language),
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}
