/*
 * Turns the push SDK's registration, arrival and open callbacks into JPushModule.emitEvent calls,
 * each with an event name and a map body. Arrivals and opens share one body shape, built by
 * toBody.
 */
package com.lorsavel.jpush

import android.content.Context
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

/**
 * Gets the JPush SDK's callbacks and passes them to JS as JPushModule's events.
 */
class JPushEventReceiver : JPushMessageReceiver() {

    override fun onRegister(context: Context, registrationId: String) {
        JPushModule.emitEvent("onRegistrationId", mapOf("registrationId" to registrationId))
    }

    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        JPushModule.emitEvent("onNotificationReceived", toBody(message))
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        JPushModule.emitEvent("onNotificationOpened", toBody(message))
    }

    /**
     * Extras pass through as the message's string, so JS gets them as JSON text, for example "{}"
     * when a push had none.
     */
    private fun toBody(message: NotificationMessage): Map<String, Any?> = mapOf(
        "messageId" to message.msgId,
        "title" to message.notificationTitle,
        "content" to message.notificationContent,
        "extras" to message.notificationExtras,
    )
}
