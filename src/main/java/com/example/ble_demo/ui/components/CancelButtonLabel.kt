/*
 * Shows the text StringResources gives for key "cancel" in the given language; it can only be
 * called within a RowScope.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.CancelButtonLabel(language: String) {
    Text(
        text = StringResources.getString("cancel", language)
    )
}
