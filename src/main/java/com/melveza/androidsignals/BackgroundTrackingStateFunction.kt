/*
 * Resolves the given promise with MelvezaForegroundService's running state, turning any exception
 * into a rejection with a fixed code.
 */
package com.melveza.androidsignals

import expo.modules.kotlin.Promise

internal class BackgroundTrackingStateFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    try {
      promise.resolve(MelvezaForegroundService.isRunning())
    } catch (error: Exception) {
      promise.reject("background_tracking_state_failed", "读取后台守护状态失败", error)
    }
  }
}
