package com.example.ble_demo.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ProtocolDataViewKey(
    
    private val key: (data: String) -> Any,
    
    private val items: List<String>,) : Lambda<Any?>(1),
    Function1<Int, Any?> {

    /**
     * Maps a list position to the key of that item; index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
