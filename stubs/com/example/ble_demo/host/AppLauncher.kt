// The host's start of the app: Robolectric stands in for an Android phone here. Not a test and not part of
// the app: it grants the Bluetooth permissions as a user would, switches the device stand-in on, launches an
// activity and writes what it shows as PNGs to app/target/screenshots/. Run it with the README's start commands
// (AppLauncher: the solar controller app, MainActivity; DebuggerLauncher: BluetoothDebuggerActivity).
package com.example.ble_demo.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.ble_demo.BluetoothDebuggerActivity
import com.example.ble_demo.MainActivity
import com.example.ble_demo.standin.ChargeControllerStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** What a user has before starting either screen: the permissions granted and the controller in range. */
private fun phoneWithController() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    ChargeControllerStandIn(app).switchOn()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class DebuggerLauncher {
    init { phoneWithController() }

    @get:Rule val debugger = createAndroidComposeRule<BluetoothDebuggerActivity>()

    @Test fun debugger() {
        debugger.onAllNodesWithText("扫描设备")[0].performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        debugger.onAllNodesWithText("BSC201P")[0].performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        debugger.waitForIdle()
        for ((tab, name) in listOf("设备扫描" to "scan", "Modbus 通信" to "controller", "ASCII 指令" to "ascii",
                "接收数据" to "received", "操作日志" to "log")) {
            debugger.onAllNodesWithText(tab)[0].performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            debugger.waitForIdle()
            AppLauncher.shot(debugger.activity, "debugger-$name")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class AppLauncher {
    init { phoneWithController() }

    @get:Rule val main = createAndroidComposeRule<MainActivity>()

    private fun run(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        main.waitForIdle()
    }

    @Test fun mainApp() {
        main.onNodeWithContentDescription(QUICK_CONNECT, substring = true, ignoreCase = true).performClick()
        run(3_000)
        shot(main.activity, "home")
        for ((tab, name) in listOf("Data" to "data", "Capacity" to "capacity", "Settings" to "settings", "Info" to "info")) {
            main.onAllNodesWithText(tab)[0].performClick()
            run(1_500)
            shot(main.activity, name)
        }
        main.onNodeWithContentDescription(BLUETOOTH_PAGE, substring = true, ignoreCase = true).performClick()
        run(1_000)
        shot(main.activity, "bluetooth-page")
    }

    companion object {
        const val QUICK_CONNECT = "Quick Connect"
        const val BLUETOOTH_PAGE = "Bluetooth"

        /** PixelCopy of the activity's window (Compose's captureToImage() hangs under Robolectric). */
        fun shot(activity: Activity, name: String) {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            var result = -1
            PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
            val out = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot -> ${out.absolutePath}")
        }
    }
}
