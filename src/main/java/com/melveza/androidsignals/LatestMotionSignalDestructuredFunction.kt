/*
 * Resolves a promise with MelvezaForegroundService's latest signal and rejects it on any
 * exception.
 */
package com.melveza.androidsignals

import expo.modules.kotlin.Promise

internal class LatestMotionSignalDestructuredFunction : (Array<Any?>) -> Unit {
  override fun invoke(args: Array<Any?>) {
    // The cast sits outside the try, so a non-Promise first element throws instead.
    val promise = args[0] as Promise
    try {
      promise.resolve(MelvezaForegroundService.getLatestSignal())
    } catch (error: Exception) {
      promise.reject("latest_motion_signal_failed", "读取最新运动信号失败", error)
    }
  }
}
