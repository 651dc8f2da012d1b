// Stand-in for the JPush Android SDK's JPushMessageReceiver (no registry serves the SDK): the app
// subclasses it, and the SDK (here the example host) calls its callbacks.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.NotificationMessage

abstract class JPushMessageReceiver : BroadcastReceiver() {
    // The SDK calls the callbacks directly, so its broadcasts carry nothing here.
    override fun onReceive(context: Context, intent: Intent) {
    }

    open fun onRegister(context: Context, registrationId: String) {
    }

    open fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
    }

    open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
    }
}
