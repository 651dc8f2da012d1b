/*
 * Resolves the given promise with MelvezaForegroundService's latest signal, turning any exception
 * into a rejection with a fixed code.
 */
package com.melveza.androidsignals

import expo.modules.kotlin.Promise

internal class LatestMotionSignalFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    try {
      promise.resolve(MelvezaForegroundService.getLatestSignal())
    } catch (error: Exception) {
      promise.reject("latest_motion_signal_failed", "读取最新运动信号失败", error)
    }
  }
}
