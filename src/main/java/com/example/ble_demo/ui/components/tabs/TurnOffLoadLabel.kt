/*
 * Renders a Text holding the "turnOffLoad" string for the given language; the RowScope receiver
 * means it can only be called inside a Row's content.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.ble_demo.ui.components.StringResources

@Composable
fun RowScope.TurnOffLoadLabel(language: String) {
    Text(StringResources.getString("turnOffLoad", language))
}
