/*
 * Keeps the top app bar's menu icon as one shared composable lambda.
 */
package com.example.ble_demo.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shared composable content used by the top app bar. */
object ComposableSingletonsTopAppBar {

    /**
     * Draws the filled Menu icon tinted white, with "Menu" as its content description.
     */
    internal val menuIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Menu, contentDescription = "Menu", tint = Color.White)
    }
}
