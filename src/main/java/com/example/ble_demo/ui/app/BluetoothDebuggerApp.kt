/*
 * Root composable of the app: on its first composition it asks for any missing Bluetooth
 * permissions and for Bluetooth to be switched on, then draws a Scaffold with a title bar around
 * BluetoothDebuggerContent. Both system requests leave through callbacks supplied by the host, so
 * this code never sees their results, and the screen renders whatever the answer is. The two view
 * models are passed straight down to the content.
 */
package com.example.ble_demo.ui.app

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ble_demo.BluetoothViewModel
import com.example.ble_demo.SolarControllerViewModel

/**
 * TopAppBar is marked experimental in Material3, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BluetoothDebuggerApp(
    requestBluetoothPermissions: (Array<String>) -> Unit,
    enableBluetoothLauncher: (Intent) -> Unit,
    // viewModel() keeps the same instance across recompositions and configuration changes.
    bluetoothViewModel: BluetoothViewModel = viewModel(),
    solarViewModel: SolarControllerViewModel = viewModel()
) {
    // Keyed on Unit, so these checks run once when first composed, not on every recomposition.
    LaunchedEffect(Unit) {
        // The permission request comes first, but the enable check below runs as soon as this call
        // returns; it does not wait for the user's answer.
        if (!bluetoothViewModel.hasRequiredPermissions()) {
            requestBluetoothPermissions(bluetoothViewModel.getRequiredPermissions())
        }
        if (!bluetoothViewModel.isBluetoothEnabled()) {
            // The system prompt to turn Bluetooth on is started through the caller-supplied
            // launcher.
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            enableBluetoothLauncher(enableBtIntent)
        }
    }
    // The Scaffold's padding values keep the content clear of the top bar.
    Scaffold(topBar = { TopAppBar(title = { Text("Bluetooth Debugger") }) }) { paddingValues ->
        BluetoothDebuggerContent(
            viewModel = bluetoothViewModel,
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            solarViewModel = solarViewModel
        )
    }
}
