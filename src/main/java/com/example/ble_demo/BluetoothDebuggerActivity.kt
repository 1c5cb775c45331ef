/*
 * Hosts the Compose debugger UI and gives it the two activity-result launchers it needs, one for
 * permissions and one for the enable-Bluetooth intent. Both result callbacks are empty, so nothing
 * here reacts to the outcome.
 */
package com.example.ble_demo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import com.example.ble_demo.ui.app.BluetoothDebuggerApp

/** The Bluetooth debugger screen (scan, controller queries, ASCII exchange, records, log) as its own activity. */
class BluetoothDebuggerActivity : ComponentActivity() {
    /**
     * Registered as fields during construction, because launchers must be registered before the
     * activity reaches STARTED.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    private val enableBluetoothLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                BluetoothDebuggerApp(
                    requestBluetoothPermissions = { permissionLauncher.launch(it) },
                    enableBluetoothLauncher = { enableBluetoothLauncher.launch(it) }
                )
            }
        }
    }
}
