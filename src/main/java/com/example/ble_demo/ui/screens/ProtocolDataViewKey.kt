package com.example.ble_demo.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class ProtocolDataViewKey(
    
    private val key: (data: String) -> Any,
    
    private val items: List<String>,) : Lambda<Any?>(1),
    Function1<Int, Any?> {

    /**
     * Maps a list position to the key of that item; p1 must be within items.
     */
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
