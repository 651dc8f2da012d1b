/*
 * Handles the notification action broadcast by reading the payload, action id and label extras,
 * with missing extras treated as empty strings. For a "listen" action whose payload JSON carries
 * music.netease_url, it first tries to open that link. It then starts the app's launch activity
 * with the payload and action id attached, and passes the action to
 * MelvezaAndroidSignalsModule.emitProactiveAction. Exceptions from opening the link and from the
 * forwarding step are swallowed, so each later step still runs.
 */
package com.melveza.androidsignals

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import org.json.JSONObject

class ProactiveNotificationActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_PROACTIVE_NOTIFICATION = "com.melveza.androidsignals.PROACTIVE_NOTIFICATION_ACTION"
        const val EXTRA_PAYLOAD = "payload"
        const val EXTRA_ACTION_ID = "action_id"
        const val EXTRA_ACTION_LABEL = "action_label"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action return with no effect.
        if (intent.action != ACTION_PROACTIVE_NOTIFICATION) return
        val payload = intent.getStringExtra(EXTRA_PAYLOAD) ?: ""
        val actionId = intent.getStringExtra(EXTRA_ACTION_ID) ?: ""
        val actionLabel = intent.getStringExtra(EXTRA_ACTION_LABEL) ?: ""
        val musicUrl = extractMusicUrl(payload)

        // 歌曲点击：直接打开网易云链接
        if (actionId == "listen" && !musicUrl.isNullOrBlank()) {
            // Exceptions here, such as no app being able to handle the link, are ignored so the
            // app launch below still happens.
            try {
                val musicIntent = Intent(Intent.ACTION_VIEW, Uri.parse(musicUrl)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(musicIntent)
            } catch (_: Exception) { }
        }

        // 始终启动 APP 界面
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // The launch intent is null when the package has no launcher activity, and then nothing is
        // started. NEW_TASK is needed because a receiver context is not an activity.
        launchIntent?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("melveza_proactive_payload", payload)
            putExtra("melveza_proactive_action_id", actionId)
        }
        launchIntent?.let { context.startActivity(it) }

        // 通知 JS 层
        try {
            // Exceptions from forwarding are ignored so onReceive returns normally.
            MelvezaAndroidSignalsModule.emitProactiveAction(actionId, actionLabel, payload)
        } catch (_: Exception) { }
    }

    private fun extractMusicUrl(payload: String): String? {
        return try {
            val json = JSONObject(payload)
            // A missing "music" object or key gives null, and ifBlank turns an empty URL into
            // null.
            json.optJSONObject("music")?.optString("netease_url")?.ifBlank { null }
        } catch (_: Exception) {
            null
        }
    }
}
