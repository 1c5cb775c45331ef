/*
 * Builds the content of a load-output toggle button, where the icon and the label both depend on
 * outputEnabled. When output is on, it offers to disable it with the PowerOff icon; when output is
 * off, it offers to enable it. The label is localized through StringResources and kept to one
 * line.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerOff
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Both values are fixed when the object is built, so showing a new output state needs a new
 * instance.
 */
class LoadControlSettingsButtonContent(
    private val outputEnabled: Boolean,
    private val language: String
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The icon shows the action the button performs, not the current state: true selects
        // PowerOff.
        Icon(
            imageVector = if (outputEnabled)
                Icons.Default.PowerOff else Icons.Default.PowerSettingsNew,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        // Limiting the text to one line with an ellipsis stops long translations from wrapping and
        // growing the button's height.
        Text(
            text = StringResources.getString(
                if (outputEnabled) "disableLoadUsbCompact" else "enableLoadUsbCompact",
                language
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
