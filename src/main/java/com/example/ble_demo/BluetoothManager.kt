/*
 * Acts as the BLE central for the charge controller and publishes everything it learns as
 * StateFlows for the UI. Scan results fill discoveredDevices, and connectToDevice opens GATT; its
 * callbacks, posted to the main thread, drive discovery, notification setup and the CONNECTED
 * state. Outgoing lines pass through sendCommand or sendAsciiCommand into write, a queue that
 * allows one GATT operation at a time and is released by each write callback. Incoming
 * notifications are joined into whole lines, recorded and handed to the parser, which updates
 * solarData and fires the callbacks wired in init. closeGatt is the one place that clears all
 * per-connection state.
 */
package com.example.ble_demo

import android.Manifest
import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.graphics.Color
import com.example.ble_demo.ble.BleConstants
import com.example.ble_demo.ble.BleDevice
import com.example.ble_demo.ble.BleProtocolParser
import com.example.ble_demo.ble.BluetoothSolarData
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.ble.LoadProtectionType
import com.example.ble_demo.ble.PwmScanState
import com.example.ble_demo.model.SystemVoltage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The BLE central that talks to the charge controller: permissions, scan, connect (GATT service
 * discovery and notifications), the command queue and the records of what was sent and received.
 * Every line the device sends goes to [BleProtocolParser], which fills [solarData].
 */
@SuppressLint("MissingPermission")
class BluetoothManager(private val application: Application) {

    companion object {
        private const val PREFS_NAME = "bluetooth_prefs"
        private const val KEY_LAST_ADDRESS = "last_connected_address"
        /**
         * Cap shared by logMessages, receivedData and asciiData; each keeps only its newest 500
         * entries.
         */
        private const val MAX_RECORDS = 500
        /**
         * Pause between auto-read rounds; the first round comes one interval after the connection
         * is ready, because the loop delays before sending.
         */
        private const val AUTO_READ_INTERVAL_MS = 3000L

        /** Colour of a load status as the device reports it (see localizedLoadStatusText). */
        fun getLoadStatusColor(status: String): Color = when {
            // Checks run top to bottom: exact matches first, then prefix matches such as
            // "RECOVERING" followed by any suffix; text that matches nothing gets the final
            // fallback colour.
            status == "ON" || status == "PROTECTION_DISABLED" -> Color(0xFF4CAF50)
            status == "OFF" -> Color(0xFF757575)
            status.startsWith("RECOVERING") -> Color(0xFFFF9800)
            status.startsWith("PROTECTED") || status == "ERROR" -> Color(0xFFF44336)
            else -> Color(0xFF9E9E9E)
        }
    }

