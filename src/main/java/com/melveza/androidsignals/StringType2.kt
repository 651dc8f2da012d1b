package com.melveza.androidsignals

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the KType of non-null String through a no-argument function.
 */
object StringType2 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String>()
    }
}
