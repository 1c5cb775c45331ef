/*
 * States of the single GATT link, published by BluetoothManager.connectionState.
 */
package com.example.ble_demo.ble

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }
