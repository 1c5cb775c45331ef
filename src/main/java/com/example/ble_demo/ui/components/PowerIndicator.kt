/*
 * Draws one legend row of the power chart as a small dot, a grey label and the power value, with
 * the dot and value in the same colour.
 */
package com.example.ble_demo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Legend entry of the power chart: coloured dot, label and the latest power ("--" without data). */
@Composable
fun PowerIndicator(label: String, color: Color, power: Float?) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A fixed-size Spacer with a circular background acts as the dot, so no image resource is
        // needed.
        Spacer(modifier = Modifier.size(8.dp).background(color, CircleShape))
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "$label: ", fontSize = 12.sp, color = Color.Gray)
        // Uses the default locale, so the decimal separator follows the device settings; for
        // example 12.34 shows as "12.3W", and null shows "--".
        Text(
            text = power?.let { "%.1fW".format(it) } ?: "--",
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = color
        )
    }
}
