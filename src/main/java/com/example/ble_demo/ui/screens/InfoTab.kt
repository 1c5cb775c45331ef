/*
 * Lays out the info page as a LazyColumn: an optional hint, then three section items, with data
 * passed down and callbacks passed up. The only state here is showPwmFreqDialog, a MutableState
 * remembered by this composable and shared by reference with the system status item. Each section
 * is reached through an *ItemContent helper whose result is invoked inside its item.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.model.LogEvent
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.StatisticsData
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.theme.appPageBackgroundBrush

/**
 * 信息页：系统状态、系统时间与设备日志三个区块。未连接时顶部显示"未连接"提示。
 */
@Composable
fun InfoTab(
    data: SolarControllerData,
    solarData: BluetoothSolarData,
    isConnected: Boolean,
    currentLanguage: String,
    logEvents: List<LogEvent>,
    statistics: StatisticsData,
    onClearLogs: () -> Unit,
    onRefreshLogs: () -> Unit,
    onBluetoothCommand: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The dialog flag is remembered here, outside the lazy items, so an open PWM dialog is not
    // reset when the status item scrolls away and is disposed.
    val showPwmFreqDialog = remember { mutableStateOf(false) }
    // background comes before padding in the modifier chain, so the brush also covers the 16dp
    // padding around the list.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(appPageBackgroundBrush)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The hint is an extra item shown only while disconnected. The sections below still
        // render, using whatever data is passed in.
        if (!isConnected) {
            item {
                Text(
                    text = StringResources.getString("disconnected", currentLanguage),
                    color = Color.Gray,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        item {
            // The same MutableState object is handed down, so the status item's writes reach this
            // remembered flag.
            with(SystemStatusItemContent(solarData, currentLanguage, onBluetoothCommand, showPwmFreqDialog)) { invoke() }
        }
        item {
            // data supplies the SystemTimeData and solarData the fallback zone and sync status;
            // onBluetoothCommand is passed, so the time buttons are shown.
            with(SystemTimeItemContent(data, solarData, onBluetoothCommand, currentLanguage)) { invoke() }
        }
        item {
            // Log loading and clearing stay with the caller through onRefreshLogs and onClearLogs.
            with(LogsItemContent(logEvents, statistics, currentLanguage, onClearLogs, onRefreshLogs)) { invoke() }
        }
    }
}
