/*
 * Exposes an Expo module that starts and stops the motion-tracking foreground service and hands JS
 * the latest and buffered motion signals. It also ranks recently used apps and posts notifications
 * with action buttons. Each async function resolves its promise or, on any exception, rejects with
 * its own code and a message ending in the exception text. Motion signals reach JS through the
 * listener installed on create, which the service calls for each signal it keeps. Notification
 * taps come back as onProactiveNotificationAction events, sent by emitProactiveAction through the
 * most recently constructed module.
 */
package com.melveza.androidsignals

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import org.json.JSONObject

class MelvezaAndroidSignalsModule : Module() {
  /**
   * Throws when no React context exists; every function below that needs it catches this and
   * rejects its promise.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("React context is not available")

  /**
   * Opened on first use rather than at construction, since the React context may not exist yet. If
   * the getter throws, Kotlin's lazy keeps nothing and the next call tries again.
   */
  private val store by lazy { MotionSignalStore(context) }

  init {
    instance = this
  }

  companion object {
    private const val PROACTIVE_CHANNEL_ID = "melveza_proactive"
    private const val TOP_APPS_LIMIT = 10
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the look-back window for getTopApps.
     */
    private const val TOP_APPS_WINDOW_MS = 24 * 60 * 60 * 1000L

    /**
     * Holds the most recently constructed module; actions before any module exists are dropped.
     */
    private var instance: MelvezaAndroidSignalsModule? = null

    @JvmStatic
    fun emitProactiveAction(actionId: String, actionLabel: String, payload: String) {
      instance?.sendEvent(
        "onProactiveNotificationAction",
        mapOf("actionId" to actionId, "actionLabel" to actionLabel, "payload" to payload)
      )
    }
  }

  override fun definition() = ModuleDefinition {
    Name("MelvezaAndroidSignals")

    Events("onMotionSignal", "onProactiveNotificationAction")

    OnCreate {
      // The service holds a single static listener, so a later module's create replaces an earlier
      // one's.
      MelvezaForegroundService.setSignalListener(MotionSignalForwarder(this@MelvezaAndroidSignalsModule))
    }

    OnDestroy(SignalListenerReset)

    AsyncFunction("startBackgroundTracking") { promise: Promise ->
      try {
        // startForegroundService only asks the system to start the service, so the promise
        // resolves true before the service's onCreate has run.
        context.startForegroundService(Intent(context, MelvezaForegroundService::class.java))
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("start_background_tracking_failed", "启动后台守护失败：${e.message}", e)
      }
    }

    AsyncFunction("stopBackgroundTracking") { promise: Promise ->
      try {
        // Resolves true even when no service was running, because stopService's boolean result is
        // not checked.
        context.stopService(Intent(context, MelvezaForegroundService::class.java))
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("stop_background_tracking_failed", "停止后台守护失败：${e.message}", e)
      }
    }

    AsyncFunction("getBackgroundTrackingState") { promise: Promise ->
      BackgroundTrackingStateFunction()(emptyArray(), promise)
    }

    AsyncFunction("getLatestMotionSignal") { promise: Promise ->
      LatestMotionSignalFunction()(emptyArray(), promise)
    }

    AsyncFunction("getBufferedMotionSignals") { promise: Promise ->
      try {
        // Rows come back as their id plus the stored JSON text, unparsed, so the ids can be handed
        // back to deleteBufferedMotionSignals.
        promise.resolve(store.loadBatch().map { mapOf("id" to it.id, "payload" to it.payloadJson) })
      } catch (e: Exception) {
        promise.reject("get_buffered_motion_signals_failed", "读取运动信号缓存失败：${e.message}", e)
      }
    }

    AsyncFunction("deleteBufferedMotionSignals") { ids: List<Long>, promise: Promise ->
      try {
        // An empty list deletes nothing, as the store test checks.
        store.deleteByIds(ids)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("delete_buffered_motion_signals_failed", "删除运动信号缓存失败：${e.message}", e)
      }
    }

    AsyncFunction("getTopApps") { promise: Promise ->
      try {
        promise.resolve(topApps())
      } catch (e: Exception) {
        promise.reject("top_apps_failed", "读取常用应用失败：${e.message}", e)
      }
    }

    AsyncFunction("showProactiveNotification") { payload: String, promise: Promise ->
      try {
        promise.resolve(showProactiveNotification(payload))
      } catch (e: Exception) {
        promise.reject("show_proactive_notification_failed", "显示主动通知失败：${e.message}", e)
      }
    }
  }

