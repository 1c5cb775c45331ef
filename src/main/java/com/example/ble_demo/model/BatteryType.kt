package com.example.ble_demo.model

/** Declared in the device's type-code order (0 = SEALED ... 8 = LMFP). */
enum class BatteryType { SEALED, GEL, LITHIUM, FLOODED, LIFEPO4, CUSTOM, AGM, SODIUM_ION, LMFP }
