/*
 * Supplies, when invoked, the Kotlin reflection type of the Expo Promise class.
 */
package com.melveza.androidsignals

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionPromiseType11 : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
