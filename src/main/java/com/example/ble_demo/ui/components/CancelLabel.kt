/*
 * Shows a single Text, callable only within a RowScope, whose string StringResources looks up by
 * the "cancel" key and language.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Cancel button label with localized text
 */
@Composable
fun RowScope.CancelLabel(language: String) {
    Text(StringResources.getString("cancel", language))
}
