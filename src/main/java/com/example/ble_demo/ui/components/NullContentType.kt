package com.example.ble_demo.ui.components

// Default content type for list items: always null
object NullContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