  /**
   * Counts each app's moves to the foreground and its time there over the last 24 hours. Without
   * usage access the system returns no events, so the list is empty.
   */
  private fun topApps(): List<Map<String, Any?>> {
    val end = System.currentTimeMillis()
    val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val events = usageStats.queryEvents(end - TOP_APPS_WINDOW_MS, end)
    val launches = HashMap<String, Int>()
    val foregroundMs = HashMap<String, Long>()
    // Start time of each package's current foreground stretch. A second resume before a pause
    // overwrites it, and a pause with no stored resume adds nothing.
    val resumedAt = HashMap<String, Long>()
    val event = UsageEvents.Event()
    while (events.getNextEvent(event)) {
      val packageName = event.packageName
      when (event.eventType) {
        UsageEvents.Event.ACTIVITY_RESUMED -> {
          launches[packageName] = (launches[packageName] ?: 0) + 1
          resumedAt[packageName] = event.timeStamp
        }
        UsageEvents.Event.ACTIVITY_PAUSED -> resumedAt.remove(packageName)?.let {
          // Example: a resume 800 s ago followed by a pause 700 s ago adds 100,000 ms.
          foregroundMs[packageName] = (foregroundMs[packageName] ?: 0L) + event.timeStamp - it
        }
      }
    }
    // Only packages with at least one resume in the window are listed. The module test expects the
    // ranking by launch count first, then by foreground time, both descending.
    return launches
      .map { (packageName, count) -> Triple(packageName, count, foregroundMs[packageName] ?: 0L) }
      .sortedWith(TopAppsThirdDescending(TopAppsSecondDescending()))
      .take(TOP_APPS_LIMIT)
      .map { mapOf("packageName" to it.first, "launchCount" to it.second, "foregroundTimeMs" to it.third) }
  }

  private fun showProactiveNotification(payload: String): Int {
    val json = JSONObject(payload)
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.createNotificationChannel(
      NotificationChannel(PROACTIVE_CHANNEL_ID, "主动提醒", NotificationManager.IMPORTANCE_HIGH)
    )
    // The remainder stays below Int.MAX_VALUE, so toInt cannot overflow. The same number names the
    // notification, goes into the data URIs of its intents and is what the promise resolves.
    val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
    // optString yields an empty string for a missing title or body, so a payload of {} still
    // posts. The body intent uses index 0 and no action ID; buttons use 1 and up.
    val builder = Notification.Builder(context, PROACTIVE_CHANNEL_ID)
      .setSmallIcon(context.applicationInfo.icon)
      .setContentTitle(json.optString("title"))
      .setContentText(json.optString("body"))
      .setAutoCancel(true)
      .setContentIntent(actionIntent(payload, id, 0, null, null))
    // With no actions array the notification has no buttons. An element that is not an object
    // makes getJSONObject throw, and the call rejects before anything is posted.
    val actions = json.optJSONArray("actions") ?: JSONArray()
    for (index in 0 until actions.length()) {
      val action = actions.getJSONObject(index)
      val label = action.optString("label")
      val intent = actionIntent(payload, id, index + 1, action.optString("id"), label)
      builder.addAction(Notification.Action.Builder(null, label, intent).build())
    }
    notificationManager.notify(id, builder.build())
    return id
  }

  /**
   * Builds the broadcast for one tap target. Every one carries the whole payload, but only buttons
   * add an action ID and label, so a body tap arrives without them.
   */
  private fun actionIntent(payload: String, id: Int, index: Int, actionId: String?, label: String?): PendingIntent {
    val intent = Intent(context, ProactiveNotificationActionReceiver::class.java)
      .setAction(ProactiveNotificationActionReceiver.ACTION_PROACTIVE_NOTIFICATION)
      // A data URI of its own keeps each body and button intent apart, so each keeps its extras.
      .setData(Uri.parse("melveza-proactive://$id/$index"))
      .putExtra(ProactiveNotificationActionReceiver.EXTRA_PAYLOAD, payload)
    if (actionId != null) {
      intent.putExtra(ProactiveNotificationActionReceiver.EXTRA_ACTION_ID, actionId)
        .putExtra(ProactiveNotificationActionReceiver.EXTRA_ACTION_LABEL, label)
    }
    // All targets share request code 0, so FLAG_UPDATE_CURRENT replaces extras only on an intent
    // with the same data URI, that is, the same notification ID and index.
    return PendingIntent.getBroadcast(
      context,
      0,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }
}
