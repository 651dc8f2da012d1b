/*
 * Passes each signal map to the module as an onMotionSignal event and drops any exception the send
 * throws.
 */
package com.melveza.androidsignals

internal class MotionSignalForwarder(
  private val module: MelvezaAndroidSignalsModule,
) : (Map<String, Any?>) -> Unit {
  override fun invoke(signal: Map<String, Any?>) {
    try {
      module.sendEvent("onMotionSignal", signal)
    } catch (_: Exception) {
    }
  }
}