    private val context: Context get() = application
    /**
     * GATT callbacks arrive on a binder thread; posting them here keeps the queue, the buffer and
     * the flows changing on the main thread only.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With SupervisorJob, a failing child such as the auto-read loop does not cancel the scope;
     * Dispatchers.Main runs it on the same thread as the posted callbacks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * A getter, so each use asks the system again and gets null where there is no Bluetooth
     * service.
     */
    private val adapter get() = context.getSystemService(android.bluetooth.BluetoothManager::class.java)?.adapter

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    private val _discoveredDevices = MutableStateFlow<List<BleDevice>>(emptyList())
    val discoveredDevices: StateFlow<List<BleDevice>> = _discoveredDevices.asStateFlow()
    private val _connectedDeviceName = MutableStateFlow<String?>(null)
    val connectedDeviceName: StateFlow<String?> = _connectedDeviceName.asStateFlow()
    private val _connectedDeviceAddress = MutableStateFlow<String?>(null)
    val connectedDeviceAddress: StateFlow<String?> = _connectedDeviceAddress.asStateFlow()
    private val _receivedData = MutableStateFlow<List<String>>(emptyList())
    val receivedData: StateFlow<List<String>> = _receivedData.asStateFlow()
    private val _asciiData = MutableStateFlow<List<String>>(emptyList())
    val asciiData: StateFlow<List<String>> = _asciiData.asStateFlow()
    private val _logMessages = MutableStateFlow<List<String>>(emptyList())
    val logMessages: StateFlow<List<String>> = _logMessages.asStateFlow()
    private val _solarData = MutableStateFlow(BluetoothSolarData())
    val solarData: StateFlow<BluetoothSolarData> = _solarData.asStateFlow()
    private val _pwmScanState = MutableStateFlow(PwmScanState())
    val pwmScanState: StateFlow<PwmScanState> = _pwmScanState.asStateFlow()
    private val _isProtocolRecordPaused = MutableStateFlow(false)
    val isProtocolRecordPaused: StateFlow<Boolean> = _isProtocolRecordPaused.asStateFlow()
    private val _isAutoReadEnabled = MutableStateFlow(true)
    val isAutoReadEnabled: StateFlow<Boolean> = _isAutoReadEnabled.asStateFlow()
    private val _autoSyncTimeOnConnect = MutableStateFlow(true)
    val autoSyncTimeOnConnect: StateFlow<Boolean> = _autoSyncTimeOnConnect.asStateFlow()
    private val _isMpptAutoReadEnabled = MutableStateFlow(false)
    val isMpptAutoReadEnabled: StateFlow<Boolean> = _isMpptAutoReadEnabled.asStateFlow()
    private val _isCapTestAutoReadEnabled = MutableStateFlow(false)
    val isCapTestAutoReadEnabled: StateFlow<Boolean> = _isCapTestAutoReadEnabled.asStateFlow()

    /**
     * The parser writes parsed values straight into _solarData, logs through log and can send its
     * own commands through sendCommand.
     */
    private val parser = BleProtocolParser(_solarData, ::log) { sendCommand(it) }
    /**
     * Kept here rather than in the parser because the parser callbacks set in init forward to it;
     * it stays null until setOnUserNotifyMessageKey is called.
     */
    private var onUserNotifyMessageKey: ((String) -> Unit)? = null

    private var gatt: BluetoothGatt? = null
    /**
     * Found in onServicesReady; write refuses to send while it is null.
     */
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Encoded lines waiting to go out; writeNext takes the head only while writeInFlight is false.
     */
    private val writeQueue = ArrayDeque<ByteArray>()
    private var writeInFlight = false
    /**
     * Holds a partial line between notifications until its newline arrives.
     */
    private val rxBuffer = StringBuilder()
    private var autoReadJob: Job? = null
    /**
     * Incremented before each frame test, so the first serial is 1.
     */
    private var frameSerial = 0L

    init {
        // A start replaces the whole state and drops samples from an earlier scan; each later
        // sample is appended.
        parser.onPwmScanStarted = { _pwmScanState.value = PwmScanState(isRunning = true, statusMessage = "PWM scan running") }
        parser.onPwmScanSample = { sample -> _pwmScanState.update { it.copy(samples = it.samples + sample) } }
        parser.onPwmScanDone = { best, load, power ->
            _pwmScanState.update {
                it.copy(isRunning = false, bestPwm = best, mppLoad = load, mppPower = power,
                    statusMessage = "PWM scan done: best $best%")
            }
        }
        parser.onConfigSaveFailed = { _, _ -> onUserNotifyMessageKey?.invoke("configSaveFailed") }
        parser.onTimeSyncCommandFailed = { onUserNotifyMessageKey?.invoke("timeSyncFailed") }
        // Besides the user message, the view model, if one is set, is told to block history
        // statistics.
        parser.onGetDateTimeNotReady = {
            onUserNotifyMessageKey?.invoke("deviceTimeNotReady")
            parser.solarViewModel?.blockHistoryStatsForUnsyncedTime()
        }
    }

    // ==================== Permissions and adapter ====================

