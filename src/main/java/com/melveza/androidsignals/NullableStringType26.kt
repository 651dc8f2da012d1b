/*
 * Invoking this yields typeOf for String?, the nullable String type.
 */
package com.melveza.androidsignals

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableStringType26 : () -> KType {
    override fun invoke(): KType {
        return typeOf<String?>()
    }
}
