/*
 * Shows the localized text for the "confirmStopTest" key in the given language, for use inside a
 * button row.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.ble_demo.ui.components.StringResources

@Composable
fun RowScope.ConfirmStopButtonLabel(language: String) {
    Text(StringResources.getString("confirmStopTest", language))
}
