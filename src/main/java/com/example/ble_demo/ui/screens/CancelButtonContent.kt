/*
 * Renders the localized cancel label as a single Text, looked up with the key "cancel" in the
 * instance's language.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.ble_demo.ui.components.StringResources

internal class CancelButtonContent(private val language: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(StringResources.getString("cancel", language))
    }
}
