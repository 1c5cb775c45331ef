/*
 * Supplies the button label for accepting the recommended load parameters: a single Text read from
 * StringResources under "useRecommendedValue" for the chosen language.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class LoadParamSyncUseRecommendedContent(
    private val language: String
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(StringResources.getString("useRecommendedValue", language))
    }
}
