/*
 * Builds the app's root Compose screen from two view models. It collects their state flows into
 * local values and runs side effects keyed on the tab, the connection state and incoming data. It
 * lays out a top bar, one content tab and a bottom bar, and stacks dialogs and full pages over
 * them in a Box. Controller data flows from BluetoothViewModel.solarData into
 * SolarControllerViewModel through syncDataFromBluetooth, while the Bluetooth manager's callbacks
 * fill dialog state that is held locally with remember. Queries go through one remembered
 * DeviceRepository built on the same bluetoothManager and handed to SolarControllerViewModel.
 * One-shot notices are shown in a shared snackbar and consumed afterwards so they do not show
 * twice.
 */
package com.example.ble_demo.ui.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.QuickConnectStatus
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.LoadProtectionType
import com.example.ble_demo.data.DeviceRepository
import com.example.ble_demo.ui.components.HomeTab
import com.example.ble_demo.ui.components.SettingsTab
import com.example.ble_demo.ui.components.SolarBottomNavigation
import com.example.ble_demo.ui.components.SolarTopAppBar
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.dialogs.AlertMessageDialog
import com.example.ble_demo.ui.dialogs.DebugPasswordDialog
import com.example.ble_demo.ui.dialogs.LoadProtectionErrorDialog
import com.example.ble_demo.ui.dialogs.SystemSettingsDialog
import com.example.ble_demo.ui.screens.BluetoothManagerPage
import com.example.ble_demo.ui.screens.CapacityTab
import com.example.ble_demo.ui.screens.DataTab
import com.example.ble_demo.ui.screens.DebugPage
import com.example.ble_demo.ui.screens.InfoTab
import com.example.ble_demo.ui.screens.SystemInfoPage
import kotlinx.coroutines.delay

/**
 * 太阳能控制器应用主入口组件
 * 整合所有UI组件，实现完整的应用界面
 */
