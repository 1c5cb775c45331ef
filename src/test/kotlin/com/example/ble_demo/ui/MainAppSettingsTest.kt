/*
 * Checks each feature end to end: a gesture, the command the device received, the value the device
 * stored, and then what the screen shows. It keeps its own copies of the helpers. run advances the
 * main looper's simulated clock and then waits for Compose, and sentBy compares the device's
 * command log before and after a gesture. scrollTo reaches nodes below the default screen or not
 * yet composed in a lazy list. The view model factory is reset before and after each test, so
 * saved preferences such as the language stay within one test.
 */
package com.example.ble_demo.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.ble_demo.MainActivity
import com.example.ble_demo.SolarControllerViewModel
import com.example.ble_demo.model.BatteryType
import com.example.ble_demo.model.SystemVoltage
import com.example.ble_demo.standin.ChargeControllerStandIn
import com.example.ble_demo.ui.dialogs.DEBUG_PASSWORD
import com.example.ble_demo.utils.BatteryConfigPresets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

/**
 * The solar controller app (MainActivity) as a user runs it, with the device stand-in as the controller:
 * language and debug entry in the system settings, the home tab's readings and load switch, the settings
 * tab's battery type, load settings and equalization, and the first-power-on guide.
 * No size qualifier: the debug password is typed into a dialog (see the Robolectric idling bug), so the
 * tests scroll to what lies below the default screen.
 */
