/*
 * Shows the text for the cancel key in the given language as a button's row content.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.EqualizationCancelButtonText(language: String) {
    Text(StringResources.getString("cancel", language))
}
