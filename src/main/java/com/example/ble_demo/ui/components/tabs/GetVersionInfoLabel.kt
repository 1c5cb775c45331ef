/*
 * Puts one localized text line inside a Row such as a button's content. It takes no modifier or
 * style, so the surrounding Row or button decides its look.
 */
package com.example.ble_demo.ui.components.tabs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.example.ble_demo.ui.components.StringResources

/**
 * Callable only inside a Row. The text is looked up by getVersionInfo for language.
 */
@Composable
internal fun RowScope.GetVersionInfoLabel(
    language: String,
) {
        Text(
            text = StringResources.getString("getVersionInfo", language)
        )
}
