/*
 * Full-screen system information page: a summary of the device and product capabilities, plus a
 * factory reset entry. It calls onRequestVersion once when the page first enters composition. A
 * local flag decides whether a confirmation dialog is shown. onFactoryReset runs only from that
 * dialog's confirm button.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.example.ble_demo.model.DeviceInfo
import com.example.ble_demo.ui.components.StringResources
import com.example.ble_demo.utils.ProductCapabilities

/**
 * 系统信息二级页面。
 *
 * 职责：只做页面编排和按钮事件分发，不直接实现 BLE 协议。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SystemInfoPage(
    deviceInfo: DeviceInfo,
    productCapabilities: ProductCapabilities,
    language: String,
    onDismiss: () -> Unit,
    onRequestVersion: () -> Unit,
    onFactoryReset: () -> Unit
) {
    // Held with remember, so it survives recomposition but resets to false whenever the page
    // leaves and re-enters composition. While it is false, no dialog is shown.
    var showFactoryResetConfirm by remember { mutableStateOf(false) }

    // The constant Unit key runs this effect once per entry into composition, not on each
    // recomposition, so redrawing the page does not resend the version request.
    LaunchedEffect(Unit) {
        onRequestVersion()
    }

    // systemBarsPadding keeps the app bar and list clear of the status and navigation bars.
    Surface(modifier = Modifier.fillMaxSize().systemBarsPadding(), color = Color(0xFFF5F5F5)) {
        Column {
            TopAppBar(
                title = { SystemInfoTitle(language) },
                navigationIcon = { SystemInfoNavigationIcon(onDismiss) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primary)
            )

            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Draws only what the caller passes in, so a new deviceInfo value recomposes this
                // item with fresh data.
                item { SystemInfoSummary(deviceInfo, productCapabilities, language) }
                item {
                    // This entry only sets the flag to open the dialog; it never triggers the
                    // reset itself.
                    SystemInfoFactoryResetEntry(
                        onOpenFactoryResetConfirm = { showFactoryResetConfirm = true },
                        language = language
                    )
                }
            }
        }
    }

    if (showFactoryResetConfirm) {
        // Confirm clears the flag before calling onFactoryReset, so the dialog closes as the reset
        // starts. An outside tap, back press or cancel only clear the flag.
        AlertDialog(
            onDismissRequest = { showFactoryResetConfirm = false },
            confirmButton = {
                Button(
                    onClick = {
                        showFactoryResetConfirm = false
                        onFactoryReset()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    FactoryResetConfirmLabel(language)
                }
            },
            dismissButton = {
                TextButton(onClick = { showFactoryResetConfirm = false }) {
                    // Cancel triggers no callback.
                    FactoryResetCancelLabel(language)
                }
            },
            title = { Text(StringResources.getString("factoryResetTitle", language)) },
            text = { Text(StringResources.getString("factoryResetMessage", language)) }
        )
    }
}
