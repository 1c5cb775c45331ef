/*
 * Runs BluetoothDebuggerActivity under Robolectric against two ChargeControllerStandIn devices,
 * the controller BSC201P and another named Speaker, and works each tab through its visible labels.
 * Permissions are granted and both devices switched on in the constructor, before the compose rule
 * starts the activity, so the first scan already sees them. Every gesture is followed by run,
 * which advances the main looper's simulated clock and waits for Compose; timed work such as the
 * periodic realtime query happens only when a test lets time pass. sentBy compares the device's
 * command log before and after a gesture to show exactly which commands it caused.
 */
package com.example.ble_demo.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.ble_demo.BluetoothDebuggerActivity
import com.example.ble_demo.standin.ChargeControllerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The Bluetooth debugger screen, started as a user starts it, talking to the device stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp-mdpi")
class DebuggerScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val device = ChargeControllerStandIn(app)
    /**
     * A second device with its own address and name, which the screen lists under other devices
     * rather than as the target.
     */
    private val speaker = ChargeControllerStandIn(app, address = "C0:FF:EE:00:99:01", name = "Speaker")

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        device.switchOn()
        speaker.switchOn()
    }

    @get:Rule val ui = createAndroidComposeRule<BluetoothDebuggerActivity>()

    private fun run(ms: Long = 300) {
        // Advances the simulated clock by ms, running every message due by then; 300 ms is the
        // default settle time after a gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        ui.waitForIdle()
    }

    private fun tap(text: String) {
        // Taps the first node whose text is exactly text, so where a label appears twice the
        // earlier node is the one tapped.
        ui.onAllNodesWithText(text)[0].performClick()
        run()
    }

    /** The commands the device received while [action] ran. */
    private fun sentBy(action: () -> Unit): List<String> {
        // Relies on commands only growing: whatever action added is the tail past the old size.
        val before = device.commands.size
        action()
        return device.commands.drop(before)
    }

    /**
     * Counts nodes that contain text; zero means nothing on screen shows it.
     */
    private fun count(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun scanAndConnect() {
        tap("扫描设备")
        tap("BSC201P")
        // Connecting takes longer than the settle time after a tap, so a further second passes
        // before the status is checked.
        run(1_000)
        ui.onNodeWithText("已连接").assertExists()
    }

    @Test fun scanAndConnectFromTheDeviceTabWithOtherDevicesShownOrHidden() {
        tap("扫描设备")
        ui.onNodeWithText("其他设备 (1)").assertExists()
        // The other device is listed but collapsed: its count shows, but its name stays hidden
        // until the toggle is used.
        assertEquals(0, count("Speaker"))
        tap("显示")
        ui.onNodeWithText("Speaker", substring = true).assertExists()
        tap("隐藏")
        assertEquals(0, count("Speaker"))
        tap("BSC201P")
        run(1_000)
        ui.onNodeWithText("已连接").assertExists()
        tap("断开连接")
        ui.onNodeWithText("未连接").assertExists()
    }

    @Test fun eachQueryButtonSendsItsCommandAndTheAnswerShows() {
        scanAndConnect()
        tap("Modbus 通信")
        for ((button, command) in listOf("实时数据" to "\$QUERY,REALTIME", "电池参数" to "\$CFG,GET_BAT",
                "能量统计" to "\$QUERY,ENERGY", "MPPT状态" to "\$QUERY,MPPT")) {
            // Each answer is shown as it arrives, so after the loop the last one, the MPPT answer,
            // is on screen.
            assertTrue(command in sentBy { tap(button) })
        }
        ui.onNodeWithText("MPPT: RUNNING", substring = true).assertExists()
        device.batteryVoltage = 13.4f
        tap("实时数据")
        // The device's new voltage shows only after a fresh realtime query.
        ui.onNodeWithText("电池: 13.4", substring = true).assertExists()
        assertTrue("LOAD_ON" in sentBy { tap("开启负载") })
        ui.onNodeWithText("负载状态: ON").assertExists()
    }

    @Test fun anAsciiCommandGetsTheDevicesAnswer() {
        scanAndConnect()
        tap("ASCII 指令")
        ui.onNode(hasSetTextAction()).performTextInput("\$LOG,GET_COUNT")
        // Typing alone sends nothing, so no answer line exists yet.
        assertEquals(0, count("\$LOG_COUNT"))
        assertEquals(listOf("\$LOG,GET_COUNT"), sentBy { tap("发送") })
        // The "] " before each text ties the match to a protocol log line rather than to the input
        // field, which still holds the typed command.
        ui.onNodeWithText("] \$LOG,GET_COUNT", substring = true).assertExists()
        ui.onNodeWithText("] \$LOG_COUNT,", substring = true).assertExists()
    }

    @Test fun theDataReceiveTabRecordsPausesResumesAndClears() {
        scanAndConnect()
        tap("接收数据")
        // Clears the lines recorded while connecting, the version exchange among them, so the
        // counts below start at zero.
        ui.onNodeWithContentDescription("清除协议记录").performClick()
        run()
        assertEquals(0, count("\$VERSION,MODEL"))
        run(3_100)                                      // the next automatic realtime query
        ui.onNodeWithText("\$QUERY,REALTIME").assertExists()   // sent
        assertEquals(1, count("\$REALTIME,BV="))              // received
        ui.onNodeWithContentDescription("暂停记录").performClick()
        // While recording is paused, a further query period adds no received line.
        run(3_100)
        assertEquals(1, count("\$REALTIME,BV="))
        ui.onNodeWithContentDescription("继续记录").performClick()
        run(3_100)
        assertEquals(2, count("\$REALTIME,BV="))
        ui.onNodeWithContentDescription("清除协议记录").performClick()
        run()
        assertEquals(0, count("\$REALTIME,BV="))
    }

    @Test fun theLogTabListsAndClearsTheLog() {
        scanAndConnect()
        tap("操作日志")
        ui.onNodeWithText("连接 BSC201P", substring = true).assertExists()
        tap("清空日志")
        assertEquals(0, count("连接 BSC201P"))
        tap("检查权限")
        ui.onNodeWithText("BLUETOOTH_SCAN: 已授予", substring = true).assertExists()
    }

    @Test fun aLoadProtectionErrorOpensItsDialogAndRestoringSendsLoadOn() {
        scanAndConnect()
        // The device now refuses to switch the load on, reporting a low-voltage protection, which
        // the screen shows as a dialog.
        device.loadProtection = "LOW_VOLTAGE"
        tap("Modbus 通信")
        tap("开启负载")
        ui.onNodeWithText("低压保护").assertExists()
        device.loadProtection = null
        assertTrue("LOAD_ON" in sentBy { tap("恢复负载") })
        // Restoring after the protection clears sends LOAD_ON again and closes the dialog.
        assertEquals(0, count("恢复负载"))
    }
}
