/*
 * Returns, when invoked, the reflection type of a nullable String.
 */
package com.melveza.androidsignals

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionWithPromiseArgType12 : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
