/*
 * Shows a single Text, callable only within a RowScope, whose string StringResources looks up by
 * the "confirm" key and language.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Confirm button label with localized text
 */
@Composable
fun RowScope.ConfirmLabel(language: String) {
    Text(StringResources.getString("confirm", language))
}
