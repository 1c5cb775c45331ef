package com.example.ble_demo.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object ProtocolDataViewDefaultContentType : Lambda<Any?>(1),
    Function1<Any?, Any?> {

    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
