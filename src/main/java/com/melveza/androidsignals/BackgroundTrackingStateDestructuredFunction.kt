/*
 * Resolves a promise with MelvezaForegroundService's running state and rejects it on any
 * exception.
 */
package com.melveza.androidsignals

import expo.modules.kotlin.Promise

internal class BackgroundTrackingStateDestructuredFunction : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    // The cast sits outside the try, so a non-Promise first element throws instead.
    val promise = args[0] as Promise
    try {
      promise.resolve(MelvezaForegroundService.isRunning())
    } catch (error: Exception) {
      promise.reject("background_tracking_state_failed", "读取后台守护状态失败", error)
    }
  }
}
