/*
 * Drives the app's Bluetooth path end to end under Robolectric: tests act through
 * BluetoothViewModel against a ChargeControllerStandIn and check what lands in both view models.
 * setUp wires the pieces as the app does, and idle moves the main looper forward so posted and
 * delayed work runs. Tests that need a link call connect first; tearDown disconnects and cancels
 * the collector scope.
 */
package com.example.ble_demo

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.ble_demo.ble.ConnectionState
import com.example.ble_demo.data.DeviceRepository
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.LogEventType
import com.example.ble_demo.standin.ChargeControllerStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Bluetooth core as the app joins it: view models -> BluetoothManager -> GATT -> the stand-in, and back. */
@RunWith(RobolectricTestRunner::class)
class BluetoothCoreTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The default device answers with the name BSC201P, which the tests expect as the one target
     * controller.
     */
    private val device = ChargeControllerStandIn(app)
    private lateinit var bluetooth: BluetoothViewModel
    private lateinit var solar: SolarControllerViewModel
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Runs every task due within ms of looper time; the default 0 runs only work that is already
     * due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        bluetooth = BluetoothViewModel(app)
        solar = SolarControllerViewModel(app)
        // as SolarControllerApp joins them
        val manager = bluetooth.bluetoothManager
        solar.setDeviceRepository(DeviceRepository(manager))
        manager.setSolarViewModel(solar)
        // Log count and log data replies go straight to solar's handlers, the same route the app
        // sets up.
        manager.setOnLogCountReceived { solar.handleLogCountResponse(it) }
        manager.setOnLogDataReceived { solar.parseLogDataResponse(it) }
        // Every new solarData value is copied into solar, which is how controllerData follows the
        // Bluetooth side.
        scope.launch { bluetooth.solarData.collect { solar.syncDataFromBluetooth(it) } }
    }

    @After fun tearDown() {
        bluetooth.disconnect()
        scope.cancel()
    }

    private fun connect() {
        device.switchOn()
        bluetooth.startScan()
        idle(100)
        // 100 ms lets scan results reach discoveredDevices; first throws if the default device's
        // address never appeared.
        bluetooth.connectToDevice(bluetooth.discoveredDevices.value.first { it.address == device.device.address })
        idle(500)
        assertEquals(ConnectionState.CONNECTED, bluetooth.connectionState.value)
    }

    @Test fun scanPutsTheControllerAmongTheTargets() {
        val other = ChargeControllerStandIn(app, address = "C0:FF:EE:00:99:01", name = "Speaker")
        other.switchOn()
        device.switchOn()
        // Collects filteredDevices so the flow has a subscriber while the scan runs; the collector
        // ends with scope.
        scope.launch { bluetooth.filteredDevices.collect { } }
        bluetooth.startScan()
        idle(100)
        val list = bluetooth.filteredDevices.value
        // Only the controller name counts as a target; the device named Speaker must fall into
        // otherDevices.
        assertEquals(listOf("BSC201P"), list.targetDevices.map { it.name })
        assertEquals(listOf("Speaker"), list.otherDevices.map { it.name })
    }

    @Test fun connectAndDisconnectMoveTheConnectionState() {
        assertEquals(ConnectionState.DISCONNECTED, bluetooth.connectionState.value)
        connect()
        assertEquals("BSC201P", bluetooth.connectedDeviceName.value)
        bluetooth.disconnect()
        idle(100)
        assertEquals(ConnectionState.DISCONNECTED, bluetooth.connectionState.value)
        assertEquals(null, bluetooth.connectedDeviceAddress.value)
    }

    @Test fun aQueryReachesTheDeviceAndItsAnswerLandsInBothViewModels() {
        connect()
        device.batteryVoltage = 13.1f
        bluetooth.sendCommand("\$QUERY,REALTIME")
        idle(100)
        assertEquals("\$QUERY,REALTIME", device.commands.last())
        // The 0.2 delta allows for rounding on the trip through the device answer; solar must then
        // hold exactly the Bluetooth value.
        assertEquals(13.1f, bluetooth.solarData.value.batteryVoltage, 0.2f)
        assertEquals(bluetooth.solarData.value.batteryVoltage, solar.controllerData.value.battery.voltage)
        assertEquals("BSC201P", solar.controllerData.value.deviceInfo.productModel)
        // receivedData marks outgoing lines with a leading → [ and incoming ones with ← [, so both
        // directions of the exchange are checked.
        assertTrue(bluetooth.receivedData.value.any { it.startsWith("→ [") && it.endsWith("\$QUERY,REALTIME") })
        assertTrue(bluetooth.receivedData.value.any { it.startsWith("← [") && "\$REALTIME," in it })
    }

    @Test fun settingsWrittenAreReadBack() {
        connect()
        // TYPE=4 reaches the device as the text 4, comes back as battery type 4, and solar maps it
        // to LIFEPO4; FCV becomes fastChargeVoltage.
        bluetooth.sendCommand("\$CFG,SET_BAT,TYPE=4,FCV=14.2")
        idle(200)
        assertEquals("4", device.batterySettings["TYPE"])
        assertEquals(4, bluetooth.solarData.value.batteryType)
        assertEquals(BatteryType.LIFEPO4, solar.controllerData.value.battery.type)
        assertEquals(14.2f, solar.controllerData.value.battery.config.fastChargeVoltage)
        // MODE=3 maps to SEGMENT_TIMER; the first SEGS group reads enabled 1, start 1830 and 240
        // minutes, so startHour is 18.
        bluetooth.sendCommand("\$CFG,SET_LOAD,MODE=3,SEGS=1:1830:240:0:0000:0:0:0000:0:0:0000:0")
        idle(200)
        val load = solar.controllerData.value.load
        assertEquals(com.example.ble_demo.model.LoadMode.SEGMENT_TIMER, load.mode)
        assertEquals(240, load.timerSegments[0].durationMinutes)
        assertEquals(18, load.timerSegments[0].startHour)
    }

    @Test fun theDeviceLogReachesTheLogList() {
        connect()
        device.log(14, 0)      // load on
        device.log(1, 1150)    // battery low: not listed
        device.log(15, 0)      // load off
        solar.refreshLogsFromDevice()
        // Two seconds of looper time let the refresh round trips finish before the list is read.
        idle(2000)
        val events = solar.logEvents.value
        assertTrue(events.isNotEmpty())
        assertTrue(events.none { it.type == LogEventType.BATTERY_LOW })
        // The list must run newest index first and hold each index only once.
        assertEquals(events.sortedByDescending { it.index }, events)
        assertEquals(events.map { it.index }.distinct(), events.map { it.index })
        assertTrue(events.any { it.type == LogEventType.LOAD_OFF })
    }

    @Test fun quickConnectPicksTheStrongestController() {
        // Headset has the strongest signal and BSC301M a weak one, yet the last connected address
        // must be the default device, so a non-controller name is passed over however strong it
        // is.
        ChargeControllerStandIn(app, address = "C0:FF:EE:00:99:02", name = "Headset", rssi = -30).switchOn()
        ChargeControllerStandIn(app, address = "C0:FF:EE:00:99:03", name = "BSC301M", rssi = -90).switchOn()
        device.switchOn()
        bluetooth.quickAutoConnect()
        idle(3000)
        assertEquals(ConnectionState.CONNECTED, bluetooth.connectionState.value)
        assertEquals(device.device.address, bluetooth.bluetoothManager.getLastConnectedAddress())
    }

    @Test fun quickConnectFailsWithItsMessageWhenNoControllerAnswers() {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        bluetooth.quickAutoConnect()
        // With the adapter on and nothing advertising, the search gives up within 10.5 s and shows
        // Failed with its not-found message; within 2.5 s more the status returns to Idle.
        idle(10_500)
        assertEquals(QuickConnectStatus.Failed("未找到目标设备"), bluetooth.quickConnectStatus.value)
        idle(2_500)
        assertEquals(QuickConnectStatus.Idle, bluetooth.quickConnectStatus.value)
    }
}
