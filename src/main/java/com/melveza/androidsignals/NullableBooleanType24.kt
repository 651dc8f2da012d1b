/*
 * Returns the reflected KType for nullable Boolean whenever it is invoked.
 */
package com.melveza.androidsignals

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableBooleanType24 : () -> KType {
    override fun invoke(): KType {
        return typeOf<Boolean?>()
    }
}
