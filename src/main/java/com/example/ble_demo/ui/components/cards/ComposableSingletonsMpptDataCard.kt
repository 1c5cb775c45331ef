/*
 * Holds a preview lambda that draws MpptDataDisplay from the sample Bluetooth and MPPT data
 * helpers, a fixed ProductCapabilities instance, the "zh" language code and a full-width padded
 * modifier.
 */
package com.example.ble_demo.ui.components.cards

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.ble_demo.utils.ProductCapabilities

internal object ComposableSingletonsMpptDataCard {
  /**
   * It is stored as a val, so the same lambda instance is reused on every access.
   */
  internal val mpptDataDisplayPreview: @Composable () -> Unit = {
    MpptDataDisplay(
      createSampleBluetoothData(),
      createSampleMpptData(),
      ProductCapabilities(
        "BSC301P",
        "BSC301P (PWM 30A)",
        emptySet(),
        false,
        30f
      ),
      "zh",
      Modifier.fillMaxWidth().padding(16.dp)
    )
  }
}
