package com.example.ble_demo.ui.screens

internal class ProtocolDataViewContentType(
    
    private val contentType: (data: String) -> Any?,
    
    private val items: List<String>,) : (Int) -> Any? {

    /**
     * Maps a list position to that item's content type; index must be within items.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
