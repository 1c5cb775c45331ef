/*
 * Builds the main Bluetooth debugger screen. It collects the BluetoothViewModel flows as Compose
 * state and keeps a remembered tab index that selects one of five tab bodies below a connection
 * card and tab row. Solar data reported by the Bluetooth view model is forwarded into
 * solarViewModel, which supplies the realtime points and statistics shown on the Received Data
 * tab. A load-protection callback on bluetoothManager fills two state values that open an error
 * dialog. Closing that dialog clears them, and choosing restore also sends "LOAD_ON".
 */
package com.example.ble_demo.ui.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.LoadProtectionType
import com.example.ble_demo.ui.components.cards.ConnectionStatusCard
import com.example.ble_demo.ui.components.tabs.AsciiCommunicationTab
import com.example.ble_demo.ui.components.tabs.FilteredDeviceScanTab
import com.example.ble_demo.ui.components.tabs.LogTab
import com.example.ble_demo.ui.components.tabs.SolarControllerTab
import com.example.ble_demo.ui.dialogs.LoadProtectionErrorDialog
import com.example.ble_demo.ui.screens.DataReceiveTab

/**
 * 蓝牙调试应用的主内容
 */
@Composable
fun BluetoothDebuggerContent(
    viewModel: BluetoothViewModel,
    modifier: Modifier = Modifier,
    language: String = "zh", // Language code, defaults to Chinese
    solarViewModel: SolarControllerViewModel = viewModel()
) {
    // These flows are collected at the top level whether or not their tab is showing, so any
    // emission from them recomposes this whole function.
    val connectionState by viewModel.connectionState.collectAsState()
    val discoveredDevices by viewModel.discoveredDevices.collectAsState()
    val filteredDevices by viewModel.filteredDevices.collectAsState()
    val receivedData by viewModel.receivedData.collectAsState()
    val asciiData by viewModel.asciiData.collectAsState()
    val logMessages by viewModel.logMessages.collectAsState()
    val isProtocolRecordPaused by viewModel.isProtocolRecordPaused.collectAsState()
    // These values come from solarViewModel, which is filled only by the sync effect below and not
    // directly by the Bluetooth side.
    val realtimeDataPoints by solarViewModel.realtimeDataPoints.collectAsState()
    val realtimeStatistics by solarViewModel.realtimeStatistics.collectAsState()

    // Each reported state becomes a realtime point in solarViewModel, for the Received Data tab.
    LaunchedEffect(Unit) {
        // The Unit key starts this collection once when the composable enters composition and
        // cancels it when the composable leaves. Recomposition does not restart it, so each
        // solarData value is forwarded once per emission.
        viewModel.solarData.collect { solarViewModel.syncDataFromBluetooth(it) }
    }

    // The index is kept across recompositions but not across configuration changes, because it
    // uses remember rather than rememberSaveable. Values 0 to 4 match the when branches below, and
    // any other value shows no tab body.
    var selectedTabIndex by remember { mutableStateOf(0) }
    // The ASCII input is hoisted here instead of living in the ASCII tab. The tab's composition is
    // dropped when another tab is selected, so text typed there is kept when the user switches
    // away and back.
    var asciiInput by remember { mutableStateOf("") }

    // 过载保护异常状态
    var showProtectionErrorDialog by remember { mutableStateOf(false) }
    // The dialog shows only when this is non-null and the flag is true. Both values are cleared
    // together when the dialog closes.
    var currentProtectionError by remember { mutableStateOf<LoadProtectionType?>(null) }

    // 监听过载保护异常
    LaunchedEffect(Unit) {
        // The callback is registered once per entry into composition and only writes the two state
        // values. A second error that arrives while the dialog is open replaces the type it shows.
        viewModel.bluetoothManager.setOnLoadProtectionError { errorType ->
            currentProtectionError = errorType
            showProtectionErrorDialog = true
        }
    }

    // The connection card, the tab row and the selected tab body are stacked from the top, filling
    // the space given by the caller's modifier.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 连接状态卡片
        ConnectionStatusCard(
            connectionState = connectionState,
            onScanClick = {
                // 开始扫描前先检查权限状态
                viewModel.checkPermissionStatus()
                if (!viewModel.hasRequiredPermissions()) {
                    // 权限检查失败，仍然尝试扫描
                    viewModel.startScan()
                } else {
                    viewModel.startScan()
                }
            },
            onDisconnectClick = {
                viewModel.disconnect()
            }
        )

        // 选项卡
        TabRow(selectedTabIndex = selectedTabIndex) {
            // Each tab's index must match the same number in both the selected check and the when
            // branch below. Reordering the tabs means changing both places.
            Tab(
                selected = selectedTabIndex == 0,
                onClick = { selectedTabIndex = 0 },
                text = { 
                    Text(
                        text = when (language) {
                            "en" -> "Device Scan"
                            "zh" -> "设备扫描"
                            else -> "設備掃描"
                        }
                    ) 
                }
            )
            // The "zh" branch and the fallback branch give the same label here, so only "en"
            // changes this text.
            Tab(
                selected = selectedTabIndex == 1,
                onClick = { selectedTabIndex = 1 },
                text = { 
                    Text(
                        text = when (language) {
                            "en" -> "Modbus Communication"
                            "zh" -> "Modbus 通信"
                            else -> "Modbus 通信"
                        }
                    ) 
                }
            )
            Tab(
                selected = selectedTabIndex == 2,
                onClick = { selectedTabIndex = 2 },
                text = { 
                    Text(
                        text = when (language) {
                            "en" -> "ASCII Commands"
                            "zh" -> "ASCII 指令"
                            else -> "ASCII 指令"
                        }
                    ) 
                }
            )
            // Any language code other than "en" or "zh" falls to the third label, as in every tab.
            Tab(
                selected = selectedTabIndex == 3,
                onClick = { selectedTabIndex = 3 },
                text = { 
                    Text(
                        text = when (language) {
                            "en" -> "Received Data"
                            "zh" -> "接收数据"
                            else -> "接收資料"
                        }
                    ) 
                }
            )
            Tab(
                selected = selectedTabIndex == 4,
                onClick = { selectedTabIndex = 4 },
                text = { 
                    Text(
                        text = when (language) {
                            "en" -> "Operation Logs"
                            "zh" -> "操作日志"
                            else -> "操作日誌"
                        }
                    ) 
                }
            )
        }

        // 根据选项卡显示不同内容
        when (selectedTabIndex) {
            0 -> {
                // This collectAsState sits inside the branch, so it subscribes only while tab 0 is
                // displayed. The subscription is dropped when the user leaves the tab.
                val solarData by viewModel.solarData.collectAsState()
                
                FilteredDeviceScanTab(
                    devices = filteredDevices,
                    connectionState = connectionState,
                    solarData = solarData,
                    onConnectClick = { device ->
                        viewModel.connectToDevice(device)
                    },
                    onToggleOtherDevices = {
                        viewModel.toggleShowOtherDevices()
                    },
                    language = language
                )
            }
            1 -> {
                // Only CONNECTED counts as connected, so sending stays disabled in every other
                // connection state.
                val isConnected = connectionState == ConnectionState.CONNECTED
                val solarData by viewModel.solarData.collectAsState()
                
                SolarControllerTab(
                    isConnected = isConnected,
                    onSendCommand = { commandType ->
                        viewModel.sendCommand(commandType)
                    },
                    solarData = solarData,
                    language = language
                )
            }
            2 -> {
                val isConnected = connectionState == ConnectionState.CONNECTED
                // ASCII commands go straight to bluetoothManager, while Modbus commands go through
                // viewModel.sendCommand.
                AsciiCommunicationTab(
                    asciiData = asciiData,
                    isConnected = isConnected,
                    asciiInput = asciiInput,
                    onAsciiInputChanged = { asciiInput = it },
                    onSendAsciiCommand = { command ->
                        viewModel.bluetoothManager.sendAsciiCommand(command)
                    },
                    language = language
                )
            }
            3 -> {
                // This tab gets both raw and ASCII data plus the realtime series. Clearing
                // received data and clearing realtime data are separate calls on the two view
                // models, so each clears only its own data.
                DataReceiveTab(
                    receivedData = receivedData,
                    asciiData = asciiData,
                    realtimeDataPoints = realtimeDataPoints,
                    realtimeStatistics = realtimeStatistics,
                    isProtocolRecordPaused = isProtocolRecordPaused,
                    onToggleProtocolRecordPause = { viewModel.toggleProtocolRecordPause() },
                    onClearData = { viewModel.clearReceivedData() },
                    onClearRealtimeData = { solarViewModel.clearRealtimeData() },
                    language = language
                )
            }
            4 -> {
                // The permission check here is the same call the scan button makes before
                // scanning.
                LogTab(
                    logMessages = logMessages,
                    onClearLogs = { viewModel.clearLogs() },
                    onCheckPermissions = { viewModel.checkPermissionStatus() },
                    language = language
                )
            }
        }
    }

    // 过载保护异常对话框
    currentProtectionError?.let { errorType ->
        if (showProtectionErrorDialog) {
            // Dismiss and restore both clear the flag and the error type, so the dialog stays
            // closed until the callback reports another error. Only restore sends "LOAD_ON",
            // through the same viewModel.sendCommand path the Modbus tab uses.
            LoadProtectionErrorDialog(
                errorType = errorType,
                onDismiss = {
                    showProtectionErrorDialog = false
                    currentProtectionError = null
                },
                onRestoreLoad = {
                    // 重置过载保护
                    showProtectionErrorDialog = false
                    currentProtectionError = null
                    // 重置后重新开启负载
                    viewModel.sendCommand("LOAD_ON")
                }
            )
        }
    }
}
