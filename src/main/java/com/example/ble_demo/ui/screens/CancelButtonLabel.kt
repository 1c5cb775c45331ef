/*
 * Shows the localized text for the "cancel" key in the given language as a button row label.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.ble_demo.ui.components.StringResources

@Composable
fun RowScope.CancelButtonLabel(language: String) {
    Text(StringResources.getString("cancel", language))
}
