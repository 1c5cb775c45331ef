package com.example.ble_demo.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** One bottom navigation tab: route is the tab key, label a StringResources key. */
data class BottomNavItem(
    val route: String,
    val icon: ImageVector,
    val label: String
)
