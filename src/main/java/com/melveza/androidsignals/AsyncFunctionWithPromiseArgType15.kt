/*
 * Returns, when invoked, the reflection type of a non-null String.
 */
package com.melveza.androidsignals

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionWithPromiseArgType15 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
