/*
 * Launcher activity that shows SolarControllerApp inside MaterialTheme and supplies its permission
 * and enable-Bluetooth requests through activity-result launchers registered as fields. The empty
 * callbacks ignore the results. The enable request always sends the standard ACTION_REQUEST_ENABLE
 * intent, whereas the debugger activity lets its UI pass the intent.
 */
package com.example.ble_demo

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ble_demo.ui.app.SolarControllerApp

/** The launcher activity: the solar controller app, with the permission and enable-Bluetooth requests it asks for. */
class MainActivity : ComponentActivity() {
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    private val enableBluetoothLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                SolarControllerApp(
                    solarViewModel = viewModel(),
                    bluetoothViewModel = viewModel(),
                    onRequestPermissions = { permissionLauncher.launch(it) },
                    onEnableBluetooth = { enableBluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
                )
            }
        }
    }
}
