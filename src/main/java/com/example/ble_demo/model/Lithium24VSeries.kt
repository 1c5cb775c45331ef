package com.example.ble_demo.model

/** Cell count of a lithium pack on a 24 V system. */
enum class Lithium24VSeries(val seriesCount: Int) { S6(6), S7(7), S8(8) }
