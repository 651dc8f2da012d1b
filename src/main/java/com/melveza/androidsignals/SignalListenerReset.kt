/*
 * When invoked, clears the foreground service's signal listener by passing null.
 */
package com.melveza.androidsignals

object SignalListenerReset : () -> Unit {
    override fun invoke() {
        MelvezaForegroundService.setSignalListener(null)
    }
}
