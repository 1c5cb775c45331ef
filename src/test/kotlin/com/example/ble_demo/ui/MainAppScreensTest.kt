/*
 * Runs MainActivity under Robolectric with a ChargeControllerStandIn as the controller, using the
 * gestures a user makes on its pages. MainAppUi holds what every test shares: the device, the
 * compose rule that launches the activity, and helpers that tap by text or content description,
 * scroll lazy lists and compare the device's command log before and after a gesture. Every helper
 * ends by advancing the main looper's simulated clock and waiting for Compose, so timed work
 * happens only when a test lets time pass. The three test classes differ only in the setup their
 * constructors do before the rule starts the activity: permissions, Bluetooth state, device power
 * and screen size.
 */
package com.example.ble_demo.ui

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.example.ble_demo.MainActivity
import com.example.ble_demo.standin.ChargeControllerStandIn
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.ui.dialogs.DEBUG_PASSWORD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/** MainActivity as a user starts it, with the device stand-in as the controller, and the user's gestures. */
abstract class MainAppUi {
    protected val app = ApplicationProvider.getApplicationContext<Application>()
    protected val device = ChargeControllerStandIn(app).apply { batterySetupRequired = false }   // already set up

    init {
        // Lifecycle keeps the first AndroidViewModelFactory, and with it the first test's Application, in a static field;
        // Robolectric gives each test a new Application: drop it so that this test's view models get this test's.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Launches MainActivity after both the base and subclass constructors have run, so a
     * subclass's init decides what the app finds at start.
     */
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Granting before launch lets the app start without asking; granting afterwards, as the launch
     * test does, answers requests that were already made.
     */
    protected fun grantBluetoothPermissions() =
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    protected fun run(ms: Long = 300) {
        // Advances the simulated clock by ms, running every message due by then; 300 ms is the
        // settle time after each gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        ui.waitForIdle()
    }

    protected fun tap(text: String) {
        // Taps the first node whose text equals text exactly.
        ui.onAllNodesWithText(text)[0].performClick()
        run()
    }

    /** The last node with [text]: a bottom tab (after the page content) or a dialog's button (after the page). */
    protected fun tapLast(text: String) {
        ui.onAllNodesWithText(text).onLast().performClick()
        run()
    }

    protected fun press(description: String) {
        // Content descriptions name icon-only controls and status icons, such as the menu, Quick
        // Connect and the connection status.
        ui.onNodeWithContentDescription(description).performClick()
        run()
    }

    /** Quick connect as the user does, then waits until its snackbar (over the bottom tabs) is gone. */
    protected fun quickConnect() {
        press("Quick Connect")
        // Four seconds of simulated time pass in all, and the connection is checked only after
        // both advances.
        run(3_000)
        run(1_000)
        ui.onNodeWithContentDescription("Connected").assertExists()
    }

    /** Scrolls the page's list (the topmost lazy list) until a node with [text] is on screen. */
    protected fun scrollTo(text: String) {
        // performScrollToNode keeps scrolling until a child matching text is composed, so it also
        // reaches items that haven't been laid out yet.
        ui.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text, substring = true))
        run()
    }

    /** The commands the device received while [action] ran. */
    protected fun sentBy(action: () -> Unit): List<String> {
        // Relies on commands only growing: whatever action added is the tail past the old size.
        val before = device.commands.size
        action()
        return device.commands.drop(before)
    }

    /**
     * Counts nodes; substring widens the match to any text that contains text.
     */
    protected fun count(text: String, substring: Boolean = false) =
        ui.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

    /** The whole text of the first node whose text contains [part]. */
    protected fun textOf(part: String): String = ui.onAllNodesWithText(part, substring = true)
        .fetchSemanticsNodes().first().config[SemanticsProperties.Text].joinToString()

    /**
     * Matches an editable node whose label or current value contains label, so a field can be
     * reached either by its label or by the number it holds.
     */
    protected fun field(label: String): SemanticsNodeInteraction = ui.onNode(hasSetTextAction() and hasText(label, substring = true))
}