@Composable
fun SolarControllerApp(
    solarViewModel: SolarControllerViewModel,
    bluetoothViewModel: BluetoothViewModel,
    onRequestPermissions: (Array<String>) -> Unit,
    onEnableBluetooth: () -> Unit
) {
    // 收集ViewModel状态
    val controllerData by solarViewModel.controllerData.collectAsStateWithLifecycle()
    // Holds a tab key string. The when block below renders content only for "home", "data",
    // "settings", "capacity" and "info". Any other value leaves the content area empty while the
    // top and bottom bars still show.
    val currentTab by solarViewModel.currentTab.collectAsStateWithLifecycle()
    val currentLanguage by solarViewModel.currentLanguage.collectAsStateWithLifecycle()
    val logEvents by solarViewModel.logEvents.collectAsStateWithLifecycle()
    val statistics by solarViewModel.statistics.collectAsStateWithLifecycle()
    val showSystemSettings by solarViewModel.showSystemSettings.collectAsStateWithLifecycle()
    val showBluetoothPage by solarViewModel.showBluetoothPage.collectAsStateWithLifecycle()
    val showDebugPage by solarViewModel.showDebugPage.collectAsStateWithLifecycle()
    val showSystemInfoPage by solarViewModel.showSystemInfoPage.collectAsStateWithLifecycle()
    val showBatterySetupGuideDialog by solarViewModel.showBatterySetupGuideDialog.collectAsStateWithLifecycle()
    // This token is passed to SettingsTab together with a callback that calls
    // consumeBatteryTypeDropdownExpandRequest, so the tab can report that it has handled a
    // request.
    val batteryTypeDropdownExpandRequestToken by solarViewModel.batteryTypeDropdownExpandRequestToken.collectAsStateWithLifecycle()
    
    // 收集蓝牙状态
    val connectionState by bluetoothViewModel.connectionState.collectAsStateWithLifecycle()
    val discoveredDevices by bluetoothViewModel.discoveredDevices.collectAsStateWithLifecycle()
    val filteredDevices by bluetoothViewModel.filteredDevices.collectAsStateWithLifecycle()
    val receivedData by bluetoothViewModel.receivedData.collectAsStateWithLifecycle()
    val solarData by bluetoothViewModel.solarData.collectAsStateWithLifecycle()
    val quickConnectStatus by bluetoothViewModel.quickConnectStatus.collectAsStateWithLifecycle()
    // A value greater than zero means a reconnect notice is pending. The snackbar effect further
    // down shows the notice and then consumes it.
    val factoryResetReconnectNoticeToken by bluetoothViewModel.factoryResetReconnectNoticeToken.collectAsStateWithLifecycle()
    val equalizationMessage by bluetoothViewModel.equalizationMessage.collectAsStateWithLifecycle()
    // A pair whose second element is used as the StringResources key for the snackbar text. The
    // first element is not read in this composable.
    val userNotifyEvent by bluetoothViewModel.userNotifyEvent.collectAsStateWithLifecycle()
    
    // 收集测试与统计状态
    val realtimeDataPoints by solarViewModel.realtimeDataPoints.collectAsStateWithLifecycle()
    val batteryTestDataPoints by solarViewModel.batteryTestDataPoints.collectAsStateWithLifecycle()
    val batteryTestStatus by solarViewModel.batteryTestStatus.collectAsStateWithLifecycle()
    val mpptTestStatus by solarViewModel.mpptTestStatus.collectAsStateWithLifecycle()
    // 统计数据与有效性门控
    val capacityMeterData by solarViewModel.capacityMeterData.collectAsStateWithLifecycle()
    val dailyRecords by solarViewModel.dailyRecords.collectAsStateWithLifecycle()
    val monthlyRecords by solarViewModel.monthlyRecords.collectAsStateWithLifecycle()
    val voltHistoryPoints by solarViewModel.voltHistoryPoints.collectAsStateWithLifecycle()
    // Its isTimeValidForStats flag gates the daily and monthly queries. It is reset on every
    // change of the connection state.
    val statsValidityUiState by solarViewModel.statsValidityUiState.collectAsStateWithLifecycle()
    val supportedVoltagesForUi by solarViewModel.supportedVoltagesForUi.collectAsStateWithLifecycle()
    val productCapabilities by solarViewModel.productCapabilities.collectAsStateWithLifecycle()
    
    // 应用启动时自动请求必要权限并开启蓝牙
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once when the composable enters composition. If the user
        // declines, nothing here asks again. The quick-connect button repeats both checks in the
        // same order.
        if (!bluetoothViewModel.hasRequiredPermissions()) {
            onRequestPermissions(bluetoothViewModel.getRequiredPermissions())
        }
        if (!bluetoothViewModel.isBluetoothEnabled()) {
            onEnableBluetooth()
        }
    }

    // remember has no keys, so the repository is built once and keeps the bluetoothManager it was
    // first given. It is shared by the data-tab effects, the DataTab callbacks and the view model,
    // which receives it through setDeviceRepository.
    val repository = remember { DeviceRepository(bluetoothViewModel.bluetoothManager) }
    
    // 快连反馈 SnackBar / Dialog
    val snackbarHostState = remember { SnackbarHostState() }
    // Kept in local remembered state rather than in the view model. It survives recomposition but
    // is not saved across activity recreation.
    var showDebugPasswordDialog by remember { mutableStateOf(false) }
    
    // 进入数据页且已连接时主动拉取一次能量统计
    LaunchedEffect(currentTab, connectionState) {
        // The tab names compared here must match the keys used by SolarBottomNavigation. Energy and
        // the 48h voltage history are queried again on every reconnect while the data tab is showing.
        if (currentTab == "data" && connectionState == ConnectionState.CONNECTED) {
            repository.queryEnergy()
            repository.queryVolt48H()
        }
    }

    // 注册ViewModel到蓝牙管理器
    LaunchedEffect(Unit) {
        // The view model is handed to the manager once per composition; MPPT is read with the automatic reads.
        bluetoothViewModel.bluetoothManager.setSolarViewModel(solarViewModel)
        bluetoothViewModel.enableMpptAutoRead()
    }
    
    // 同步蓝牙数据到SolarControllerViewModel
    LaunchedEffect(solarData) {
        // Re-runs whenever a solarData value that is not equal to the previous one is collected.
        // If an earlier sync is still running when new data arrives, it is cancelled.
        solarViewModel.syncDataFromBluetooth(solarData)
    }
    
    // 同步时间相关数据
    LaunchedEffect(solarData.deviceTime, solarData.rawDeviceTime, solarData.timeSyncStatus, solarData.timeZone) {
        // Keyed on the four time fields only. The time sync therefore runs when one of them
        // changes, not on every solarData update as the full sync above does.
        solarViewModel.syncTimeDataFromBluetooth(solarData)
    }
    
    // 保护错误对话框状态
    var showProtectionErrorDialog by remember { mutableStateOf(false) }
    // null means no error is pending. The dialog is shown only when the flag is true and this
    // value is not null, and both are cleared together.
    var currentProtectionError by remember { mutableStateOf<LoadProtectionType?>(null) }
    
    // 警报对话框状态
    var showAlertDialog by remember { mutableStateOf(false) }
    // Empty strings stand for "no alert". All three fields are reset to empty when the alert
    // dialog is dismissed.
    var currentAlertType by remember { mutableStateOf("") }
    var currentAlertTitle by remember { mutableStateOf("") }
    var currentAlertMessage by remember { mutableStateOf("") }
    
    // 监听保护错误事件
    LaunchedEffect(Unit) {
        // 注册device repository到solar view model
        solarViewModel.setDeviceRepository(repository)
        
        // Each incoming error replaces the current one, so a second error that arrives while the
        // dialog is open changes the type shown rather than queueing a second dialog. Only
        // OVERHEAT is dropped here.
        bluetoothViewModel.bluetoothManager.setOnLoadProtectionError { protectionType ->
            // 过滤掉过温保护，不在APP内显示
            if (protectionType != LoadProtectionType.OVERHEAT) {
                currentProtectionError = protectionType
                showProtectionErrorDialog = true
            }
        }
        
        // 监听警报事件
        bluetoothViewModel.bluetoothManager.setOnAlertMessage { type, title, message ->
            // 过滤掉过温保护和温度恢复警报，不在APP内显示
            if (title != "系统过温保护" && title != "温度恢复") {
                // The filter compares the title text exactly, so a title that differs in any
                // character still opens the dialog. As with protection errors, a newer alert
                // overwrites the fields of one that is already showing.
                currentAlertType = type
                currentAlertTitle = title
                currentAlertMessage = message
                showAlertDialog = true
            }
        }
        
        // 监听日志事件
        bluetoothViewModel.bluetoothManager.setOnLogCountReceived { count ->
            solarViewModel.handleLogCountResponse(count)
        }
        
        // Log count and log payload responses arrive through separate callbacks and go to separate
        // view model methods. refreshLogsFromDevice, called after connecting and from the info
        // tab, is the request side of this exchange.
        bluetoothViewModel.bluetoothManager.setOnLogDataReceived { logData ->
            solarViewModel.parseLogDataResponse(logData)
        }
        
        // 监听活跃系统电压探测结果
        bluetoothViewModel.bluetoothManager.setOnActiveVoltageDetected { detectedVoltage ->
            solarViewModel.updateActiveSystemVoltage(detectedVoltage)
        }
    }
    
    // 当切换到数据页且时间有效性门控为有效时，触发Daily/Monthly查询
    val isTimeValidForStats = statsValidityUiState.isTimeValidForStats
    // This effect is separate from the energy query because it also keys on the time gate.
    // Example: the user connects while on the data tab, so energy and 48h voltage are queried at
    // once; the gate turns valid later, and only this effect restarts and queries the daily and
    // monthly records.
    LaunchedEffect(currentTab, connectionState, isTimeValidForStats) {
        if (currentTab == "data" && connectionState == ConnectionState.CONNECTED && isTimeValidForStats) {
            repository.queryDaily7()
            repository.queryMonthly12()
        }
    }
    
    // 连接成功后自动刷新日志
    LaunchedEffect(connectionState) {
        // The connected flag is pushed on every change. The stats gate is reset in both branches
        // below, so every connection-state change clears it.
        solarViewModel.updateConnectionStatus(connectionState == ConnectionState.CONNECTED)
        // 设备未连接时重置门控状态
        if (connectionState != ConnectionState.CONNECTED) {
            solarViewModel.resetStatsValidityForConnection()
        }
        if (connectionState == ConnectionState.CONNECTED) {
            // 连接后重置时间门控
            solarViewModel.resetStatsValidityForConnection()
            // 延迟1秒后刷新日志
            delay(1000)
            // If connectionState changes again within the 1000 ms delay, the effect is cancelled
            // during delay and this refresh never runs for the earlier connection.
            solarViewModel.refreshLogsFromDevice()
        }
    }

    // 容量测试进行中时自动读取测试状态（$CAPTEST,STATUS 随自动读取周期发送），结束后停止
    LaunchedEffect(batteryTestStatus.state) {
        // The uppercase comparison lets "charging" or "Discharging" match. Any other state,
        // including an empty one, turns the auto read off. The effect also runs on first
        // composition, so disable is called once at start when no test is running.
        when (batteryTestStatus.state.uppercase()) {
            "DISCHARGING", "CHARGING" -> bluetoothViewModel.enableCapTestAutoRead()
            else -> bluetoothViewModel.disableCapTestAutoRead()
        }
    }

    // 监听快连反馈，弹出 SnackBar
    LaunchedEffect(quickConnectStatus) {
        // Each new status restarts this effect and cancels the pending showSnackbar call, so the
        // newest status replaces the previous message. Snackbars from the other effects share the
        // same host and wait their turn.
        when (val status = quickConnectStatus) {
            is QuickConnectStatus.Scanning -> {
                snackbarHostState.showSnackbar(
                    message = "正在扫描设备...",
                    duration = SnackbarDuration.Short
                )
            }
            is QuickConnectStatus.Connecting -> {
                // Example: an address of "AA:BB:CC:DD:EE:FF" splits into six parts; take(2) keeps
                // "AA" and "BB", and joining gives "AABB". An address without colons is shown
                // whole.
                val shortAddr = status.deviceAddress.split(":").take(2).joinToString("")
                snackbarHostState.showSnackbar(
                    message = "正在连接 ${status.deviceName} ($shortAddr)...",
                    duration = SnackbarDuration.Short
                )
            }
            is QuickConnectStatus.Connected -> {
                val shortAddr = status.deviceAddress.split(":").take(2).joinToString("")
                snackbarHostState.showSnackbar(
                    message = "已连接 ${status.deviceName} ($shortAddr)",
                    duration = SnackbarDuration.Short
                )
            }
            is QuickConnectStatus.Failed -> {
                // The failure reason is shown exactly as given, without a StringResources lookup,
                // and with the long duration.
                snackbarHostState.showSnackbar(
                    message = status.reason,
                    duration = SnackbarDuration.Long
                )
            }
            is QuickConnectStatus.Idle -> { /* no-op */ }
        }
    }

    // 恢复出厂设置后提示重新连接，按当前语言显示
    LaunchedEffect(factoryResetReconnectNoticeToken, currentLanguage) {
        // Consume is called only after showSnackbar returns. If the language changes while the
        // notice is still on screen, the effect restarts before the token is consumed and shows
        // the notice again in the new language.
        if (factoryResetReconnectNoticeToken > 0) {
            val msg = StringResources.getString("factoryResetReconnectTip", currentLanguage)
            snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Long)
            bluetoothViewModel.consumeFactoryResetReconnectNotice()
        }
    }

    // 均衡充电确认消息
    LaunchedEffect(equalizationMessage) {
        // Copied to a local value because a delegated property cannot be smart-cast to non-null.
        // Consume runs after the snackbar is dismissed, which clears the message and stops a
        // repeat.
        val msg = equalizationMessage
        if (msg != null) {
            snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Short)
            bluetoothViewModel.consumeEqualizationMessage()
        }
    }

    // 用户通知事件，按当前语言显示
    LaunchedEffect(userNotifyEvent, currentLanguage) {
        // Same pattern as the equalization message, plus the language key. A language change
        // before consumption shows the message again in the new language.
        val evt = userNotifyEvent
        if (evt != null) {
            val msg = StringResources.getString(evt.second, currentLanguage)
            snackbarHostState.showSnackbar(msg, duration = SnackbarDuration.Long)
            bluetoothViewModel.consumeUserNotifyEvent()
        }
    }

    // systemBarsPadding is applied to the Scaffold itself. The inner Box lets every dialog and
    // page declared after the Column be drawn on top of it.
    Scaffold(
        modifier = Modifier.fillMaxSize().systemBarsPadding(),
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        
        Box(modifier = Modifier.fillMaxSize()) {
            // The content Box uses weight(1f), so it takes the height that remains between the top
            // bar and the bottom navigation.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // 顶部应用栏
                SolarTopAppBar(
                    titleKey = "appTitle",
                    currentLanguage = currentLanguage,
                    onSystemSettingsClick = { solarViewModel.showSystemSettings() },
                    onBluetoothManagerClick = { solarViewModel.showBluetoothPage() },
                    onQuickConnectClick = {
                        if (!bluetoothViewModel.hasRequiredPermissions()) {
                            // Each tap advances at most one step. It asks for permissions first,
                            // then asks to enable Bluetooth, and starts quickAutoConnect only when
                            // both checks already pass.
                            onRequestPermissions(bluetoothViewModel.getRequiredPermissions())
                        } else if (!bluetoothViewModel.isBluetoothEnabled()) {
                            onEnableBluetooth()
                        } else {
                            bluetoothViewModel.quickAutoConnect()
                        }
                    },
                    connectionState = connectionState,
                    isQuickConnecting = quickConnectStatus is QuickConnectStatus.Scanning
                            || quickConnectStatus is QuickConnectStatus.Connecting
                )
                
                // 主要内容区域
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    // These keys must match what SolarBottomNavigation passes to setCurrentTab,
                    // and also the "data" checks in the effects above.
                    when (currentTab) {
                        "home" -> {
                            // Receives both the view model's controllerData and the raw solarData.
                            // Refresh goes to bluetoothViewModel, while the load toggle goes
                            // through the solar view model.
                            HomeTab(
                                controllerData = controllerData,
                                bluetoothData = solarData,
                                batteryTestStatus = batteryTestStatus,
                                connectionState = connectionState,
                                language = currentLanguage,
                                onLoadToggle = { solarViewModel.toggleLoadAndUsbLinked() },
                                onRefreshData = { bluetoothViewModel.refreshData() },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        "data" -> {
                            // Every query callback here goes through the shared repository, except
                            // onBluetoothCommand, which sends a raw command through
                            // bluetoothViewModel.
                            DataTab(
                                realtimeDataPoints = realtimeDataPoints,
                                solarData = solarData,
                                controllerData = controllerData,
                                productCapabilities = productCapabilities,
                                capacityMeterData = capacityMeterData,
                                statsValidityUiState = statsValidityUiState,
                                dailyRecords = dailyRecords,
                                monthlyRecords = monthlyRecords,
                                voltHistoryPoints = voltHistoryPoints,
                                currentLanguage = currentLanguage,
                                mpptTestStatus = mpptTestStatus,
                                onBluetoothCommand = { command -> bluetoothViewModel.sendCommand(command) },
                                onRefreshData = { repository.queryEnergy() },
                                onQueryDaily = { repository.queryDaily7() },
                                onQueryMonthly = { repository.queryMonthly12() },
                                onQueryVolt48H = { repository.queryVolt48H() },
                                onClearVolt48H = { repository.clearVolt48H() },
                                onQueryHcntNow = { repository.triggerHourlySnapshot() },
                                onQueryDcntNow = { repository.triggerDailyArchive() },
                                onClearStats = { repository.clearStatistics() },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        "settings" -> {
                            // The voltage choices come from supportedVoltagesForUi rather than a
                            // fixed list. Edits go to the solar view model, while commands and
                            // equalization go through bluetoothViewModel.
                            SettingsTab(
                                controllerData = controllerData,
                                bluetoothData = solarData,
                                language = currentLanguage,
                                systemVoltages = supportedVoltagesForUi,
                                batteryTypeDropdownExpandRequestToken = batteryTypeDropdownExpandRequestToken,
                                onBatteryTypeDropdownExpandRequestConsumed = { solarViewModel.consumeBatteryTypeDropdownExpandRequest() },
                                onBatteryDataChange = { solarViewModel.updateBatteryData(it) },
                                onLoadDataChange = { solarViewModel.updateLoadData(it) },
                                onUsbDataChange = { solarViewModel.updateUsbData(it) },
                                onSendCommand = { command -> bluetoothViewModel.sendCommand(command) },
                                onStartEqualization = { bluetoothViewModel.startEqualization() },
                                onStopEqualization = { bluetoothViewModel.stopEqualization() },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        "capacity" -> {
                            // Commands sent from this tab change batteryTestStatus, and its state
                            // drives the effect above that switches the CAPTEST status auto read
                            // on and off.
                            CapacityTab(
                                bluetoothData = solarData,
                                batteryTestDataPoints = batteryTestDataPoints,
                                batteryTestStatus = batteryTestStatus,
                                language = currentLanguage,
                                modifier = Modifier.fillMaxSize(),
                                onSendCommand = { command -> bluetoothViewModel.sendCommand(command) },
                                onClearTestData = { solarViewModel.clearBatteryTestData() }
                            )
                        }
                        "info" -> {
                            // Receives connection status as a Boolean derived from
                            // connectionState, not the state itself.
                            InfoTab(
                                data = controllerData,
                                solarData = solarData,
                                isConnected = connectionState == ConnectionState.CONNECTED,
                                currentLanguage = currentLanguage,
                                logEvents = logEvents,
                                statistics = statistics,
                                onClearLogs = { solarViewModel.clearLogs() },
                                onRefreshLogs = { solarViewModel.refreshLogsFromDevice() },
                                onBluetoothCommand = { command -> bluetoothViewModel.sendCommand(command) },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
                
                // 底部导航栏
                SolarBottomNavigation(
                    currentTab = currentTab,
                    language = currentLanguage,
                    onTabSelected = { solarViewModel.setCurrentTab(it) }
                )
            }
            
            // 系统设置对话框
            if (showSystemSettings) {
                // Both onDebugMode and onSystemInfo hide this dialog before opening the next
                // screen, so the two are never shown together. Debug mode goes through the
                // password dialog first.
                SystemSettingsDialog(
                    currentLanguage = currentLanguage,
                    onLanguageChanged = { solarViewModel.setLanguage(it) },
                    onDismiss = { solarViewModel.hideSystemSettings() },
                    onDebugMode = {
                        solarViewModel.hideSystemSettings()
                        // 显示密码输入对话框
                        showDebugPasswordDialog = true
                    },
                    onSystemInfo = {
                        solarViewModel.hideSystemSettings()
                        solarViewModel.showSystemInfoPage()
                    }
                )
            }
            
            // 保护错误对话框
            if (showProtectionErrorDialog && currentProtectionError != null) {
                // The non-null check in the condition is what the !! below relies on. Restore
                // clears the dialog state before sending the "LOAD_ON" command.
                LoadProtectionErrorDialog(
                    errorType = currentProtectionError!!,
                    onDismiss = { 
                        showProtectionErrorDialog = false
                        currentProtectionError = null
                    },
                    onRestoreLoad = {
                        showProtectionErrorDialog = false
                        currentProtectionError = null
                        // 发送负载开启命令
                        bluetoothViewModel.sendCommand("LOAD_ON")
                    },
                    language = currentLanguage
                )
            }
            
            // 警报对话框
            if (showAlertDialog) {
                // Dismissing resets all three text fields to empty and hides the dialog.
                AlertMessageDialog(
                    alertType = currentAlertType,
                    title = currentAlertTitle,
                    message = currentAlertMessage,
                    onDismiss = { 
                        showAlertDialog = false
                        currentAlertType = ""
                        currentAlertTitle = ""
                        currentAlertMessage = ""
                    }
                )
            }

            // 电池类型选择引导（无跳过按钮）
            if (showBatterySetupGuideDialog) {
                // An empty onDismissRequest means taps outside the dialog and the back button do
                // nothing. The dialog goes away only when confirmBatterySetupGuide changes the
                // view model flag.
                AlertDialog(
                    onDismissRequest = { /* 不允许点击外部关闭 */ },
                    confirmButton = {
                        Button(onClick = { solarViewModel.confirmBatterySetupGuide(currentLanguage) }) {
                            Text(StringResources.getString("batterySetupGuideConfirm", currentLanguage))
                        }
                    },
                    title = {
                        Text(StringResources.getString("batterySetupGuideTitle", currentLanguage))
                    },
                    text = {
                        Text(StringResources.getString("batterySetupGuideMessage", currentLanguage))
                    }
                )
            }
            
            // 蓝牙管理页面
            if (showBluetoothPage) {
                // Gets both view models directly rather than selected values. Closing it only
                // clears the page flag in the solar view model.
                BluetoothManagerPage(
                    viewModel = bluetoothViewModel,
                    uiViewModel = solarViewModel,
                    productCapabilities = productCapabilities,
                    currentLanguage = currentLanguage,
                    onBackClick = { solarViewModel.hideBluetoothPage() }
                )
            }
            
            // 调试密码输入对话框
            if (showDebugPasswordDialog) {
                // On success, the dialog is hidden and then the view model is asked to show the
                // debug page.
                DebugPasswordDialog(
                    currentLanguage = currentLanguage,
                    onDismiss = { showDebugPasswordDialog = false },
                    onSuccess = {
                        showDebugPasswordDialog = false
                        solarViewModel.showDebugPage()
                    }
                )
            }
            
            // 调试页面
            if (showDebugPage) {
                DebugPage(
                    bluetoothViewModel = bluetoothViewModel,
                    solarViewModel = solarViewModel,
                    language = currentLanguage,
                    onDismiss = { solarViewModel.hideDebugPage() }
                )
            }
            
            // 系统信息页面
            if (showSystemInfoPage) {
                // The backslash escapes $ so Kotlin sends the literal text instead of reading a
                // string template. The reconnect snackbar after a reset is driven separately by
                // factoryResetReconnectNoticeToken.
                SystemInfoPage(
                    deviceInfo = controllerData.deviceInfo,
                    productCapabilities = productCapabilities,
                    language = currentLanguage,
                    onDismiss = { solarViewModel.hideSystemInfoPage() },
                    onRequestVersion = {
                        // 调用查询版本号方法
                        bluetoothViewModel.requestVersionInfo()
                    },
                    onFactoryReset = {
                        // 恢复出厂设置命令 ($CFG,FACTORY_RESET)
                        bluetoothViewModel.sendCommand("\$CFG,FACTORY_RESET")
                    }
                )
            }
            
        }
    }
}
