/*
 * Draws the label for the calibration-read button: a small spinner and gap followed by localized
 * text, both chosen by a loading flag the caller owns. Reading that shared MutableState here makes
 * the label recompose whenever the caller toggles it.
 */
package com.example.ble_demo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ble_demo.ui.components.StringResources

class CalXyButtonLabel(private val language: String, private val calXyLoading: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (calXyLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        // The "reading" key is used while loading, and "readCalXy10Btn" otherwise.
        Text(text = StringResources.getString(if (calXyLoading.value) "reading" else "readCalXy10Btn", language))
    }
}