    fun getRequiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12, scanning and connecting need these runtime permissions; earlier
            // versions need fine location to receive BLE scan results.
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun hasRequiredPermissions(): Boolean = getRequiredPermissions().all {
        context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    /** Writes each required permission's state, and the adapter's, to the log. */
    fun checkPermissionStatus() {
        getRequiredPermissions().forEach {
            val granted = context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            // Shortens, for example, android.permission.BLUETOOTH_SCAN to BLUETOOTH_SCAN.
            log("权限 ${it.substringAfterLast('.')}: ${if (granted) "已授予" else "未授予"}")
        }
        log("蓝牙: ${if (isBluetoothEnabled()) "已开启" else "未开启"}")
    }

    fun isBluetoothEnabled(): Boolean = adapter?.isEnabled == true

    fun getLastConnectedAddress(): String? = prefs.getString(KEY_LAST_ADDRESS, null)

    // ==================== Scan ====================

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results with no name in either the advertisement or the device are skipped.
            val name = result.scanRecord?.deviceName ?: result.device.name ?: return
            val found = BleDevice(name, result.device.address, result.rssi)
            // Duplicates are matched by address: a repeat replaces its entry in place, updating
            // RSSI without reordering, and a new address is appended.
            _discoveredDevices.update { list ->
                if (list.any { it.address == found.address }) list.map { if (it.address == found.address) found else it }
                else list + found
            }
        }

