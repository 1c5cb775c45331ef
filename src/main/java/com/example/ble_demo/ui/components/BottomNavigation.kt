/*
 * Renders a white Material 3 bottom bar with one item for each route in a fixed list. An item is
 * selected when its route equals currentTab, and tapping it passes that route to onTabSelected.
 * The bar keeps no state of its own, so the highlight moves only after the caller updates
 * currentTab and this recomposes.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ble_demo.ui.theme.solarPrimary

/**
 * SolarBottomNavigation 컴포넌트
 * 하단 네비게이션 바
 * - 5개 탭: 홈, 데이터, 용량, 설정, 정보
 * - 레이블이 항상 표시되며, 현재 탭은 굵게 표시됨
 * - 선택된 탭: solarPrimary, 선택되지 않은 탭: 회색
 */
@Composable
fun SolarBottomNavigation(
    currentTab: String,
    language: String,
    onTabSelected: (String) -> Unit
) {
    // containerColor fixes the bar background, while the per-item colors below set icon, text and
    // indicator colors for the selected and unselected states.
    NavigationBar(
        containerColor = Color.White,
        contentColor = solarPrimary // 선택된 탭의 색상
    ) {
        // The list is rebuilt on each recomposition, and its order sets the left-to-right tab
        // order. Each label is both the key passed to StringResources.getString and the icon's
        // contentDescription, so the description is the raw key rather than the looked-up text.
        val items = listOf(
            BottomNavItem(
                route = "home",
                icon = Icons.Default.Home,
                label = "home"
            ),
            BottomNavItem(
                route = "data",
                icon = Icons.Default.BarChart,
                label = "data"
            ),
            BottomNavItem(
                route = "capacity",
                icon = Icons.Default.BatteryChargingFull,
                label = "capacity"
            ),
            BottomNavItem(
                route = "settings",
                icon = Icons.Default.Settings,
                label = "settings"
            ),
            BottomNavItem(
                route = "info",
                icon = Icons.Default.Info,
                label = "info"
            )
        )
        
        // If currentTab matches no route, for example an empty string, no item is selected and
        // every item shows in gray.
        items.forEach { item ->
            val isSelected = currentTab == item.route
            
            // Tapping the item that is already selected still calls onTabSelected with the same
            // route, because nothing here filters repeated taps.
            NavigationBarItem(
                selected = isSelected,
                onClick = { onTabSelected(item.route) },
                icon = {
                    Icon(
                        imageVector = item.icon,
                        contentDescription = item.label,
                        modifier = Modifier.size(26.dp)
                    )
                },
                label = {
                    Text(
                        text = StringResources.getString(item.label, language),
                        fontSize = 12.sp,
                        // 현재 탭은 굵게, 나머지는 보통 weight
                        fontWeight = if (currentTab == item.route) FontWeight.Medium else FontWeight.Normal
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = solarPrimary, // 선택된 아이콘 색상
                    selectedTextColor = solarPrimary, // 선택된 텍스트 색상
                    indicatorColor = solarPrimary.copy(alpha = 0.1f), // 선택된 탭 배경 (연한 녹색)
                    unselectedIconColor = Color.Gray, // 선택되지 않은 아이콘 색상 (회색)
                    unselectedTextColor = Color.Gray // 선택되지 않은 텍스트 색상 (회색)
                )
            )
        }
    }
}