/** The app started on a phone that hasn't granted the Bluetooth permissions yet, Bluetooth off, no controller in range. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp-mdpi")
class MainAppLaunchTest : MainAppUi() {
    /**
     * The adapter the app will see; its shadow controls whether Bluetooth is enabled.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    init {
        // Disabled before launch, so the app starts with Bluetooth off.
        shadowOf(adapter).setEnabled(false)
    }

    @Test fun startsOnTheHomeTabAndAsksForThePermissionsAndToEnableBluetooth() {
        ui.onNodeWithText("Home").assertIsSelected()
        ui.onNodeWithText("Turn On Load/USB").assertExists()
        ui.onNodeWithContentDescription("Disconnected").assertExists()
        // The shadow records what the activity asked for, with no real dialog: the permission
        // request and the intent it started for a result.
        val activity = shadowOf(ui.activity)
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            activity.lastRequestedPermission.requestedPermissions.toList())
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, activity.peekNextStartedActivityForResult().intent.action)
    }

    @Test fun quickConnectFailsWhileNoDeviceAnswersAndConnectsOnceTheControllerIsInRange() {
        grantBluetoothPermissions()                     // the user allows both requests
        shadowOf(adapter).setEnabled(true)
        // The device was never switched on, so the search finds nothing.
        press("Quick Connect")
        run(10_500)                                     // the search gives up after 10 s
        ui.onNodeWithText("未找到目标设备").assertExists()
        ui.onNodeWithContentDescription("Disconnected").assertExists()
        // Further time passes before the device comes into range.
        run(2_500)

        device.switchOn()
        press("Quick Connect")
        run(1_700)
        ui.onNodeWithText("已连接 BSC201P (C0FF)").assertExists()
        ui.onNodeWithContentDescription("Connected").assertExists()
        // Once connected, the app asks the device for its version.
        assertTrue("\$GET,VERSION" in device.commands)
    }
}

/** The main app's pages on a taller screen, the controller in range and the permissions granted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp-mdpi")
class MainAppScreensTest : MainAppUi() {
    init {
        grantBluetoothPermissions()
        device.switchOn()
    }

    @Test fun theBluetoothPageScansListsTheControllerConnectsAndDisconnects() {
        press("Bluetooth")
        tap("Scan Devices")
        run(500)
        // The one device that is switched on is listed as the target, together with its address.
        ui.onNodeWithText("Target Device (1)").assertExists()
        ui.onNode(hasText("BSC201P") and hasText("C0:FF:EE:00:20:01")).assertExists()
        tap("Connect")
        run(1_000)
        ui.onNodeWithText("Target Device: BSC201P (C0FF)").assertExists()
        ui.onNodeWithText("Model: BSC201P (PWM 20A)").assertExists()
        ui.onNodeWithContentDescription("Connected").assertExists()
        assertTrue("\$GET,VERSION" in device.commands)
        tap("Disconnect")
        ui.onNodeWithContentDescription("Disconnected").assertExists()
        // Once disconnected, the Disconnect button is gone.
        assertEquals(0, count("Disconnect"))
        assertEquals(emptyList<String>(), sentBy { run(3_500) })     // no more automatic reads reach it

        // A second controller, not set up yet (SETUP=1), listed first by its stronger signal: its guide opens.
        ChargeControllerStandIn(app, address = "C0:FF:EE:00:20:02", rssi = -40).switchOn()
        tap("Scan Devices")
        run(500)
        // Taps the first Connect button, which belongs to the new device because it is listed
        // first.
        tap("Connect")
        run(1_000)
        // It shows the same (C0FF) as the first device; both addresses begin C0:FF.
        ui.onNodeWithText("Target Device: BSC201P (C0FF)").assertExists()
        ui.onNodeWithText("Battery Setup Required").assertExists()
    }

    @Test fun theDataTabShowsChartsStatisticsAndHistoryAndClearsThem() {
        quickConnect()                                  // the app sets the device's clock: statistics are valid
        run(30_000)                                     // half a minute of charging for the energy meter
        tapLast("Data")
        // Opening the tab loads its data, and a second of simulated time lets the answers arrive.
        run(1_000)
        ui.onNodeWithText("Voltage Chart").assertExists()
        scrollTo("48h Voltage History")                 // loaded on opening the tab, no trigger pressed
        ui.onNodeWithText("条 / 约48小时", substring = true).assertExists()
        scrollTo("Voltage Chart")
        // The solar reading must begin 18. The battery reading, stripped to digits and the point,
        // must match the device's batteryVoltage within 0.1 V.
        assertTrue(textOf("Solar now: ").startsWith("Solar now: 18."))
        assertEquals(device.batteryVoltage, textOf("Battery now: ").filter { it.isDigit() || it == '.' }.toFloat(), 0.1f)
        assertEquals(2, count("0.0 Wh"))               // consumption only (the load is off); generation and today's count
        scrollTo("Last 12 Months")
        assertEquals(2, count("Generation ", substring = true))   // the 7-day and 12-month charts' totals
        assertEquals(0, count("No data"))

        // Membership rather than equality is checked, because automatic reads may be sent during
        // the same gesture.
        assertTrue("\$STATS,HOURLY" in sentBy { press("Trigger hourly snapshot") })
        assertTrue("\$STATS,DAILY" in sentBy { press("Trigger Archive") })
        scrollTo("48h Voltage History")
        ui.onNodeWithText("条 / 约48小时", substring = true).assertExists()
        assertTrue("\$QUERY,VOLT48H" in sentBy { tap("Export") })
        // Clear All only opens a confirmation; the command goes out when its OK, the last node
        // with that text, is tapped.
        tap("Clear All")
        assertTrue("\$CLEAR,VOLT48H" in sentBy { tapLast("OK") })
        ui.onNodeWithText("No 48h history yet").assertExists()

        scrollTo("Energy Statistics")
        tap("Clear Statistics")
        assertTrue("\$STATS,CLEAR" in sentBy { tapLast("OK") })
        // After clearing, all four energy figures read 0.0 Wh, and both long-range charts show No
        // data.
        assertEquals(4, count("0.0 Wh"))
        scrollTo("Last 12 Months")
        assertEquals(0, count("Generation ", substring = true))
        assertEquals(2, count("No data"))
    }

    @Test fun theInfoTabReadsAndClearsTheDeviceLogAndShowsItsTimeAndStatus() {
        quickConnect()
        tapLast("Info")
        ui.onNodeWithText("92%").assertExists()        // the device's PWM duty, from the automatic MPPT reads
        device.log(14, 0)                               // the load switched on at the device
        // Reading the log starts by asking the device for the number of entries.
        assertTrue("\$LOG,GET_COUNT" in sentBy { tap("Read Logs") })
        ui.onNodeWithText("开机").assertExists()
        ui.onNodeWithText("手动开启负载").assertExists()
        // Clearing sends exactly one command and nothing else.
        assertEquals(listOf("\$LOG,CLEAR"), sentBy { tap("Clear") })
        ui.onNodeWithText("No logs").assertExists()
        ui.onNodeWithText("Event Logs (0)").assertExists()

        device.clockEpochSec = 1_767_225_600L           // 2026-01-01 00:00:00 UTC, set at the device
        assertTrue("\$GETDATETIME" in sentBy { tap("Read Device Time") })
        // The expected text is built with the default locale and time zone, and the displayed time
        // must use the same ones for it to match.
        ui.onNodeWithText(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(1_767_225_600_000L))).assertExists()
        ui.onNodeWithText("Not synced").assertExists()
        device.loadOn = true
        assertTrue("\$QUERY,REALTIME" in sentBy { press("Refresh") })
        // The load state appears only after the refresh's realtime query.
        ui.onNodeWithText("On").assertExists()
    }

    @Test fun theCapacityTabStartsFollowsAndStopsATest() {
        quickConnect()
        tapLast("Capacity")
        tap("Start Test")
        // Start Test opens a confirmation, and its Start button sends the command.
        assertTrue("\$CAPTEST,START" in sentBy { tapLast("Start") })
        ui.onNodeWithContentDescription("Discharge Phase").assertExists()
        val reads = sentBy { run(6_000) }.count { it == "\$CAPTEST,STATUS" }   // one after START, then the automatic reads
        assertEquals(3, reads)
        ui.onNodeWithText("0.75").assertExists()        // Ah discharged so far
        ui.onNodeWithText("Discharging current", substring = true).assertExists()
        tap("Stop Test")
        assertTrue("\$CAPTEST,STOP" in sentBy { tapLast("Stop Test") })
        ui.onNodeWithContentDescription("Ready").assertExists()
        // After stopping, a further three seconds bring no STATUS read.
        assertFalse("\$CAPTEST,STATUS" in sentBy { run(3_100) })
    }

    @Test fun systemInfoShowsTheReportedVersionAndAFactoryResetAsksToReconnect() {
        quickConnect()
        press("Menu")
        // Opening System Info asks the device for its version again.
        assertTrue("\$GET,VERSION" in sentBy { tap("System Info") })
        ui.onNodeWithText("2.2.10").assertExists()      // firmware
        ui.onNodeWithText("CS1237").assertExists()      // ADC chip
        ui.onAllNodesWithText("Factory Reset").onLast().performScrollTo().performClick()   // the button under the card's text
        run()
        assertTrue("\$CFG,FACTORY_RESET" in sentBy { tapLast("OK") })
        // The tip's text is looked up in English from StringResources, matching the app's
        // language.
        ui.onNodeWithText(StringResources.getString("factoryResetReconnectTip", "en")).assertExists()
        ui.onNodeWithContentDescription("Disconnected").assertExists()
        assertTrue(device.batterySetupRequired)         // the device is back to its factory state
    }
}

/** The debug page on the default small screen: its password dialog has a text field (see the qualifier note). */
@RunWith(RobolectricTestRunner::class)
class MainAppDebugPageTest : MainAppUi() {
    init {
        grantBluetoothPermissions()
        device.switchOn()
    }