@RunWith(RobolectricTestRunner::class)
class MainAppSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test gets a new device; tests change its settings maps before connecting to decide what
     * the app reads.
     */
    private val device = ChargeControllerStandIn(app)

    init {
        // Must run before the rule launches the activity, so that the first view model is built on
        // this test's Application.
        freshViewModelFactory()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        device.batterySetupRequired = false               // a controller set up before; the guide's test asks for it
        device.switchOn()
    }

    @get:Rule val ui = createAndroidComposeRule<MainActivity>()

    /**
     * Lifecycle keeps one AndroidViewModelFactory in a static, made with the first Application that asked for
     * it; under Robolectric every later test's view models would be built on that old Application (and its
     * preferences: the language chosen in one test would show in the next). Each test starts with its own.
     */
    private fun freshViewModelFactory() =
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

    /**
     * Cleared after each test as well, so the factory isn't left holding this test's Application.
     */
    @After fun leaveNoFactory() = freshViewModelFactory()

    private fun run(ms: Long = 300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        ui.waitForIdle()
    }

    private fun tap(text: String) {
        ui.onAllNodesWithText(text)[0].performClick()
        run()
    }

    /** Scrolls the page until [matcher]'s node shows: to its item of a lazy list first if that isn't composed yet. */
    private fun scrollTo(matcher: SemanticsMatcher) {
        // If the target isn't composed yet, the first scrollable container scrolls through its
        // items until it is; performScrollTo then brings it on screen.
        if (ui.onAllNodes(matcher).fetchSemanticsNodes().isEmpty())
            ui.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(matcher)
        ui.onAllNodes(matcher)[0].performScrollTo()
        run()
    }

    /** Taps a text that may lie below the visible part of the page. */
    private fun scrollTap(text: String) {
        scrollTo(hasText(text))
        tap(text)
    }

    /** The commands the device received while [action] ran. */
    private fun sentBy(action: () -> Unit): List<String> {
        val before = device.commands.size
        action()
        return device.commands.drop(before)
    }

    private fun count(text: String, substring: Boolean = false) =
        ui.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size

    /**
     * Always uses a dot and two decimals whatever the default locale, so 13.5 becomes 13.50V;
     * screen voltages are compared in this form.
     */
    private fun volts(v: Float) = String.format(Locale.US, "%.2fV", v)

    private fun connect() {
        ui.onNodeWithContentDescription("Quick Connect").performClick()
        run(3_000)
        ui.onNodeWithContentDescription("Connected").assertExists()
        run(1_000)                                                 // the "connected" snackbar over the bottom tabs goes
        // Confirms the snackbar is gone before any tab is tapped.
        assertEquals(0, count("已连接", substring = true))
    }

    /**
     * The battery type selector is found by its dropdown role, since its text changes with the
     * chosen type.
     */
    private fun batteryTypeField() = ui.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.DropdownList))

    @Test fun switchingTheLanguageChangesTheTextsAndIsKeptForANewViewModel() {
        ui.onNodeWithContentDescription("Menu").performClick()
        run()
        ui.onNodeWithText("System Settings").assertExists()
        tap("中文")
        ui.onNodeWithText("系统设置").assertExists()
        for (label in listOf("首页", "数据", "设置")) ui.onNodeWithText(label).assertExists()
        assertEquals(0, count("Settings"))
        // A new view model built on the same Application reads the saved language, showing the
        // choice was stored and not only held in memory.
        assertEquals("zh", SolarControllerViewModel(app).currentLanguage.value)
        tap("English")
        ui.onNodeWithText("Settings").assertExists()
        assertEquals(0, count("设置"))
        assertEquals("en", SolarControllerViewModel(app).currentLanguage.value)
    }

    @Test fun theDebugPageOpensOnlyWithTheRightPassword() {
        ui.onNodeWithContentDescription("Menu").performClick()
        run()
        tap("Debug Mode")
        val password = ui.onNode(hasSetTextAction())
        // A wrong password shows an error and does not open the page.
        password.performTextInput("123456")
        tap("OK")
        ui.onNodeWithText("Wrong password").assertExists()
        assertEquals(0, count("Debug"))
        // Replacing the text in the still-open dialog and retrying opens Debug and removes the
        // error.
        password.performTextReplacement(DEBUG_PASSWORD)
        tap("OK")
        ui.onNodeWithText("Debug").assertExists()
        ui.onNodeWithText("Connection").assertExists()
        assertEquals(0, count("Wrong password"))
    }

    @Test fun theHomeTabShowsTheLiveReadingsAndSwitchesTheLoad() {
        connect()
        device.batteryVoltage = 13.5f
        run(3_100)                                                 // the next automatic realtime query
        ui.onNodeWithText(volts(device.batteryVoltage)).assertExists()
        scrollTo(isToggleable())                                   // the load card's switch
        val load = ui.onNode(isToggleable())
        load.assertIsOff()
        // Tapping sends LOAD_ON and switches the device's load on, and the switch and the button's
        // label follow.
        assertTrue("LOAD_ON" in sentBy { scrollTap("Turn On Load/USB") })
        assertTrue(device.loadOn)
        ui.onNodeWithText("Turn Off Load/USB").assertExists()
        load.assertIsOn()
        assertTrue("LOAD_OFF" in sentBy { scrollTap("Turn Off Load/USB") })
        assertFalse(device.loadOn)
        ui.onNodeWithText("Turn On Load/USB").assertExists()
        load.assertIsOff()
    }

    @Test fun aBatteryTypeChosenInSettingsShowsItsPresetIsWrittenAndReadBack() {
        connect()
        tap("Settings")
        batteryTypeField().performClick()
        run()
        tap("Gel (GEL)")
        // The expected voltages come from the app's own preset for GEL at 12 V, so the test
        // follows the preset rather than fixed numbers.
        val gel = BatteryConfigPresets.getPresetConfig(BatteryType.GEL, SystemVoltage.V12)
        batteryTypeField().assert(hasText("Gel (GEL)"))
        // Several nodes may show this voltage, so only its presence is checked.
        assertTrue(count(volts(gel.fastChargeVoltage)) > 0)              // fast charge (and full charge) voltage
        ui.onNodeWithText(volts(gel.floatChargeVoltage)).assertExists()

        val sent = sentBy { tap("写入电池参数"); run(2_000) }
        // The write must be a SET_BAT with TYPE=1 for gel, followed by a GET_BAT, so the screen
        // shows what the device stored.
        val write = sent.indexOfFirst { it.startsWith("\$CFG,SET_BAT,TYPE=1,") }
        assertTrue(sent.toString(), write >= 0 && "\$CFG,GET_BAT" in sent.drop(write + 1))
        assertEquals("1", device.batterySettings["TYPE"])
        assertEquals(gel.fastChargeVoltage, device.batterySettings["FCV"]!!.toFloat())
        assertEquals(gel.floatChargeVoltage, device.batterySettings["FLV"]!!.toFloat())
        tap("Keep Current")                                        // the offer of the new type's load settings
        batteryTypeField().assert(hasText("Gel (GEL)"))
        ui.onNodeWithText(volts(gel.floatChargeVoltage)).assertExists()
        tap("Home")
        // The home tab shows the type the device reports back.
        ui.onNodeWithText("Gel").assertExists()                    // the type the device now reports
    }

    @Test fun aNewLoadModeAndParameterAreWrittenToTheDevice() {
        device.loadSettings["MODE"] = "1"                          // manual
        connect()
        tap("Settings")
        tap("负载参数")
        // Switching to Auto Mode reveals the auto voltages; the auto off field is then found by
        // its current value, 11.7.
        scrollTap("Auto Mode")
        scrollTo(hasSetTextAction() and hasText("11.7"))           // auto off voltage
        ui.onNode(hasSetTextAction() and hasText("11.7")).performTextReplacement("11.5")
        run()
        val sent = sentBy { tap("写入负载参数"); run(1_500) }
        // The command carries the value with two decimals, 11.50, and auto mode as code 2; the
        // device stores it as 11.5.
        assertTrue(sent.toString(), sent.any { it.startsWith("\$CFG,SET_LOAD,MODE=2,") && ",OFF=11.50," in it })
        assertTrue("\$CFG,GET_LOAD" in sent)
        assertEquals("2", device.loadSettings["MODE"])
        assertEquals("11.5", device.loadSettings["OFF"])
        // After the read-back, the field shows the stored 11.5.
        ui.onNode(hasSetTextAction() and hasText("11.5")).assertExists()
    }

    @Test fun equalizationStartsAndStopsOnAGelBattery() {
        device.batterySettings["TYPE"] = "1"                       // gel, with an equalization voltage
        device.batterySettings["EQV"] = "14.8"
        device.batterySettings["EQD"] = "120"
        connect()
        tap("Settings")
        scrollTap("Start Equalization")
        ui.onNodeWithText("Start Equalization?").assertExists()
        // Start asks for confirmation; the command goes out on Confirm.
        assertTrue("\$EQ,START" in sentBy { tap("Confirm"); run(500) })
        ui.onNodeWithText("STARTED", substring = true).assertExists()          // the device's answer
        ui.onNodeWithText("Equalizing...").assertExists()
        // Stopping sends EQ,STOP and returns the button to Start Equalization.
        assertTrue("\$EQ,STOP" in sentBy { scrollTap("Stop Equalization"); run(500) })
        ui.onNodeWithText("Start Equalization").assertExists()
    }

    @Test fun theFirstPowerOnGuideLeadsToTheOpenBatteryTypeMenu() {
        device.batterySetupRequired = true                         // the device reports SETUP=1
        connect()
        ui.onNodeWithText("Battery Setup Required").assertExists()
        // The guide's button closes the guide and selects the Settings tab with the battery type
        // menu open and its options listed.
        tap("Go to Settings")
        assertEquals(0, count("Battery Setup Required"))
        ui.onNodeWithText("Settings").assertIsSelected()
        for (type in listOf("Sealed (SLA)", "Gel (GEL)", "Flooded (FLA)")) ui.onNodeWithText(type).assertExists()
    }
}
