// Stand-in for the JPush Android SDK's notification style (no registry serves the SDK).
package cn.jpush.android.api

import android.content.Context

/** Starts with the app's own icon as the status bar icon. */
open class BasicPushNotificationBuilder(context: Context) {
    var statusBarDrawable: Int = context.applicationInfo.icon
}

/** A notification as the SDK hands it to JPushMessageReceiver. */
class NotificationMessage(
    val msgId: String,
    val notificationTitle: String,
    val notificationContent: String,
    val notificationExtras: String,
)
