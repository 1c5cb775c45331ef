/*
 * Holds the app-wide UI state for a Bluetooth solar charge controller as StateFlows, with one
 * SolarControllerData snapshot that every writer replaces through copy() rather than changing in
 * place. Decoded Bluetooth frames arrive through syncDataFromBluetooth. It maps each frame onto
 * the previous snapshot, refreshes product capabilities when the model changes, feeds the realtime
 * history and decides whether the first-power-on battery guide shows. Outgoing commands go through
 * the DeviceRepository, so setDeviceRepository must run first or commands are dropped. Device logs
 * are fetched as a count, then as batched GET_DATA requests whose replies parseLogDataResponse
 * merges, deduplicates and caps at 200.
 */
package com.example.ble_demo

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.data.DeviceRepository
import com.example.ble_demo.data.RealtimeDataManager
import com.example.ble_demo.data.RealtimeDataPoint
import com.example.ble_demo.data.RealtimeStatistics
import com.example.ble_demo.model.BatteryData
import com.example.ble_demo.model.BatteryStatus
import com.example.ble_demo.model.BatteryTestStatus
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.CapacityMeterData
import com.example.ble_demo.model.ChargingStage
import com.example.ble_demo.model.DailyStatRecord
import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.model.LoadData
import com.example.ble_demo.model.LoadMode
import com.example.ble_demo.model.LogEvent
import com.example.ble_demo.model.LogEventType
import com.example.ble_demo.model.MonthlyStatRecord
import com.example.ble_demo.model.MpptData
import com.example.ble_demo.model.MpptTestStatus
import com.example.ble_demo.model.SolarControllerData
import com.example.ble_demo.model.SolarPanelData
import com.example.ble_demo.model.StatisticsData
import com.example.ble_demo.model.StatsValidityUiState
import com.example.ble_demo.model.SystemTimeData
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.model.TemperatureData
import com.example.ble_demo.model.TemperatureStatus
import com.example.ble_demo.model.TimerSegment
import com.example.ble_demo.model.UsbData
import com.example.ble_demo.model.UsbVoltage
import com.example.ble_demo.model.VoltHistoryPoint
import com.example.ble_demo.ui.components.VoltageCapacityPoint
import com.example.ble_demo.utils.ProductCapabilities
import com.example.ble_demo.utils.ProductCapabilitiesManager
import java.util.Calendar
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Extends AndroidViewModel so the Application can open SharedPreferences. All state lives in
 * memory for the lifetime of the ViewModel, except the language choice, which is persisted.
 */
class SolarControllerViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val LANGUAGE_PREFS_NAME = "app_language_preferences"
        private const val KEY_APP_LANGUAGE = "app_language"

        /**
         * Resolves the language to only "zh" or "en". A stored value other than "zh" becomes "en".
         * When nothing is stored, the system locale decides and the result is written back, so
         * later launches read the stored choice instead of checking the locale again. Example:
         * stored "fr" gives "en"; nothing stored on a device whose locale language is "zh" saves
         * and returns "zh".
         */
        private fun loadInitialLanguage(preferences: SharedPreferences): String {
            val savedLanguage = preferences.getString(KEY_APP_LANGUAGE, null)
            if (savedLanguage != null) {
                return if (savedLanguage == "zh") "zh" else "en"
            }

            val systemLanguage = java.util.Locale.getDefault().language
            val defaultLanguage = if (systemLanguage.equals("zh", ignoreCase = true)) {
                "zh"
            } else {
                "en"
            }
            // apply() writes asynchronously, so the value is returned without waiting for the
            // write to reach disk.
            preferences.edit().putString(KEY_APP_LANGUAGE, defaultLanguage).apply()
            return defaultLanguage
        }
    }

    // 设备仓库引用，用于向设备发送命令
    private var repository: DeviceRepository? = null

    /**
     * Until this is called, every repository?.sendCommand call and the config-flag resets in
     * syncDataFromBluetooth do nothing. Calling it again replaces the previous repository.
     */
    fun setDeviceRepository(repo: DeviceRepository) {
        repository = repo
    }

    /**
     * Starts from the zeroed default snapshot. Each writer below swaps in a whole new object, so
     * collectors see one complete SolarControllerData per update.
     */
    private val _controllerData = MutableStateFlow(createDefaultControllerData())
    val controllerData: StateFlow<SolarControllerData> = _controllerData.asStateFlow()

    /**
     * Tabs are plain string ids: "home" at start, and openBatterySettingsFromGuide switches to
     * "settings".
     */
    private val _currentTab = MutableStateFlow("home")
    val currentTab: StateFlow<String> = _currentTab.asStateFlow()

    // Battery Test相关状态
    private val _batteryTestDataPoints = MutableStateFlow<List<VoltageCapacityPoint>>(emptyList())
    val batteryTestDataPoints: StateFlow<List<VoltageCapacityPoint>> = _batteryTestDataPoints.asStateFlow()

    private val _batteryTestStatus = MutableStateFlow(BatteryTestStatus())
    val batteryTestStatus: StateFlow<BatteryTestStatus> = _batteryTestStatus.asStateFlow()

    // 保存最后一次有效的测试数据（用于测试完成后显示）
    private val _lastValidBatteryTestData = MutableStateFlow<BatteryTestStatus?>(null)

    // MPPT Test相关状态
    private val _mpptTestStatus = MutableStateFlow(MpptTestStatus())
    val mpptTestStatus: StateFlow<MpptTestStatus> = _mpptTestStatus.asStateFlow()
    
    // Capacity Meter相关状态
    private val _capacityMeterData = MutableStateFlow(CapacityMeterData())
    val capacityMeterData: StateFlow<CapacityMeterData> = _capacityMeterData.asStateFlow()

    // 页面显示状态管理
    private val _showSystemSettings = MutableStateFlow(false)
    val showSystemSettings: StateFlow<Boolean> = _showSystemSettings.asStateFlow()

    private val _showBluetoothPage = MutableStateFlow(false)
    val showBluetoothPage: StateFlow<Boolean> = _showBluetoothPage.asStateFlow()

    private val _showDebugPage = MutableStateFlow(false)
    val showDebugPage: StateFlow<Boolean> = _showDebugPage.asStateFlow()

    private val _showSystemInfoPage = MutableStateFlow(false)
    val showSystemInfoPage: StateFlow<Boolean> = _showSystemInfoPage.asStateFlow()

    private val languagePreferences: SharedPreferences = application.getSharedPreferences(LANGUAGE_PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Relies on languagePreferences being initialised on the line above, because property
     * initialisers run in declaration order; moving this before it would read an uninitialised
     * field.
     */
    private val _currentLanguage = MutableStateFlow(loadInitialLanguage(languagePreferences))
    val currentLanguage: StateFlow<String> = _currentLanguage.asStateFlow()
    /**
     * Kept newest first by index with at most 200 entries. parseLogDataResponse writes it;
     * clearLogs, handleLogCountResponse and onFactoryResetCompleted empty it.
     */
    private val _logEvents = MutableStateFlow<List<LogEvent>>(emptyList())
    val logEvents: StateFlow<List<LogEvent>> = _logEvents.asStateFlow()

    private val _statistics = MutableStateFlow(StatisticsData())
    val statistics: StateFlow<StatisticsData> = _statistics.asStateFlow()
    private val _dailyRecords = MutableStateFlow<List<DailyStatRecord>>(emptyList())
    val dailyRecords: StateFlow<List<DailyStatRecord>> = _dailyRecords.asStateFlow()
    private val _monthlyRecords = MutableStateFlow<List<MonthlyStatRecord>>(emptyList())
    val monthlyRecords: StateFlow<List<MonthlyStatRecord>> = _monthlyRecords.asStateFlow()

    private val _voltHistoryPoints = MutableStateFlow<List<VoltHistoryPoint>>(emptyList())
    val voltHistoryPoints: StateFlow<List<VoltHistoryPoint>> = _voltHistoryPoints.asStateFlow()

    private val _statsValidityUiState = MutableStateFlow(StatsValidityUiState())
    val statsValidityUiState: StateFlow<StatsValidityUiState> = _statsValidityUiState.asStateFlow()

    // REALTIME数据管理器
    private val realtimeDataManager = RealtimeDataManager()
    /**
     * Exposed straight from RealtimeDataManager. This ViewModel only adds points in
     * syncDataFromBluetooth and clears them in clearRealtimeData.
     */
    val realtimeDataPoints: StateFlow<List<RealtimeDataPoint>> = realtimeDataManager.realtimeDataPoints
    val realtimeStatistics: StateFlow<RealtimeStatistics> = realtimeDataManager.statistics

    // REALTIME数据管理方法
    fun getRealtimeDataCount(): Int = realtimeDataManager.getDataPointCount()
    fun getLatestRealtimeDataPoint(): RealtimeDataPoint? = realtimeDataManager.getLatestDataPoint()

    fun getRecentRealtimeDataPoints(count: Int): List<RealtimeDataPoint> =
        realtimeDataManager.getRecentDataPoints(count)

    fun getRealtimeDataPointsInRange(startTime: Long, endTime: Long): List<RealtimeDataPoint> =
        realtimeDataManager.getDataPointsInRange(startTime, endTime)

    
    // ============ 产品能力管理 ============
    private val _productCapabilities = MutableStateFlow(ProductCapabilitiesManager.getCapabilities(null))
    /**
     * Starts from getCapabilities(null) until a product model arrives. syncDataFromBluetooth
     * replaces it together with _supportedVoltagesForUi, so the voltage list always matches these
     * capabilities.
     */
    val productCapabilities: StateFlow<ProductCapabilities> = _productCapabilities.asStateFlow()

    // 当前产品支持的系统电压列表，供电池参数 UI 直接消费。
    private val _supportedVoltagesForUi = MutableStateFlow<List<SystemVoltage>>(
        ProductCapabilitiesManager.getSupportedVoltagesForUi(_productCapabilities.value)
    )
    val supportedVoltagesForUi: StateFlow<List<SystemVoltage>> = _supportedVoltagesForUi.asStateFlow()

    // 蓝牙设置
    private val _isBluetoothEnabled = MutableStateFlow(false)
    val isBluetoothEnabled: StateFlow<Boolean> = _isBluetoothEnabled.asStateFlow()
    
    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    // 首次上电电池引导状态
    private val _showBatterySetupGuideDialog = MutableStateFlow(false)
    val showBatterySetupGuideDialog: StateFlow<Boolean> = _showBatterySetupGuideDialog.asStateFlow()

    // 引导跳转到电池设置后，定向展开电池类型下拉框
    private val _batteryTypeDropdownExpandRequestToken = MutableStateFlow(0)
    /**
     * openBatterySettingsFromGuide increments the token, so each request is a new value a
     * collector can react to. 0 means no pending request, and
     * consumeBatteryTypeDropdownExpandRequest returns it to 0.
     */
    val batteryTypeDropdownExpandRequestToken: StateFlow<Int> = _batteryTypeDropdownExpandRequestToken.asStateFlow()
    /**
     * Epoch millis of the last frame carrying battery config, or 0 when none has arrived since the
     * last disconnect or factory reset.
     */
    private var batteryConfigReceivedTime: Long = 0L
    /**
     * Per-connection guide flags. "Shown" keeps the dialog from reopening on every config frame.
     * "Completed" suppresses it once the device reports no setup needed or a save succeeds. Both
     * reset on disconnect and factory reset.
     */
    private var batteryGuideShownThisConnection: Boolean = false
    private var batteryGuideCompletedThisConnection: Boolean = false

    init {
        initializeData()
    }

    /**
     * Zeroed measurements with placeholder load, protection and USB settings, shown before the
     * first frame is mapped. The load starts with four disabled timer segments, and lastUpdateTime
     * is the moment this ViewModel was created.
     */
    private fun createDefaultControllerData(): SolarControllerData = SolarControllerData(
        isConnected = false,
        battery = BatteryData(
            voltage = 0.0f,
            current = 0.0f,
            capacity = 0,
            status = BatteryStatus.NORMAL,
            isCharging = false,
            chargeState = ChargingStage.PRECHARGE,
            type = BatteryType.SEALED,
            systemVoltage = SystemVoltage.AUTO
        ),
        solarPanel = SolarPanelData(
            voltage = 0.0f,
            current = 0.0f,
            power = 0.0f,
            todayGeneration = 0.0f,
            totalGeneration = 0.0f
        ),
        load = LoadData(
            voltage = 0.0f,
            current = 0.0f,
            power = 0.0f,
            isOn = false,
            mode = LoadMode.MANUAL,
            autoOnVoltage = 13.0f,
            autoOffVoltage = 11.5f,
            autoVoltageDelay = 300,
            timerSegments = listOf(
                TimerSegment(enabled = false, startHour = 0, startMinute = 0, durationMinutes = 0),
                TimerSegment(enabled = false, startHour = 0, startMinute = 0, durationMinutes = 0),
                TimerSegment(enabled = false, startHour = 0, startMinute = 0, durationMinutes = 0),
                TimerSegment(enabled = false, startHour = 0, startMinute = 0, durationMinutes = 0)
            ),
            protectionEnabled = true,
            protectionLowVoltage = 11.2f,
            protectionLowReturn = 12.6f,
            protectionUltraLowStandby = 10.5f,
            protectionOvercurrent = 30.0f,
            protectionOverheat = 85,
            protectionOverheatRecovery = 80
        ),
        usb = UsbData(
            voltage = 0.0f,
            current = 0.0f,
            isOn = false,
            outputVoltage = UsbVoltage.V5_0,
            currentLimit = 2.0f,
            lowVoltageDisconnect = 10.5f,
            lowVoltageReturn = 12.0f
        ),
        temperature = TemperatureData(
            internal = 0.0f,
            external = 0.0f,
            status = TemperatureStatus.NORMAL
        ),
        deviceInfo = DeviceInfo(),
        systemTime = SystemTimeData(
            currentTime = 0L,
            lastUpdateTime = System.currentTimeMillis(),
            syncDateTime = 0L,
            mobileDevice = false,
            timeZoneId = ""
        ),
        mppt = MpptData(
            algorithm = "P&O",
            state = "OFF",
            direction = "HOLD",
            oscillationCount = 0,
            stableCount = 0,
            efficiency = 0.0f,
            powerGain = 0.0f,
            pwmValue = 0
        )
    )

    fun setCurrentTab(tab: String) {
        _currentTab.value = tab
    }

    /**
     * Uses the same normalisation as loadInitialLanguage, so anything but exactly "zh" is stored
     * as "en"; for example "zh-TW" becomes "en".
     */
    fun setLanguage(language: String) {
        val normalizedLanguage = if (language == "zh") "zh" else "en"
        _currentLanguage.value = normalizedLanguage
        languagePreferences.edit().putString(KEY_APP_LANGUAGE, normalizedLanguage).apply()
    }

    /**
     * On connect the time data is kept as is. On disconnect the time section is rebuilt from
     * SystemTimeData defaults, carrying over only the local update time and the three time-zone
     * fields, so device clock values from the old connection are not shown.
     */
    fun updateConnectionStatus(isConnected: Boolean) {
        val currentTime = _controllerData.value.systemTime
        _controllerData.value = _controllerData.value.copy(
            isConnected = isConnected,
            systemTime = if (isConnected) {
                currentTime
            } else {
                // 断开时仅保留本地更新时间与时区信息，其余时间字段清零
                SystemTimeData(
                    lastUpdateTime = currentTime.lastUpdateTime, timeZone = currentTime.timeZone,
                    timeZoneId = currentTime.timeZoneId, timeZoneOffsetMinutes = currentTime.timeZoneOffsetMinutes
                )
            }
        )

        // 断开时清理首次引导上下文，避免误触发到下一次连接
        if (!isConnected) {
            // Clearing these means the next connection evaluates the first-power-on guide from
            // scratch instead of inheriting "already shown" from the previous device.
            batteryConfigReceivedTime = 0L
            batteryGuideShownThisConnection = false
            batteryGuideCompletedThisConnection = false
            _showBatterySetupGuideDialog.value = false
        }
    }

    /**
     * Each section setter swaps one sub-object and takes every other section from the current
     * snapshot.
     */
    fun updateBatteryData(batteryData: BatteryData) {
        _controllerData.value = _controllerData.value.copy(battery = batteryData)
    }

    fun updateSolarPanelData(solarPanelData: SolarPanelData) {
        _controllerData.value = _controllerData.value.copy(solarPanel = solarPanelData)
    }

    fun updateLoadData(loadData: LoadData) {
        _controllerData.value = _controllerData.value.copy(load = loadData)
    }

    fun updateUsbData(usbData: UsbData) {
        _controllerData.value = _controllerData.value.copy(usb = usbData)
    }

    fun updateTemperatureData(temperatureData: TemperatureData) {
        _controllerData.value = _controllerData.value.copy(temperature = temperatureData)
    }

    fun updateSystemTimeData(systemTimeData: SystemTimeData) {
        _controllerData.value = _controllerData.value.copy(systemTime = systemTimeData)
    }

    // 同步蓝牙数据到控制器数据
    fun syncDataFromBluetooth(bluetoothData: BluetoothSolarData) {
        // Captured before publishing, so the product-model comparison below sees the model shown
        // until now, not the freshly mapped one.
        val previousData = _controllerData.value
        // The mapper receives the previous snapshot as currentData, so its result is built
        // relative to the last published state.
        val freshControllerData = com.example.ble_demo.data.SolarDataMapper.mapToControllerData(
            bluetoothData = bluetoothData,
            currentData = previousData
        )

        // Capabilities are looked up only when the frame carries a model other than the "未知"
        // placeholder that also differs from the current one, such as the first real model after
        // connecting. Repeated frames for the same model skip the lookup.
        if (bluetoothData.productModel != "未知" && bluetoothData.productModel != previousData.deviceInfo.productModel) {
            val newCaps = ProductCapabilitiesManager.getCapabilities(bluetoothData.productModel)
            _productCapabilities.value = newCaps
            _supportedVoltagesForUi.value = ProductCapabilitiesManager.getSupportedVoltagesForUi(newCaps)
            android.util.Log.d("SolarControllerViewModel", "产品能力已更新: ${newCaps.displayName}")
        }

        // Published after the capability update, so a collector that sees the new model's data
        // already has its capabilities available.
        _controllerData.value = freshControllerData

        android.util.Log.d(
            "SolarControllerViewModel",
            "控制器数据已更新 - 电池: ${freshControllerData.battery.voltage}V, 太阳能: ${freshControllerData.solarPanel.power}W, 负载: ${freshControllerData.load.power}W"
        )

        // The repository's received flags are reset once handled here. This frame's
        // batteryConfigReceived value is still what drives the guide decision further down.
        if (bluetoothData.batteryConfigReceived) {
            batteryConfigReceivedTime = System.currentTimeMillis()
            repository?.resetBatteryConfigReceivedFlag()
        }
        if (bluetoothData.loadConfigReceived) {
            repository?.resetLoadConfigReceivedFlag()
        }

        // Every synced frame adds one realtime point from the snapshot just published, including
        // frames that return early below.
        realtimeDataManager.addDataPoint(_controllerData.value)

        // The guide is judged only on frames carrying battery config, and only when the setup flag
        // came with them. Otherwise the current guide state is left untouched.
        if (bluetoothData.batteryConfigReceived) {
            if (!bluetoothData.batterySetupFlagReceived) {
                android.util.Log.w(
                    "SolarControllerViewModel",
                    "首次上电引导标志缺失：忽略本次引导判定，等待完整电池配置"
                )
                return
            }

            // 设备明确要求完成首次上电引导时，触发弹窗
            // 否则标记已完成并保持关闭，避免非首次/普通更新误弹窗
            if (bluetoothData.batterySetupRequired) {
                // Shows at most once per connection. After the user dismisses it, later frames
                // that still say setup is required do not reopen it until a disconnect or factory
                // reset clears the flags.
                if (!batteryGuideCompletedThisConnection && !batteryGuideShownThisConnection) {
                    batteryGuideShownThisConnection = true
                    _showBatterySetupGuideDialog.value = true
                    android.util.Log.d(
                        "SolarControllerViewModel",
                        "首次上电引导触发：需要用户选择电池类型"
                    )
                }
            } else {
                // A device reporting that no setup is needed marks the guide completed for the
                // rest of the connection and closes any open dialog.
                batteryGuideCompletedThisConnection = true
                _showBatterySetupGuideDialog.value = false
            }
        }
    }


    /**
     * 更新当前激活的系统电压
     * @param activeVoltage 激活的系统电压
     */
    fun updateActiveSystemVoltage(activeVoltage: SystemVoltage) {
        // Changes only activeSystemVoltage. The configured systemVoltage in the same BatteryData
        // stays as it was.
        val currentBattery = _controllerData.value.battery
        _controllerData.value = _controllerData.value.copy(
            battery = currentBattery.copy(activeSystemVoltage = activeVoltage)
        )
        android.util.Log.d("SolarControllerViewModel", "[激活电压] 已更新当前激活电压为: $activeVoltage")
    }

    /**
     * Closes the dialog, switches to the "settings" tab, then bumps the token to request the
     * battery type dropdown. It does not mark the guide completed; that happens only in
     * onBatterySetupSavedSuccessfully or on a frame saying setup is not required.
     */
    fun openBatterySettingsFromGuide() {
        _showBatterySetupGuideDialog.value = false
        _currentTab.value = "settings"
        _batteryTypeDropdownExpandRequestToken.value = _batteryTypeDropdownExpandRequestToken.value + 1
    }

    /** First-power-on guide confirmed: same as openBatterySettingsFromGuide (language is not needed). */
    fun confirmBatterySetupGuide(language: String) = openBatterySettingsFromGuide()

    /**
     * Returns the token to 0 once the request has been handled, so the next
     * openBatterySettingsFromGuide sets it to 1 again.
     */
    fun consumeBatteryTypeDropdownExpandRequest() {
        if (_batteryTypeDropdownExpandRequestToken.value != 0) {
            _batteryTypeDropdownExpandRequestToken.value = 0
        }
    }

    /**
     * Hides the dialog without marking it completed. The shown flag keeps it closed for the rest
     * of this connection.
     */
    fun dismissBatterySetupGuideDialog() {
        _showBatterySetupGuideDialog.value = false
    }

    /**
     * Marks the guide completed, so frames that still report setup required during this connection
     * do not reopen it.
     */
    fun onBatterySetupSavedSuccessfully() {
        batteryGuideCompletedThisConnection = true
        _showBatterySetupGuideDialog.value = false
        android.util.Log.d(
            "SolarControllerViewModel",
            "首次上电引导完成：已收到电池参数写入成功响应"
        )
    }

    /**
     * Clears the guide context as a disconnect does, plus the local log and the daily and monthly
     * lists, so records from before the reset are not mixed with what the device sends afterwards.
     * The controller snapshot and realtime history are kept.
     */
    fun onFactoryResetCompleted() {
        batteryConfigReceivedTime = 0L
        batteryGuideShownThisConnection = false
        batteryGuideCompletedThisConnection = false
        _showBatterySetupGuideDialog.value = false
        _logEvents.value = emptyList()
        _dailyRecords.value = emptyList()
        _monthlyRecords.value = emptyList()
        android.util.Log.d(
            "SolarControllerViewModel",
            "恢复出厂完成：已重置本地会话状态，等待设备参数重新下发"
        )
    }

    // 同步时间数据从蓝牙数据
    fun syncTimeDataFromBluetooth(bluetoothData: BluetoothSolarData) {
        // Maps only the time fields, using the current SystemTimeData as the base, and replaces
        // just the systemTime section.
        val timeData = com.example.ble_demo.data.SolarDataMapper.mapTimeData(
            bluetoothData = bluetoothData,
            currentSystemTime = _controllerData.value.systemTime
        )
        updateSystemTimeData(timeData)
    }

    // 页面显示控制
    fun showSystemSettings() {
        // Each page flag is independent; showing one page does not hide the others.
        _showSystemSettings.value = true
    }

    fun hideSystemSettings() {
        _showSystemSettings.value = false
    }

    fun showBluetoothPage() {
        _showBluetoothPage.value = true
    }

    fun hideBluetoothPage() {
        _showBluetoothPage.value = false
    }

    fun showDebugPage() {
        _showDebugPage.value = true
    }

    fun hideDebugPage() {
        _showDebugPage.value = false
    }

    fun showSystemInfoPage() {
        _showSystemInfoPage.value = true
    }

    fun hideSystemInfoPage() {
        _showSystemInfoPage.value = false
    }

    /**
     * The local list is emptied right after the command is handed to the repository, without
     * waiting for the device to confirm. With no repository set, only the local list is cleared.
     */
    fun clearLogs() {
        // 发送清空日志命令到设备
        repository?.sendCommand("\$LOG,CLEAR")
        // 清空本地日志列表
        _logEvents.value = emptyList()
    }


    /**
     * Asks only for the count. The entries themselves are requested by handleLogCountResponse.
     */
    fun refreshLogsFromDevice() {
        // 发送获取日志数量命令到设备
        repository?.sendCommand("\$LOG,GET_COUNT")
    }

    /**
     * Parses one reply of semicolon-separated entries and merges them into _logEvents. Entries
     * with fewer than four fields, or with a non-numeric index, timestamp or type, are skipped,
     * and a non-numeric value becomes 0. Replies with any other prefix are ignored. Any exception
     * is logged and leaves the list unchanged.
     */
    fun parseLogDataResponse(data: String) {
        try {
            // 解析格式: $LOG_DATA,idx,ts,type,val,summary;idx,ts,type,val,summary...
            if (data.startsWith("\$LOG_DATA,")) {
                // 10 is the length of the "$LOG_DATA," prefix. For example,
                // "$LOG_DATA,3,1000,2,95,0;" yields the payload "3,1000,2,95,0;".
                val payload = data.substring(10).trim() // 去掉 "$LOG_DATA," 并去除首尾空格
                val logEntries = payload.split(";")

                val newEvents = mutableListOf<LogEvent>()
                for (entry in logEntries) {
                    if (entry.isBlank()) continue
                    val fields = entry.split(",")

                    if (fields.size >= 4) {
                        val index = fields[0].toIntOrNull() ?: continue
                        val timestamp = fields[1].toLongOrNull() ?: continue
                        val type = fields[2].toIntOrNull() ?: continue
                        // 类型1与6的事件不加入列表
                        if (type == 1 || type == 6) continue
                        val eventValue = fields[3].toIntOrNull() ?: 0

                        // 检查第5字段（summaryFlag）
                        val isSummary = if (fields.size >= 5) {
                            // Only a fifth field equal to 1 marks a summary entry; a missing or
                            // different field means not a summary.
                            fields[4].toIntOrNull() == 1
                        } else {
                            false
                        }

                        // Example: type 2 with value 95 gives message "电池已充满" and detail "95%";
                        // type 5 with value 1450 gives "电压过高" and "14.50V".
                        val (displayValue, displayDetail) = translateLogEvent(type, eventValue)
                        val logType = mapEventTypeToLogEventType(type)

                        val event = LogEvent(
                            index = index,
                            timestamp = timestamp,
                            summaryFlag = isSummary,
                            type = logType,
                            message = displayValue,
                            value = displayDetail
                        )
                        newEvents.add(event)
                    }
                }

                // 将新事件添加到现有事件中
                val existingEvents = _logEvents.value.toMutableList()

                // Existing events come first, so on a duplicate key distinctBy keeps the stored
                // event and drops the newly parsed one. The result is then sorted by descending
                // index and cut to 200, so with 250 distinct indexes the 50 lowest are dropped.
                val combinedEvents = existingEvents + newEvents

                // 使用index字段进行去重（如果index可用），否则使用完整字段组合
                val uniqueEvents = combinedEvents.distinctBy {
                    // A negative index, such as "-1" sent by the device, falls back to the
                    // composite key, so such entries are deduplicated by content instead.
                    if (it.index >= 0) {
                        // 优先使用index进行精确匹配
                        "idx:${it.index}"
                    } else {
                        // 没有index的事件，使用所有关键字段组合
                        "fallback:${it.timestamp}:${it.type}:${it.value}:${it.message}"
                    }
                }

                // 按index/时间戳逆序排列（最新的在前面）
                val sortedEvents = uniqueEvents.sortedWith(
                    compareByDescending<LogEvent> { it.index }.thenByDescending { it.timestamp }
                )

                // 保持最新的200条日志
                _logEvents.value = sortedEvents.take(200)
            }

        } catch (e: Exception) {
            android.util.Log.e("SolarViewModel", "Failed to parse log data: ${e.message}")
        }
    }

    /**
     * Holds the running batch-request loop so that a new count response can cancel it before
     * starting over.
     */
    private var fetchLogsJob: Job? = null

    /**
     * Clears the list and requests entries at start offsets stepping by 10, 250 ms apart. For
     * example, count 25 sends GET_DATA for 0, 10 and 20. A count of 0 or less changes nothing and
     * leaves the existing list in place. Replies come back separately through
     * parseLogDataResponse.
     */
    fun handleLogCountResponse(count: Int) {
        if (count > 0) {
            // 清空现有日志
            _logEvents.value = emptyList()

            // 取消之前的任务并启动新任务，批量获取所有日志
            fetchLogsJob?.cancel()
            fetchLogsJob = viewModelScope.launch {
                for (batchStart in 0 until count step 10) {
                    // Without a repository the loop still runs through every offset but sends
                    // nothing.
                    repository?.sendCommand("\$LOG,GET_DATA,$batchStart")
                    delay(250)
                }
            }
        }
    }

    /**
     * Returns a (message, detail) pair for an event type. Voltage events go through
     * formatLogVoltage, temperature events print the value with °C, and unknown types show the raw
     * number.
     */
    private fun translateLogEvent(type: Int, value: Int): Pair<String, String> =
        when (type) {
            1 -> { // 电池电量过低
                val voltage = formatLogVoltage(value)
                Pair("电池电量过低", voltage)
            }
            2 -> { // 电池已充满
                val soc = "${value}%"
                Pair("电池已充满", soc)
            }
            3 -> Pair("开始充电", "")
            4 -> Pair("进入浮充维护", "")
            5 -> { // 电压过高，格式化显示，包含单位V
                val voltage = formatLogVoltage(value)
                Pair("电压过高", voltage)
            }
            6 -> { // 电压过低，格式化显示，包含单位V
                val voltage = formatLogVoltage(value)
                Pair("电压过低", voltage)
            }
            7 -> { // 系统信息事件 (0x07)
                // The value selects the system sub-event. Unknown sub-codes show "系统事件" with the
                // raw number as detail.
                when (value) {
                    1 -> Pair("开机", "")
                    2 -> Pair("准备进入超低功耗待机", "")
                    3 -> Pair("电压已经低于超低压待机", "")
                    4 -> Pair("电压已从超低压待机恢复", "")
                    else -> Pair("系统事件", value.toString())
                }
            }
            8 -> Pair("警报消息", value.toString())
            9 -> Pair("错误", value.toString())
            10 -> Pair("警告", value.toString())
            11 -> { // 光伏板接入，显示电压
                val voltage = formatLogVoltage(value)
                Pair("光伏板接入", voltage)
            }
            12 -> { // 光伏板断开，显示电压
                val voltage = formatLogVoltage(value)
                Pair("光伏板断开", voltage)
            }
            13 -> Pair("修改电池参数", getBatteryTypeName(value))
            14 -> Pair("手动开启负载", "")
            15 -> Pair("手动关闭负载", "")
            16 -> { // 自动开启负载，格式化显示，包含单位V
                val voltage = formatLogVoltage(value)
                Pair("自动开启负载", voltage)
            }
            17 -> { // 自动关闭负载，格式化显示，包含单位V
                val voltage = formatLogVoltage(value)
                Pair("自动关闭负载", voltage)
            }
            18 -> { // 低压保护断开
                val voltage = formatLogVoltage(value)
                Pair("低压保护断开", voltage)
            }
            19 -> { // 低压保护恢复
                val voltage = formatLogVoltage(value)
                Pair("低压保护恢复", voltage)
            }
            20 -> Pair("过热保护触发", "${value}°C")
            21 -> Pair("过热保护恢复", "${value}°C")
            22 -> formatChargeStageTransitionWithRoute(value) // 充电阶段转换
            23 -> { // 容量测试记录
                // 仅显示测试结果状态摘要，不显示其他信息
                val statusStr = getCapacityTestLogValue(value)
                Pair("容量测试", statusStr)
            }
            24 -> Pair("修改负载参数", getLoadControlModeName(value)) // 负载控制模式修改
            else -> Pair("未知事件", value.toString())
        }

    // 日志中的电压值以0.01V为单位
    private fun formatLogVoltage(value: Int): String = String.format("%.2fV", value / 100f)

    /**
     * 获取容量测试日志值的显示字符串
     * value字段作为status字段，显示测试结果
     */
    private fun getCapacityTestLogValue(status: Int): String {
        // Unknown status codes keep their number visible, for example 9 becomes "未知(9)".
        return when (status) {
            1 -> "开始"
            2 -> "手动停止"
            3 -> "转入充电"
            4 -> "无电流超时转充电"
            5 -> "完成"
            6 -> "启动失败"
            else -> "未知($status)"
        }
    }

    /**
     * 获取负载控制模式名称的显示字符串
     * value字段作为负载模式字段，显示模式名称
     */
    private fun getLoadControlModeName(mode: Int): String {
        return when (mode) {
            1 -> "手动模式"
            2 -> "自动模式"
            3 -> "分段定时模式"
            else -> "未知($mode)"
        }
    }

    /**
     * Names the battery type code carried by type-13 entries. Codes outside 0–8 show as "未知(n)".
     */
    private fun getBatteryTypeName(type: Int): String {
        return when (type) {
            0 -> "密封铅酸"
            1 -> "胶体"
            2 -> "锂电池"
            3 -> "开口铅酸"
            4 -> "磷酸铁锂"
            5 -> "自定义"
            6 -> "AGM"
            7 -> "钠离子"
            8 -> "LMFP"
            else -> "未知($type)"
        }
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and drops leading units that are zero.
     * For example, 90061 gives "1天01:01:01", 3661 gives "01:01:01" and 125 gives "02:05".
     */
    private fun formatUptime(seconds: Long): String {
        val days = seconds / 86400
        val hours = (seconds % 86400) / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60

        return when {
            days > 0 -> String.format("%d天%02d:%02d:%02d", days, hours, minutes, secs)
            hours > 0 -> String.format("%02d:%02d:%02d", hours, minutes, secs)
            else -> String.format("%02d:%02d", minutes, secs)
        }
    }

    /**
     * Types 7 to 10 and any unlisted type all map to SYSTEM, so the category alone cannot tell
     * them apart; the message from translateLogEvent keeps the distinction.
     */
    private fun mapEventTypeToLogEventType(type: Int): LogEventType =
        when (type) {
            1 -> LogEventType.BATTERY_LOW
            2 -> LogEventType.BATTERY_FULL
            3 -> LogEventType.CHARGING_START
            4 -> LogEventType.CHARGING_COMPLETE
            5 -> LogEventType.OVERVOLTAGE
            6 -> LogEventType.UNDERVOLTAGE
            7 -> LogEventType.SYSTEM  // 系统信息事件 (0x07)
            8 -> LogEventType.SYSTEM  // 警报
            9 -> LogEventType.SYSTEM  // 错误
            10 -> LogEventType.SYSTEM // 警告
            11 -> LogEventType.SOLAR_CONNECTED
            12 -> LogEventType.SOLAR_DISCONNECTED
            13 -> LogEventType.BATTERY_PARAM_CHANGED
            14 -> LogEventType.LOAD_ON
            15 -> LogEventType.LOAD_OFF
            16 -> LogEventType.AUTO_LOAD_ON
            17 -> LogEventType.AUTO_LOAD_OFF
            18 -> LogEventType.LOW_VOLTAGE_PROTECTION_ON
            19 -> LogEventType.LOW_VOLTAGE_PROTECTION_OFF
            20 -> LogEventType.OVERHEAT_PROTECTION_ON
            21 -> LogEventType.OVERHEAT_PROTECTION_OFF
            22 -> LogEventType.CHARGE_STAGE_TRANSITION
            23 -> LogEventType.CAPACITY_TEST
            24 -> LogEventType.LOAD_PARAM_CHANGED
            else -> LogEventType.SYSTEM
        }

    /**
     * Bits 12–15 hold a route id. When it is non-zero, the from and to stages are bits 8–11 and
     * 0–3: 0x3302 gives route 3, "浮充->恒压" and the label "尾段超时". When it is zero, whole bytes are
     * used: 0x0300 gives "浮充->预充", and only that float-to-precharge transition gets the label
     * "太阳能不足".
     */
    private fun formatChargeStageTransitionWithRoute(value: Int): Pair<String, String> {
        val routeId = (value ushr 12) and 0xF
        val stageBits = (value ushr 8) and 0xF
        // In route mode bits 4–7 are never read. Without a route, the full high byte is the source
        // stage, so a byte above 5 shows as "未知(n)".
        val fromStage = if (routeId != 0) stageBits else ((value ushr 8) and 0xFF)
        val toStage = if (routeId != 0) (value and 0xF) else (value and 0xFF)

        val stageText = "${getChargeStageDisplayName(fromStage)}->${getChargeStageDisplayName(toStage)}"
        val routeText = if (routeId != 0) {
            getChargeTransitionRouteLabelZh(routeId)
        } else if (fromStage == 3 && toStage == 0) {
            "太阳能不足"
        } else {
            ""
        }
        return Pair(stageText, routeText)
    }

    /**
     * The route id is masked to 4 bits, and the caller looks it up only when it is non-zero, so
     * every value reaching here (1–15) has a label.
     */
    private fun getChargeTransitionRouteLabelZh(route: Int): String = when (route) {
        1 -> "负流满电"
        2 -> "电压收敛"
        3 -> "尾段超时"
        4 -> "恒压限时"
        5 -> "太阳能不足"
        6 -> "带载回恒流"
        7 -> "跌破返回压"
        8 -> "严重放电保护"
        9 -> "放电保护MPPT"
        10 -> "放电保护"
        11 -> "达快充压"
        12 -> "滞回进恒压"
        13 -> "电压降回充"
        14 -> "过压恢复浮充"
        15 -> "预充达标"
        else -> ""
    }

    /**
     * Stage codes 0–5 have names; any other code shows as "未知(n)".
     */
    private fun getChargeStageDisplayName(state: Int): String = when (state) {
        0 -> "预充"
        1 -> "恒流"
        2 -> "恒压"
        3 -> "浮充"
        4 -> "均衡"
        5 -> "保护"
        else -> "未知($state)"
    }

    // 蓝牙控制方法
    fun updateBluetoothStatus(enabled: Boolean) {
        // These only record state for the UI; no adapter or scan call is made here.
        _isBluetoothEnabled.value = enabled
    }

    fun startScanning() {
        _isScanning.value = true
    }

    fun stopScanning() {
        _isScanning.value = false
    }


    /**
     * Flips the load in local state before anything is sent, sets USB to the same on/off value,
     * then sends LOAD_ON or LOAD_OFF. For example, with the load off, load and USB both become on
     * and LOAD_ON is sent.
     */
    fun toggleLoad() {
        val loadData = _controllerData.value.load
        val newLoadState = !loadData.isOn
        val updatedLoadData = loadData.copy(isOn = newLoadState)
        updateLoadData(updatedLoadData)
        
        // USB跟随负载状态：同步更新USB状态
        val updatedUsbData = _controllerData.value.usb.copy(isOn = newLoadState)
        updateUsbData(updatedUsbData)
        
        // 发送蓝牙指令到控制设备
        sendBluetoothCommand("LOAD_${if (newLoadState) "ON" else "OFF"}")
    }

    /**
     * USB shares the load's on/off state, so this flips both and sends the load command.
     */
    fun toggleUsb() {
        // 现在USB跟随负载状态，所以调用toggleLoad来同步控制
        toggleLoad()
    }

    /**
     * Same as toggleUsb: one call flips load and USB together.
     */
    fun toggleLoadAndUsbLinked() {
        // 现在负载和USB是联动的，所以这个方法调用toggleLoad即可
        toggleLoad()
    }


    /**
     * With no repository set, the command is dropped without an error.
     */
    private fun sendBluetoothCommand(command: String) {
        repository?.sendCommand(command)
    }

    // 蓝牙数据解析和更新方法
    fun processReceivedData(data: ByteArray) {
        viewModelScope.launch {
            parseAndUpdateData(data)
        }
    }

    private fun parseAndUpdateData(data: ByteArray) {
        // 暂无解析逻辑
    }

    fun updateStatistics(stats: StatisticsData) {
        _statistics.value = stats
    }

    /**
     * Clears only the realtime history; the controller snapshot and statistics stay.
     */
    fun clearRealtimeData() {
        android.util.Log.d("SolarControllerViewModel", "用户请求清空REALTIME数据")
        realtimeDataManager.clearData()
        android.util.Log.d("SolarControllerViewModel", "REALTIME数据清空完成")
    }

    // 生成模拟Battery Test数据 (用于测试)
    fun generateSimulatedBatteryTestData() {
        // Builds a 50-point voltage/capacity curve for testing the chart. First come 20 discharge
        // points (flag 0) falling linearly from 12.8 V to 12.0 V, then 30 charge points (flag 1)
        // rising to 14.4 V, each with up to ±0.01 V noise. Capacity keeps counting across both
        // phases in 0.05 Ah steps, so discharge covers 0–0.95 Ah and charge covers 1.00–2.45 Ah.
        val dataPoints = mutableListOf<VoltageCapacityPoint>()
        var currentAh = 0.0f
        val stepAh = 0.05f // 每个点增加0.05Ah

        // 生成放电曲线数据 (12.8V -> 12.0V)
        for (i in 0 until 20) {
            val progress = i.toFloat() / 19
            val voltage = 12.8f - (progress * 0.8f) + (Math.random().toFloat() - 0.5f) * 0.02f
            dataPoints.add(VoltageCapacityPoint(currentAh, voltage, 0)) // 0=放电
            currentAh += stepAh
        }

        // 生成充电曲线数据 (12.0V -> 14.4V)
        for (i in 0 until 30) {
            // 1-(1-p)² rises quickly and then flattens. p=0.5 gives 12.0+0.75×2.4=13.8 V before
            // noise, and p=1 gives 14.4 V.
            val progress = i.toFloat() / 29
            // 使用更真实的充电曲线
            val voltage = 12.0f + (1.0f - (1.0f - progress) * (1.0f - progress)) * 2.4f +
                    (Math.random().toFloat() - 0.5f) * 0.02f
            dataPoints.add(VoltageCapacityPoint(currentAh, voltage, 1)) // 1=充电
            currentAh += stepAh
        }

        updateBatteryTestDataPoints(dataPoints)
        android.util.Log.d("SolarControllerViewModel", "已生成模拟容量曲线数据: ${dataPoints.size}点")
    }

    // Battery Test相关方法
    fun updateBatteryTestDataPoints(points: List<VoltageCapacityPoint>) {
        android.util.Log.d("SolarControllerViewModel", "更新容量测试数据点: ${points.size}个点")
        _batteryTestDataPoints.value = points
    }

    fun clearBatteryTestDataPoints() {
        android.util.Log.d("SolarControllerViewModel", "清空容量测试数据点")
        _batteryTestDataPoints.value = emptyList()
    }

    /**
     * Any DISCHARGING or CHARGING status, compared case-insensitively, is remembered. An IDLE
     * status with zero currentAh and zero measuredCapacityAh counts as empty: the remembered
     * status is shown instead, with its state set to IDLE, so the last result stays visible after
     * the test ends. Any other status, including IDLE with non-zero readings or with nothing
     * remembered, is shown as received.
     */
    fun updateBatteryTestStatus(status: BatteryTestStatus) {
        android.util.Log.d("SolarControllerViewModel", "更新容量测试状态: $status")

        // 保存有效数据：DISCHARGING和CHARGING状态的数据会被保存
        // 这样即使后端发送IDLE状态，我们仍然显示最后的有意义数据
        if (status.state.uppercase() == "DISCHARGING" || status.state.uppercase() == "CHARGING") {
            _lastValidBatteryTestData.value = status
        }

        // 状态管理逻辑：
        // - 如果后端发送IDLE状态且有保存的有效数据，显示保存的数据（带state字段更新为IDLE）
        // - 其他情况直接显示新状态
        if (status.state.uppercase() == "IDLE" && status.currentAh == 0f && status.measuredCapacityAh == 0f &&
            _lastValidBatteryTestData.value != null) {
            // IDLE状态且当前没有有效数据，显示之前保存的有效数据（更新state为IDLE以隐藏按钮）
            _lastValidBatteryTestData.value?.let {
                _batteryTestStatus.value = it.copy(state = "IDLE")
            }
        } else {
            // 直接更新为新状态
            _batteryTestStatus.value = status
        }
    }

    /**
     * Also forgets the remembered status, so a later empty IDLE update is shown as received
     * instead of reviving the old result.
     */
    fun clearBatteryTestData() {
        android.util.Log.d("SolarControllerViewModel", "清除容量测试数据")
        _lastValidBatteryTestData.value = null
        _batteryTestStatus.value = BatteryTestStatus()
    }

    // MPPT Test相关方法
    fun updateMpptTestStatus(status: MpptTestStatus) {
        android.util.Log.d("SolarControllerViewModel", "更新MPPT测试状态: $status")
        _mpptTestStatus.value = status
    }
    
    // Capacity Meter相关方法
    fun updateCapacityMeterData(data: CapacityMeterData) {
        android.util.Log.d("SolarControllerViewModel", "更新容量计量数据: $data")
        _capacityMeterData.value = data
    }

    fun updateStatsValidityUiState(state: StatsValidityUiState) {
        android.util.Log.d("SolarControllerViewModel", "更新统计有效性状态: $state")
        _statsValidityUiState.value = state
    }

    /**
     * Sets time as not valid and blocked while keeping every other validity field.
     */
    fun blockHistoryStatsForUnsyncedTime() {
        val s = _statsValidityUiState.value
        _statsValidityUiState.value = s.copy(isTimeValidForStats = false, timeBlocked = true)
    }

    /**
     * Each connection starts from the default validity state.
     */
    fun resetStatsValidityForConnection() {
        _statsValidityUiState.value = StatsValidityUiState()
    }

    /**
     * Clears the capacity meter, the history lists and the history guard counters, but keeps
     * isTimeValidForStats. timeBlocked is recomputed from that flag, so a connection whose time
     * was valid stays unblocked.
     */
    fun clearStatisticsUiState() {
        val s = _statsValidityUiState.value
        _capacityMeterData.value = CapacityMeterData()
        _dailyRecords.value = emptyList()
        _monthlyRecords.value = emptyList()
        _statsValidityUiState.value = s.copy(
            historyGuardActive = 0f,
            consecutiveValidHistoryFrames = 0f,
            isHistoryValid = false,
            timeBlocked = !s.isTimeValidForStats
        )
    }

    fun updateVoltHistoryPoints(points: List<VoltHistoryPoint>) { _voltHistoryPoints.value = points }

    fun clearVoltHistoryPoints() { _voltHistoryPoints.value = emptyList() }

    /**
     * Replaces the whole list; nothing is merged with earlier records.
     */
    fun updateDailyRecords(records: List<DailyStatRecord>) {
        android.util.Log.d("SolarControllerViewModel", "更新7天统计数据: ${records.size}条")
        _dailyRecords.value = records
    }

    fun updateMonthlyRecords(records: List<MonthlyStatRecord>) {
        android.util.Log.d("SolarControllerViewModel", "更新12月统计数据: ${records.size}条")
        _monthlyRecords.value = records
    }

    // 测试方法：生成模拟的统计数据用于UI调试
    fun simulateDaily7Data() {
        // 生成模拟7天数据，日期从远到近
        val now = Calendar.getInstance()
        // Truncates today to local midnight, so every generated record starts at the beginning of
        // a day.
        now.set(Calendar.HOUR_OF_DAY, 0)
        now.set(Calendar.MINUTE, 0)
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.MILLISECOND, 0)

        // daysAgo runs from 7 down to 1, so the list is oldest first and ends yesterday. The
        // charge baselines grow toward recent days: daysAgo 7 gives 186 and daysAgo 1 gives 342,
        // plus 0–20, for solarChargeAh_x10.
        val simulatedData = (7 downTo 1).map { daysAgo ->
            val date = now.clone() as Calendar
            date.add(Calendar.DAY_OF_YEAR, -daysAgo)

            // 模拟太阳能数据
            DailyStatRecord(
                // Epoch seconds for the given calendar (start of day)
                epochSec = date.timeInMillis / 1000,
                solarChargeAh_x10 = (160 + (8 - daysAgo) * 26 + (0..20).random()).toFloat(),
                solarChargeWh = (120 + (8 - daysAgo) * 18 + (0..16).random()).toFloat(),
                vMax_mv = ((13.1f + (0..8).random() / 10f)),
                vMin_mv = ((11.4f + (0..6).random() / 10f)),
                itoBat_maxA_x10 = ((45 + (0..35).random())).toFloat(),
                ilocal_maxA_x10 = ((35 + (0..28).random())).toFloat()
            )
        }

        _dailyRecords.value = simulatedData
        android.util.Log.d("SolarControllerViewModel", "已生成模拟7天历史数据: ${simulatedData.size}条")
    }

    fun simulateMonthly12Data() {
        // 生成模拟12月数据，日期从远到近
        val now = Calendar.getInstance()
        // Pinned to the first of the month at midnight, so subtracting months below always lands
        // on a month start.
        now.set(Calendar.DAY_OF_MONTH, 1)
        now.set(Calendar.HOUR_OF_DAY, 0)
        now.set(Calendar.MINUTE, 0)
        now.set(Calendar.SECOND, 0)
        now.set(Calendar.MILLISECOND, 0)

        // monthsAgo runs from 12 down to 1, so the list is oldest first and ends with last month.
        // The solarChargeAh_x10 baseline goes from 4460 to 7320, plus 0–220.
        val simulatedData = (12 downTo 1).map { monthsAgo ->
            val month = now.clone() as Calendar
            month.add(Calendar.MONTH, -monthsAgo)

            // 模拟月度太阳能数据（比日数据大，因为是月度汇总）
            MonthlyStatRecord(
                // Epoch seconds for the start-of-day of the first day in month
                epochSec = month.timeInMillis / 1000,
                solarChargeAh_x10 = (4200 + (13 - monthsAgo) * 260 + (0..220).random()).toFloat(),
                solarChargeWh = (3100 + (13 - monthsAgo) * 180 + (0..180).random()).toFloat(),
                vMax_mv = ((13.3f + (0..6).random() / 10f)),
                vMin_mv = ((11.1f + (0..7).random() / 10f)),
                itoBat_maxA_x10 = ((120f + (0..60).random())),
                ilocal_maxA_x10 = ((85f + (0..45).random()))
            )
        }

        _monthlyRecords.value = simulatedData
        android.util.Log.d("SolarControllerViewModel", "已生成模拟12月历史数据: ${simulatedData.size}条")
    }

    private fun initializeData() {
        // 数据初始化时保持默认状态，等待真实蓝牙数据更新
    }
}