    @Test fun theDebugPageRunsEachToolOnTheDeviceAndShowsItsResult() {
        quickConnect()
        press("Menu")
        tap("Debug Mode")
        // While the dialog is open, the password field is the only editable node.
        ui.onNode(hasSetTextAction()).performTextInput(DEBUG_PASSWORD)
        tapLast("OK")
        ui.onNodeWithText("Debug").assertExists()

        scrollTo("Frame length test")
        // The test frame carries 200 X characters, and the result line must report 200 sent and
        // 200 received.
        assertTrue("\$DEBUG,FRAME,1," + "X".repeat(200) in sentBy { tap("Test") })
        ui.onNodeWithText("OK #1: sent 200, received 200").assertExists()

        scrollTo("Read ADC5")
        assertTrue("\$DEBUG,ADC5" in sentBy { tap("Read ADC5") })
        // The temperature after the pin label must not start with ?, showing that a value was
        // read.
        assertFalse(textOf("TEMP(").substringAfter("PB0 ) = ").startsWith("?"))   // the device's temperature

        scrollTo("Read Calibration")
        assertTrue("\$DEBUG,CALXY10" in sentBy { tap("Read Calibration") })
        ui.onNodeWithText("?, ?)", substring = true).assertExists()   // a table came back (an error shows "ERR:")

        scrollTo("开始 PWM 扫描")
        assertTrue("\$DEBUG,PWM_SCAN" in sentBy { tap("开始 PWM 扫描") })
        // The best duty is taken from the status line and must reappear in the result heading,
        // which ties the two together.
        val best = textOf("PWM scan done: best ").substringAfter("best ")
        ui.onNodeWithText("最佳 PWM: $best").assertExists()
        ui.onNodeWithText("100").assertExists()   // the last sample's row

        scrollTo("固定 PWM")
        field("PWM %").performTextReplacement("50")
        // Setting 50 sends SET_PWM with that value and the status shows it on; clearing turns it
        // off again.
        assertTrue("\$DEBUG,SET_PWM,50" in sentBy { tap("设置") })
        ui.onNodeWithText("固定PWM: 开启 50%").assertExists()
        assertTrue("\$DEBUG,CLEAR_PWM" in sentBy { tap("清除") })
        ui.onNodeWithText("固定PWM: 关闭").assertExists()

        scrollTo("Current Display Threshold")
        assertTrue("\$CFG,GET_CURRENT_THR" in sentBy { tap("Read") })
        // The device reports 200 mA. Applying 150 sends amperes with three decimals: 150 / 1000 =
        // 0.150.
        field("mA").assertTextContains("200")
        field("mA").performTextReplacement("150")
        val phoneLocale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)               // a phone whose decimal separator is a comma
        // The point in 0.150 must hold even with a comma locale as default.
        assertTrue("\$CFG,SET_CURRENT_THR:0.150" in sentBy { tap("Apply") })
        // Restored straight away, since Locale.setDefault is global to the JVM and would otherwise
        // carry into later tests.
        Locale.setDefault(phoneLocale)
        field("mA").assertTextContains("150")
    }
}
