/*
 * Gives the UI one place to read Bluetooth state and send Bluetooth actions, backed by a
 * BluetoothManager created from the application. Most state flows come straight from the manager,
 * and most actions are forwarded to it; some are launched in viewModelScope. On top of that it
 * keeps UI-only state: a target name and a show-others flag, combined with the discovered devices
 * into a sorted FilteredDeviceList. Callbacks registered in init push one-shot notices into state
 * flows, and the UI clears them through the consume methods. Quick auto-connect runs as one
 * cancellable job that scans, picks a device, connects and polls the connection state, reporting
 * progress through quickConnectStatus.
 */
package com.example.ble_demo

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.FilteredDeviceList
import com.example.ble_demo.ble.PwmScanState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class BluetoothViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Owned by this ViewModel and disconnected in onCleared; it is public, so callers can also
     * reach the manager directly.
     */
    val bluetoothManager = BluetoothManager(application)
    
    /**
     * These are the manager's own flows, not copies, so the UI and quickConnect read the same
     * values the manager writes.
     */
    val connectionState = bluetoothManager.connectionState
    val discoveredDevices = bluetoothManager.discoveredDevices
    val connectedDeviceName = bluetoothManager.connectedDeviceName
    val connectedDeviceAddress = bluetoothManager.connectedDeviceAddress
    val receivedData = bluetoothManager.receivedData
    val asciiData = bluetoothManager.asciiData
    val logMessages = bluetoothManager.logMessages
    val solarData = bluetoothManager.solarData
    val pwmScanState = bluetoothManager.pwmScanState
    val isProtocolRecordPaused = bluetoothManager.isProtocolRecordPaused
    
    // 自动读取及连接时同步时间的状态
    val isAutoReadEnabled = bluetoothManager.isAutoReadEnabled
    val autoSyncTimeOnConnect = bluetoothManager.autoSyncTimeOnConnect
    val isMpptAutoReadEnabled = bluetoothManager.isMpptAutoReadEnabled
    val isCapTestAutoReadEnabled = bluetoothManager.isCapTestAutoReadEnabled
    
    // UI状态
    private val _targetDeviceName = MutableStateFlow("BSC")
    /**
     * Used only by filteredDevices; quickConnect matches the literal "BSC" regardless of this
     * value.
     */
    val targetDeviceName: StateFlow<String> = _targetDeviceName
    
    private val _showOtherDevices = MutableStateFlow(false)
    val showOtherDevices: StateFlow<Boolean> = _showOtherDevices
    
    // BSC设备专用筛选逻辑 - 支持的BSC设备型号
    private val supportedBSCModels = listOf(
        "BSC201P", "BSC201M", 
        "BSC301P", "BSC301M"
    )

    // 一键连接状态
    private val _quickConnectStatus = MutableStateFlow<QuickConnectStatus>(QuickConnectStatus.Idle)
    val quickConnectStatus: StateFlow<QuickConnectStatus> = _quickConnectStatus
    /**
     * Holds the running quick-connect coroutine so a new request or onCleared can cancel it.
     */
    private var quickConnectJob: Job? = null

    // 用户通知：使用带递增 id 的 Pair，确保即使文案相同也能触发 collect
    private var userNotifyToken = 0
    /**
     * A nonzero value means a notice is pending; two resets before the UI consumes it leave the
     * value at 2.
     */
    private val _factoryResetReconnectNoticeToken = MutableStateFlow(0)  // 恢复出厂设置完成后递增，用于展示重连提示
    val factoryResetReconnectNoticeToken: StateFlow<Int> = _factoryResetReconnectNoticeToken

    private val _equalizationMessage = MutableStateFlow<String?>(null)  // 均衡结果信息：成功/失败原因
    val equalizationMessage: StateFlow<String?> = _equalizationMessage

    private val _userNotifyEvent = MutableStateFlow<Pair<Int, String>?>(null)  // 非阻塞通知事件：(递增 id, 消息 key)

    val userNotifyEvent: StateFlow<Pair<Int, String>?> = _userNotifyEvent

    init {
        // Disconnect is requested before the token is raised, so the reconnect notice follows the
        // disconnect request.
        bluetoothManager.setOnFactoryResetCompleted {
            disconnect()
            _factoryResetReconnectNoticeToken.value = _factoryResetReconnectNoticeToken.value + 1
        }
        // The prefix increment makes the first id 1, and consumeUserNotifyEvent does not reset the
        // counter, so ids keep rising.
        bluetoothManager.setOnUserNotifyMessageKey { key -> _userNotifyEvent.value = Pair(++userNotifyToken, key) }
        // Only the message reaches the UI; the success flag is not stored.
        bluetoothManager.setEqualizationResultCallback { success, message -> _equalizationMessage.value = message }
    }

    /**
     * A device is a target if its name contains targetName, ignoring case, or exactly equals a
     * supported model. With "BSC", "bsc301p-x" matches; with "XYZ", "BSC201P" still matches but
     * "BSC201P-2" does not. An empty targetName matches every device. Each list is sorted by RSSI,
     * strongest first, so -40 comes before -70. WhileSubscribed(5000) keeps the upstream alive 5 s
     * after the last collector leaves, and the initial empty value shows until the first combine
     * emission.
     */
    val filteredDevices = combine(
        discoveredDevices,
        _targetDeviceName,
        _showOtherDevices
    ) { devices, targetName, showOthers ->
        val targetDevices = devices.filter { device ->
            device.name.contains(targetName, ignoreCase = true) ||
            supportedBSCModels.any { bscModel ->
                device.name.equals(bscModel, ignoreCase = true)
            }
        }.sortedByDescending { it.rssi }
        
        // Other devices are the rest, so a supported model never shows in both lists.
        val otherDevices = devices.filter { device ->
            device !in targetDevices
        }.sortedByDescending { it.rssi }
        
        // totalCount counts every discovered device, including other devices that are hidden while
        // showOthers is false.
        FilteredDeviceList(
            targetDevices = targetDevices,
            otherDevices = otherDevices,
            showOtherDevices = showOthers,
            totalCount = devices.size
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = FilteredDeviceList(
            targetDevices = emptyList(),
            otherDevices = emptyList(),
            showOtherDevices = false,
            totalCount = 0
        )
    )
    
    fun isBluetoothEnabled() = bluetoothManager.isBluetoothEnabled()
    
    fun hasRequiredPermissions() = bluetoothManager.hasRequiredPermissions()
    
    fun getRequiredPermissions() = bluetoothManager.getRequiredPermissions()
    
    fun checkPermissionStatus() = bluetoothManager.checkPermissionStatus()
    
    /**
     * Launched in viewModelScope, so this returns at once and the work is cancelled when the
     * ViewModel is cleared.
     */
    fun startScan() {
        viewModelScope.launch {
            bluetoothManager.startScan()
        }
    }
    
    fun stopScan() {
        bluetoothManager.stopScan()
    }
    
    fun connectToDevice(device: BleDevice) {
        viewModelScope.launch {
            bluetoothManager.connectToDevice(device)
        }
    }
    
    fun disconnect() {
        bluetoothManager.disconnect()
    }
    
    fun sendCommand(command: String) {
        viewModelScope.launch {
            bluetoothManager.sendCommand(command)
        }
    }
    
    fun clearLogs() {
        bluetoothManager.clearLogs()
    }

    fun clearReceivedData() {
        bluetoothManager.clearReceivedData()
    }

    fun toggleProtocolRecordPause() {
        bluetoothManager.toggleProtocolRecordPause()
    }
    
    fun refreshData() {
        bluetoothManager.refreshData()
    }
    
    /**
     * The callback is handed straight to the manager, which decides when and on which thread it
     * runs.
     */
    fun testFrameLength(
        length: Int,
        onResult: (ok: Boolean, sentLength: Int, receivedLength: Int, serial: Long) -> Unit
    ) {
        bluetoothManager.testFrameLength(length, onResult)
    }
    
    fun readAdc5(onResult: (String) -> Unit) {
        bluetoothManager.readAdc5(onResult)
    }
    
    fun readCalXy10(onResult: (String) -> Unit) {
        bluetoothManager.readCalXy10(onResult)
    }
    
    fun triggerPwmScan() {
        bluetoothManager.triggerPwmScan()
    }
    
    fun setFixedPwm(dutyPercent: Int) {
        bluetoothManager.setFixedPwm(dutyPercent)
    }
    
    fun clearFixedPwm() {
        bluetoothManager.clearFixedPwm()
    }
    
    fun startEqualization() {
        bluetoothManager.startEqualization()
    }
    
    fun stopEqualization() {
        bluetoothManager.stopEqualization()
    }
    
    /**
     * The backslash stops Kotlin string templating, so a literal dollar sign starts the sent
     * command.
     */
    fun requestVersionInfo() {
        viewModelScope.launch {
            bluetoothManager.sendAsciiCommand("\$GET,VERSION")
        }
    }
    
    /**
     * Flips the same flow as toggleShowOtherDevices.
     */
    fun toggleOtherDevices() {
        _showOtherDevices.value = !_showOtherDevices.value
    }
    
    fun getChargeStateDescription(state: String) = bluetoothManager.getChargeStateDescription(state)
    
    fun getBatteryTypeDescription(type: Int) = bluetoothManager.getBatteryTypeDescription(type)
    
    // 模拟协议数据（测试用）
    fun simulateProtocolData() {
        bluetoothManager.simulateProtocolData()
    }
    
    // 开启自动读取
    fun enableAutoRead() {
        bluetoothManager.enableAutoRead()
    }
    
    // 关闭自动读取
    fun disableAutoRead() {
        bluetoothManager.disableAutoRead()
    }
    
    // 切换自动读取状态 - 一键切换开启/关闭状态
    fun toggleAutoRead() {
        bluetoothManager.toggleAutoRead()
    }

    // 连接成功后是否自动同步时间的开关
    fun setAutoSyncTimeOnConnect(enabled: Boolean) {
        bluetoothManager.setAutoSyncTimeOnConnect(enabled)
    }

    // 开启MPPT数据自动获取
    fun enableMpptAutoRead() {
        bluetoothManager.enableMpptAutoRead()
    }
    
    // 关闭MPPT数据自动获取
    fun disableMpptAutoRead() {
        bluetoothManager.disableMpptAutoRead()
    }
    
    // 切换MPPT数据自动获取状态 - 一键切换开启/关闭状态
    fun toggleMpptAutoRead() {
        bluetoothManager.toggleMpptAutoRead()
    }

    // 开启CapTest数据自动获取
    fun enableCapTestAutoRead() {
        bluetoothManager.enableCapTestAutoRead()
    }
    
    // 关闭CapTest数据自动获取
    fun disableCapTestAutoRead() {
        bluetoothManager.disableCapTestAutoRead()
    }
    
    // 切换CapTest数据自动获取状态 - 一键切换开启/关闭状态
    fun toggleCapTestAutoRead() {
        bluetoothManager.toggleCapTestAutoRead()
    }
    
    // UI状态管理
    fun updateTargetDeviceName(name: String) {
        // Setting a new name makes filteredDevices recompute immediately while it has collectors.
        _targetDeviceName.value = name
    }
    
    fun toggleShowOtherDevices() {
        _showOtherDevices.value = !_showOtherDevices.value
    }

    fun setShowOtherDevices(show: Boolean) {
        _showOtherDevices.value = show
    }

    /**
     * Resets to 0 rather than decrementing, so several resets since the last consume produce one
     * notice.
     */
    fun consumeFactoryResetReconnectNotice() {
        _factoryResetReconnectNoticeToken.value = 0
    }

    fun consumeEqualizationMessage() {
        _equalizationMessage.value = null
    }

    fun consumeUserNotifyEvent() {
        _userNotifyEvent.value = null
    }

    /**
     * The state is read once here; if it is CONNECTING or CONNECTED, the status is set to Failed
     * and any running job is left alone.
     */
    fun quickAutoConnect() {
        // 防护：检查是否已在连接中或已连接
        val currentState = connectionState.value
        if (currentState == ConnectionState.CONNECTING || currentState == ConnectionState.CONNECTED) {
            _quickConnectStatus.value = QuickConnectStatus.Failed("设备已连接或正在连接中")
            return
        }

        // 取消之前的一键连接任务
        quickConnectJob?.cancel()
        // The earlier job is cancelled first, so only one quick-connect coroutine drives the scan
        // and the status at a time.
        quickConnectJob = viewModelScope.launch {
            try {
                // Cancellation is rethrown, which skips the Idle reset below; any other exception
                // stops the scan, shows Failed for 2 s, then falls through to Idle.
                quickConnect()
            } catch (e: CancellationException) {
                // A newer quick connect cancelled this one and now drives the scan and the status.
                throw e
            } catch (e: Exception) {
                // The exception may come after startScan in quickConnect, so the scan is stopped
                // here as well.
                bluetoothManager.stopScan()
                _quickConnectStatus.value = QuickConnectStatus.Failed("错误: ${e.message}")
                delay(2000)
            }
            _quickConnectStatus.value = QuickConnectStatus.Idle
        }
    }

    /**
     * Runs in phases: scan, pick a device, stop the scan, connect, then poll the state. Every
     * outcome waits 2 s before returning, so the caller's Idle reset comes only after the result
     * has been visible.
     */
    private suspend fun quickConnect() {
        // 1. 开始扫描
        _quickConnectStatus.value = QuickConnectStatus.Scanning

        // 获取上次连接的设备地址
        val lastDeviceAddress = bluetoothManager.getLastConnectedAddress()
        // The last address is fetched before scanning starts, so a device seen on the first poll
        // can already be matched against it.
        bluetoothManager.startScan()
        
        // 2. 等待发现设备（最多10秒）
        var targetDevice: BleDevice? = null
        val timeout = 10000L // 10秒超时
        var elapsed = 0L
        val checkInterval = 500L // 每500ms检查一次
        
        // The first check comes after 500 ms, and at most 20 polls run before elapsed reaches
        // 10000.
        while (elapsed < timeout && targetDevice == null) {
            delay(checkInterval)
            elapsed += checkInterval
            
            // 检查扫描中的设备列表
            val scannedDevices = discoveredDevices.value
            if (scannedDevices.isNotEmpty()) {
                // 优先查找上次连接的设备（通过MAC地址匹配）
                if (lastDeviceAddress != null) {
                    // The last device wins only if it is present in the same poll as, or an
                    // earlier poll than, any BSC device, because a BSC match on the same pass ends
                    // the loop.
                    targetDevice = scannedDevices.find { it.address == lastDeviceAddress }
                    if (targetDevice != null) {
                        break
                    }
                }
                
                // 如果没有上次设备或未找到，找信号最强的BSC设备
                val bscDevices = scannedDevices.filter { device ->
                    device.name.contains("BSC", ignoreCase = true) ||
                    supportedBSCModels.any { bscModel ->
                        device.name.equals(bscModel, ignoreCase = true)
                    }
                }
                // Picks the strongest signal: between -45 and -80, -45 is chosen.
                targetDevice = bscDevices.maxByOrNull { it.rssi }
                if (targetDevice != null) {
                    break
                }
            }
        }
        
        // 3. 停止扫描
        bluetoothManager.stopScan()

        // The message differs by whether a previous address was known.
        if (targetDevice == null) {
            val msg = if (lastDeviceAddress != null) "未找到上次设备或目标设备" else "未找到目标设备"
            _quickConnectStatus.value = QuickConnectStatus.Failed(msg)
            delay(2000)
            return
        }

        // 4. 连接设备
        _quickConnectStatus.value = QuickConnectStatus.Connecting(targetDevice.name, targetDevice.address)
        // Polling starts only after this call returns.
        bluetoothManager.connectToDevice(targetDevice)

        // 5. 等待连接完成
        val connectTimeout = 15000L // 15秒超时
        var connectElapsed = 0L
        val connectCheckInterval = 500L
        
        // 15000 / 500 gives at most 30 polls.
        while (connectElapsed < connectTimeout) {
            delay(connectCheckInterval)
            connectElapsed += connectCheckInterval
            
            // A DISCONNECTED reading at any poll, including the first one after 500 ms, ends the
            // attempt as failed.
            when (connectionState.value) {
                ConnectionState.CONNECTED -> {
                    _quickConnectStatus.value = QuickConnectStatus.Connected(targetDevice.name, targetDevice.address)
                    // The delay keeps Connected visible for 2 s before quickAutoConnect sets Idle.
                    delay(2000)
                    return
                }
                ConnectionState.DISCONNECTED -> {
                    _quickConnectStatus.value = QuickConnectStatus.Failed("连接失败")
                    delay(2000)
                    return
                }
                else -> continue // CONNECTING 或其他状态，继续等待
            }
        }
        
        // 超时
        _quickConnectStatus.value = QuickConnectStatus.Failed("连接超时")
        // After a timeout, Failed also stays visible for 2 s before the status returns to Idle.
        delay(2000)
    }
    
    /**
     * The quick-connect job is cancelled before the disconnect, so it cannot start a new
     * connection attempt afterwards.
     */
    override fun onCleared() {
        super.onCleared()
        quickConnectJob?.cancel()
        bluetoothManager.disconnect()
    }
}
