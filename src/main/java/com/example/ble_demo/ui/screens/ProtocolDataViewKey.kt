package com.example.ble_demo.ui.screens

internal class ProtocolDataViewKey(
    
    private val key: (data: String) -> Any,
    
    private val items: List<String>,) : (Int) -> Any? {

    /**
     * Maps a list position to the key of that item; index must be within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