        override fun onScanFailed(errorCode: Int) {
            log("扫描失败: $errorCode")
        }
    }

    fun startScan() {
        // Null when the adapter is missing or off; bluetoothLeScanner is null while Bluetooth is
        // off.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
        if (scanner == null || !hasRequiredPermissions()) {
            log("无法扫描：蓝牙未开启或缺少权限")
            return
        }
        // Clears earlier results so the list shows only devices seen in this scan.
        _discoveredDevices.value = emptyList()
        log("开始扫描")
        // With no filters, every advertiser is reported; low-latency mode scans continuously at a
        // higher power cost.
        scanner.startScan(null, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
    }

    fun stopScan() {
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return
        if (hasRequiredPermissions()) scanner.stopScan(scanCallback)
    }

    // ==================== Connection ====================

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // The g != gatt check drops callbacks from a link already closed or replaced, such as
            // the disconnect event after disconnect(), which has already set gatt to null.
            mainHandler.post {
                if (g != gatt) return@post
                // Only a successful connect starts discovery; any disconnect, including a failed
                // connect attempt, tears the link down in closeGatt.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    log("已连接，发现服务中")
                    g.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    log("连接断开 (status=$status)")
                    closeGatt()
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // The discovery status is not checked; onServicesReady disconnects if the controller
            // service is absent.
            mainHandler.post { if (g == gatt) onServicesReady(g) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Any completion, success or not, frees the queue for the next line.
            onWriteDone()
        }

        // The notification descriptor's write holds the queue (see onServicesReady) until it completes.
        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            onWriteDone()
        }

        // The 2-argument form exists on every version from API 26; from API 33 the 3-argument one calls it.
        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (characteristic.uuid == BleConstants.RX_CHARACTERISTIC_UUID) {
                // One notification may hold part of a line or several lines; onReceived
                // reassembles them.
                val text = String(characteristic.value, Charsets.UTF_8)
                mainHandler.post { onReceived(text) }
            }
        }
    }

    /**
     * Shared by both write callbacks; it clears the in-flight flag and starts the next queued line
     * on the main thread.
     */
    private fun onWriteDone() {
        mainHandler.post {
            writeInFlight = false
            writeNext()
        }
    }

    fun connectToDevice(device: BleDevice) {
        val a = adapter
        if (a == null || !hasRequiredPermissions()) {
            log("无法连接：蓝牙不可用或缺少权限")
            return
        }
        // Only one link at a time: an open link is closed, with its queue and buffer, before the
        // new attempt.
        if (gatt != null) closeGatt()
        stopScan()
        // Name and address are published at once so the UI can show the target while connecting;
        // closeGatt clears them if the attempt ends in a disconnect.
        _connectionState.value = ConnectionState.CONNECTING
        _connectedDeviceName.value = device.name
        _connectedDeviceAddress.value = device.address
        log("连接 ${device.name} (${device.address})")
        // autoConnect false asks for a direct connect; TRANSPORT_LE forces BLE on dual-mode
        // devices.
        gatt = a.getRemoteDevice(device.address).connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    @Suppress("DEPRECATION")                                           // the value setters exist from API 26
    private fun onServicesReady(g: BluetoothGatt) {
        val service = g.getService(BleConstants.SERVICE_UUID)
        val rx = service?.getCharacteristic(BleConstants.RX_CHARACTERISTIC_UUID)
        txCharacteristic = service?.getCharacteristic(BleConstants.TX_CHARACTERISTIC_UUID)
        // Without both RX and TX this is not the controller; disconnect also resets state through
        // closeGatt.
        if (rx == null || txCharacteristic == null) {
            log("未找到控制器服务，断开")
            disconnect()
            return
        }
        // Enabling locally is not enough; the CCCD write below is what makes the device send
        // notifications.
        g.setCharacteristicNotification(rx, true)
        rx.getDescriptor(BleConstants.CCCD_UUID)?.let {
            it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            // One GATT operation at a time: the commands below wait in the queue until onDescriptorWrite.
            writeInFlight = g.writeDescriptor(it)
        }
        // Saved only once the controller service has been found.
        prefs.edit().putString(KEY_LAST_ADDRESS, g.device.address).apply()
        // Must come before the sends below, because write drops any line while the state is not
        // CONNECTED.
        _connectionState.value = ConnectionState.CONNECTED
        // Starts the parser's per-connection state fresh before the first answers arrive.
        parser.resetConnectionSessionState()
        log("✅ 连接就绪")
        // These queries queue behind the descriptor write and go out in this order: version,
        // battery config, load config, realtime, then the time set or read.
        sendCommand("\$GET,VERSION")
        sendCommand("\$CFG,GET_BAT")
        sendCommand("\$CFG,GET_LOAD")
        refreshData()
        if (_autoSyncTimeOnConnect.value) syncTime() else sendCommand("\$GETDATETIME")
        // Starts the periodic reads; startAutoRead cancels any earlier loop itself.
        startAutoRead()
    }

    fun disconnect() {
        val g = gatt ?: return
        // DISCONNECTING lasts only a moment: closeGatt sets DISCONNECTED right after, and the
        // later callback is ignored because gatt is then null.
        _connectionState.value = ConnectionState.DISCONNECTING
        g.disconnect()
        closeGatt()
    }

    private fun closeGatt() {
        // Resets everything tied to one connection; queued lines are dropped, not carried over to
        // the next link.
        autoReadJob?.cancel()
        gatt?.close()
        gatt = null
        txCharacteristic = null
        writeQueue.clear()
        writeInFlight = false
        rxBuffer.clear()
        parser.resetConnectionSessionState()
        _connectedDeviceName.value = null
        _connectedDeviceAddress.value = null
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    // ==================== Sending ====================

    /**
     * Sends a command: the device's own commands as they are ("$QUERY,ENERGY", "LOAD_ON"), and the
     * short keys of the debugger's buttons translated to them.
     */
    fun sendCommand(command: String) {
        // Maps the debugger's keys to device lines; for example, "QUERY_STATUS" becomes
        // "$QUERY,MPPT". The time-sync keys return through syncTime, whose "$SETTIME,..." line
        // comes back here and falls to else. Any other text passes through unchanged.
        val line = when (command) {
            "QUERY_REALTIME" -> "\$QUERY,REALTIME"
            "QUERY_BATTERY" -> "\$CFG,GET_BAT"
            "QUERY_POWER" -> "\$QUERY,ENERGY"
            "QUERY_STATUS" -> "\$QUERY,MPPT"
            "GET_VERSION" -> "\$GET,VERSION"
            "CFG_BAT_SEALED" -> "\$CFG,SET_BAT,TYPE=0"
            "CFG_BAT_GEL" -> "\$CFG,SET_BAT,TYPE=1"
            "CFG_BAT_LITHIUM" -> "\$CFG,SET_BAT,TYPE=2"
            "CFG_BAT_FLOODED" -> "\$CFG,SET_BAT,TYPE=3"
            "读取设备时间", "获取时间状态" -> "\$GETDATETIME"
            "同步手机时间", "设置具体时间", "测试时间同步" -> return syncTime()
            else -> command
        }
        write(line)
    }

    /** Sends a command typed by the user as it is, without translating the debugger's short keys. */
    fun sendAsciiCommand(command: String) {
        write(command)
    }

    private fun write(line: String) {
        // All three checks are needed: a link that is still discovering services has gatt but no
        // TX and is not yet CONNECTED.
        if (gatt == null || txCharacteristic == null || _connectionState.value != ConnectionState.CONNECTED) {
            log("未连接，无法发送: $line")
            return
        }
        // Recorded when queued, not when the write completes, so a line whose write later fails
        // still appears as sent.
        record("→", line)
        // Each line is terminated with CR LF; for example, "$GET,VERSION" goes out as 12
        // characters plus \r\n, 14 bytes in all.
        writeQueue.addLast("$line\r\n".toByteArray(Charsets.UTF_8))
        // Sends at once if nothing is in flight; otherwise the line waits for onWriteDone.
        writeNext()
    }

    @Suppress("DEPRECATION")
    private fun writeNext() {
        // Serialises GATT operations; onWriteDone clears the flag when the previous operation's
        // callback arrives.
        if (writeInFlight) return
        val g = gatt ?: return
        val tx = txCharacteristic ?: return
        val bytes = writeQueue.removeFirstOrNull() ?: return
        writeInFlight = true
        tx.value = bytes
        // Write with response, so onCharacteristicWrite arrives and releases the queue.
        tx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // A refused write produces no callback, so the flag is cleared here; the line already
        // removed from the queue is not put back.
        if (!g.writeCharacteristic(tx)) {
            writeInFlight = false
            log("写入失败")
        }
    }

    private fun onReceived(text: String) {
        rxBuffer.append(text)
        // Example: the chunks "$REALTIME,BV=12" and ".80\r\n$VER" yield one line,
        // "$REALTIME,BV=12.80", and leave "$VER" in the buffer.
        while (true) {
            val end = rxBuffer.indexOf("\n")
            if (end < 0) break
            // Trimming CR makes lines ending in \r\n and in \n look the same.
            val line = rxBuffer.substring(0, end).trimEnd('\r')
            rxBuffer.delete(0, end + 1)
            // Empty or whitespace-only lines are neither recorded nor parsed.
            if (line.isBlank()) continue
            record("←", line)
            parser.parseLine(line)
        }
    }

    /** Records a sent (→) or received (←) line in both views of the exchange, unless recording is paused. */
    private fun record(direction: String, text: String) {
        // Pausing stops only the recording; received lines are still parsed.
        if (_isProtocolRecordPaused.value) return
        // Example entry: "→ [12:30:05.120] $QUERY,REALTIME".
        val entry = "$direction [${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())}] $text"
        // Both lists get the same entry and are trimmed to the newest MAX_RECORDS.
        _receivedData.update { (it + entry).takeLast(MAX_RECORDS) }
        _asciiData.update { (it + entry).takeLast(MAX_RECORDS) }
    }

    private fun log(message: String) {
        val entry = "[${SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())}] $message"
        _logMessages.update { (it + entry).takeLast(MAX_RECORDS) }
    }

    fun clearLogs() {
        _logMessages.value = emptyList()
    }

    /** Empties the records of what was sent and received. */
    fun clearReceivedData() {
        _receivedData.value = emptyList()
        _asciiData.value = emptyList()
    }

    fun toggleProtocolRecordPause() {
        _isProtocolRecordPaused.update { !it }
    }

    // ==================== Queries and actions ====================

    fun refreshData() = sendCommand("\$QUERY,REALTIME")
    fun queryEnergyData() = sendCommand("\$QUERY,ENERGY")
    fun queryDaily7Data() = sendCommand("\$QUERY,DAILY7")
    fun queryMonthly12Data() = sendCommand("\$QUERY,MONTHLY12")
    fun queryVolt48H() = sendCommand("\$QUERY,VOLT48H")
    fun clearVolt48H() = sendCommand("\$CLEAR,VOLT48H")
    fun clearStatistics() = sendCommand("\$STATS,CLEAR")
    fun triggerHourlySnapshot() = sendCommand("\$STATS,HOURLY")
    fun triggerDailyArchive() = sendCommand("\$STATS,DAILY")
    fun triggerMonthlyArchive() = sendCommand("\$STATS,MONTHLY")
    fun startEqualization() = sendCommand("\$EQ,START")
    fun stopEqualization() = sendCommand("\$EQ,STOP")
    fun setFixedPwm(dutyPercent: Int) = sendCommand("\$DEBUG,SET_PWM,$dutyPercent")
    fun clearFixedPwm() = sendCommand("\$DEBUG,CLEAR_PWM")

    fun triggerPwmScan() {
        // Shows the scan as running at once, before the device answers; the parser's scan-started
        // callback later replaces this state.
        _pwmScanState.value = PwmScanState(isRunning = true, statusMessage = "PWM scan requested")
        sendCommand("\$DEBUG,PWM_SCAN")
    }

    /**
     * Clears only this flag in solarData; the other fields keep their values.
     */
    fun resetBatteryConfigReceivedFlag() = _solarData.update { it.copy(batteryConfigReceived = false) }
    fun resetLoadConfigReceivedFlag() = _solarData.update { it.copy(loadConfigReceived = false) }

    /** Sends the phone's clock and time zone (epoch seconds, offset in minutes). */
    private fun syncTime() {
        val now = System.currentTimeMillis()
        // The offset is taken at the current instant, so daylight saving is included; for example,
        // UTC+8 gives 28_800_000 ms / 60_000 = 480.
        val offsetMinutes = TimeZone.getDefault().getOffset(now) / 60_000
        // Integer division drops the milliseconds: 1_000_500 ms is sent as TS=1000.
        sendCommand("\$SETTIME,TS=${now / 1000},TZ=$offsetMinutes")
    }

    /**
     * Sends a frame whose payload is [length] characters; the device reports the length it received.
     * onResult gets (ok, length sent, length received, serial).
     */
    fun testFrameLength(length: Int, onResult: (ok: Boolean, sentLength: Int, receivedLength: Int, serial: Long) -> Unit) {
        val serial = ++frameSerial
        parser.frameTestStartTime = System.currentTimeMillis()
        parser.frameTestSendLength = length
        // Wraps onResult so it receives this call's serial; a later call replaces this callback in
        // the parser.
        parser.frameTestCallback = { ok, sent, received, _ -> onResult(ok, sent, received, serial) }
        // A negative length becomes an empty payload; for example, length 5 with serial 3 sends
        // "$DEBUG,FRAME,3,XXXXX".
        sendCommand("\$DEBUG,FRAME,$serial," + "X".repeat(length.coerceAtLeast(0)))
    }

    fun readAdc5(onResult: (String) -> Unit) {
        // When not connected, onResult gets an error text at once and nothing is sent; otherwise
        // the callback is handed to the parser.
        if (_connectionState.value != ConnectionState.CONNECTED) return onResult("ERR: not connected")
        parser.onAdc5Received = onResult
        sendCommand("\$DEBUG,ADC5")
    }

    fun readCalXy10(onResult: (String) -> Unit) {
        if (_connectionState.value != ConnectionState.CONNECTED) return onResult("ERR: not connected")
        parser.onCalXy10Received = onResult
        sendCommand("\$DEBUG,CALXY10")
    }

    /** Feeds sample device lines through the parser, as if the device had sent them. */
    fun simulateProtocolData() {
        // These lines go through onReceived, so they are recorded and parsed even with no
        // connection; each gets a "\n" because only complete lines are processed.
        listOf(
            "\$REALTIME,BV=12.80,CI=4.80,CP=61.4,SOC=85,BS=NORMAL,CS=BULK,CE=1,PS=NONE,SV=18.50,SI=5.20,SP=96.2,LV=12.70,LI=2.10,LP=26.7,LS=ON,LE=1,USB=ON,T=25.5,EQ=IDLE",
            "\$VERSION,MODEL=BSC201P,PID=SIM,HW=1.0,SW=${BuildConfig.BLE_PROTOCOL_VERSION},ADC=SIM"
        ).forEach { onReceived("$it\n") }
    }

    // ==================== Auto read ====================

    private fun startAutoRead() {
        // Cancelling first keeps a reconnect from running two loops.
        autoReadJob?.cancel()
        autoReadJob = scope.launch {
            while (isActive) {
                // The delay comes first, so nothing is sent from here during the first interval
                // after the initial queries.
                delay(AUTO_READ_INTERVAL_MS)
                // While disconnected, the loop idles instead of ending; closeGatt cancels it.
                if (_connectionState.value != ConnectionState.CONNECTED) continue
                if (_isAutoReadEnabled.value) refreshData()
                if (_isMpptAutoReadEnabled.value) sendCommand("\$QUERY,MPPT")
                if (_isCapTestAutoReadEnabled.value) sendCommand("\$CAPTEST,STATUS")
            }
        }
    }

    fun enableAutoRead() { _isAutoReadEnabled.value = true }
    fun disableAutoRead() { _isAutoReadEnabled.value = false }
    fun toggleAutoRead() = _isAutoReadEnabled.update { !it }
    fun enableMpptAutoRead() { _isMpptAutoReadEnabled.value = true }
    fun disableMpptAutoRead() { _isMpptAutoReadEnabled.value = false }
    fun toggleMpptAutoRead() = _isMpptAutoReadEnabled.update { !it }
    fun enableCapTestAutoRead() { _isCapTestAutoReadEnabled.value = true }
    fun disableCapTestAutoRead() { _isCapTestAutoReadEnabled.value = false }
    fun toggleCapTestAutoRead() = _isCapTestAutoReadEnabled.update { !it }
    fun setAutoSyncTimeOnConnect(enabled: Boolean) { _autoSyncTimeOnConnect.value = enabled }

    // ==================== Callbacks handed on to the parser ====================

    fun setSolarViewModel(viewModel: SolarControllerViewModel) { parser.solarViewModel = viewModel }
    /**
     * These setters only forward callbacks to the parser, each replacing any earlier one.
     */
    fun setOnLoadProtectionError(callback: (LoadProtectionType) -> Unit) { parser.onLoadProtectionError = callback }
    fun setOnAlertMessage(callback: (String, String, String) -> Unit) { parser.onAlertMessage = callback }
    fun setOnLogCountReceived(callback: (Int) -> Unit) { parser.onLogCountReceived = callback }
    fun setOnLogDataReceived(callback: (String) -> Unit) { parser.onLogDataReceived = callback }
    fun setOnActiveVoltageDetected(callback: (SystemVoltage) -> Unit) { parser.onActiveVoltageDetected = callback }
    fun setOnFactoryResetCompleted(callback: () -> Unit) { parser.onFactoryResetCompleted = callback }
    /**
     * Stored in this class because the init wiring turns parser failures into the keys
     * configSaveFailed, timeSyncFailed and deviceTimeNotReady.
     */
    fun setOnUserNotifyMessageKey(callback: (String) -> Unit) { onUserNotifyMessageKey = callback }
    fun setEqualizationResultCallback(callback: (Boolean, String) -> Unit) { parser.onEqualizationResult = callback }

    // ==================== Descriptions ====================

    fun getChargeStateDescription(state: String): String = when (state.uppercase()) {
        "PRECHARGE" -> "预充"
        "BULK" -> "恒流充电"
        "ABSORPTION" -> "恒压充电"
        "FLOAT" -> "浮充"
        "EQUALIZATION" -> "均衡充电"
        "PROTECTION" -> "保护"
        "IDLE" -> "未充电"
        else -> "未知($state)"
    }

    /**
     * Codes follow BatteryType's declaration order; an unknown code appears in the text, for
     * example 9 gives "未知(9)".
     */
    fun getBatteryTypeDescription(type: Int): String = when (type) {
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
