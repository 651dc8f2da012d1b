/*
 * Exposes the JPush Android SDK to JavaScript as an Expo module named "JPush". It provides async
 * functions for setup, the registration ID, alias, tags, the badge and stopping or resuming push.
 * Each function resolves its promise with true (or the ID) and rejects with its own error code
 * when the SDK call throws. The module stores itself in a static field so that emitEvent, called
 * from other Kotlin or Java code, can forward events to JavaScript. Alias and tag requests share
 * one counter for their sequence numbers.
 */
package com.lorsavel.jpush

import android.content.Context
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.BasicPushNotificationBuilder
import cn.jpush.android.api.JPushInterface
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.HashSet

class JPushModule : Module() {
  /**
   * When no React context exists, this getter throws, and each function's catch turns that into a
   * promise rejection.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("React context is not available")

  /**
   * Starts at 0, so the first alias or tag request gets sequence 1.
   */
  private var sequence = 0

  init {
    // The most recently constructed module receives all later events.
    instance = this
  }

  companion object {
    private var instance: JPushModule? = null

    @JvmStatic
    fun emitEvent(name: String, body: Map<String, Any?>) {
      // With no module created yet, the safe call makes this a no-op, and any exception from
      // sendEvent is swallowed so the caller never fails.
      try {
        instance?.sendEvent(name, body)
      } catch (_: Exception) {
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("JPush")

    Events("onNotificationReceived", "onNotificationOpened", "onRegistrationId")

    AsyncFunction("init") { appKey: String?, channel: String?, promise: Promise ->
      try {
        // Collection authorization is granted before JPushInterface.init runs.
        JCollectionAuth.setAuth(context, true)
        JPushInterface.setDebugMode(false)
        JPushInterface.init(context)
        // A null or blank channel skips setChannel.
        if (!channel.isNullOrBlank()) {
          JPushInterface.setChannel(context, channel)
        }
        // Runs only after a successful init, and its own failures are swallowed, so it never
        // rejects the promise.
        applyDefaultNotificationStyle()
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("jpush_init_failed", "极光推送初始化失败：${e.message}", e)
      }
    }

    AsyncFunction("getRegistrationId") { promise: Promise ->
      try {
        val registrationId = JPushInterface.getRegistrationID(context)
        // A null or blank ID, such as "", reaches JavaScript as null.
        promise.resolve(if (registrationId.isNullOrBlank()) null else registrationId)
      } catch (e: Exception) {
        promise.reject("jpush_get_rid_failed", "读取 Registration ID 失败：${e.message}", e)
      }
    }

    AsyncFunction("setAlias") { alias: String, promise: Promise ->
      try {
        JPushInterface.setAlias(context, nextSequence(), alias)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("jpush_set_alias_failed", "设置别名失败：${e.message}", e)
      }
    }

    AsyncFunction("deleteAlias") { promise: Promise ->
      try {
        JPushInterface.deleteAlias(context, nextSequence())
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("jpush_delete_alias_failed", "删除别名失败：${e.message}", e)
      }
    }

    AsyncFunction("addTags") { tags: List<String>, promise: Promise ->
      try {
        // Converting to a HashSet drops duplicates, so ["a","a","b"] is sent as {a, b}.
        JPushInterface.addTags(context, nextSequence(), HashSet(tags))
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("jpush_add_tags_failed", "添加标签失败：${e.message}", e)
      }
    }

    AsyncFunction("deleteTags") { tags: List<String>, promise: Promise ->
      try {
        JPushInterface.deleteTags(context, nextSequence(), HashSet(tags))
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("jpush_delete_tags_failed", "删除标签失败：${e.message}", e)
      }
    }

    AsyncFunction("setBadge") { count: Int, promise: Promise ->
      try {
        JPushInterface.setBadgeNumber(context, count)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("jpush_set_badge_failed", "设置角标失败：${e.message}", e)
      }
    }

    AsyncFunction("clearBadge") { promise: Promise ->
      try {
        // Same effect as setBadge(0).
        JPushInterface.setBadgeNumber(context, 0)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("jpush_clear_badge_failed", "清除角标失败：${e.message}", e)
      }
    }

    AsyncFunction("stopPush") { promise: Promise ->
      try {
        JPushInterface.stopPush(context)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("jpush_stop_failed", "停止推送失败：${e.message}", e)
      }
    }

    AsyncFunction("resumePush") { promise: Promise ->
      try {
        JPushInterface.resumePush(context)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("jpush_resume_failed", "恢复推送失败：${e.message}", e)
      }
    }
  }

  private fun applyDefaultNotificationStyle() {
    try {
      val builder = BasicPushNotificationBuilder(context)
      val iconId = context.resources.getIdentifier(
        "jpush_notification_icon",
        "drawable",
        context.packageName
      )
      // getIdentifier returns 0 when the app has no drawable with that name, and the builder's
      // default icon is kept.
      if (iconId != 0) {
        builder.statusBarDrawable = iconId
      }
      JPushInterface.setDefaultPushNotificationBuilder(builder)
    } catch (_: Exception) {
      // 自定义样式失败不影响推送主流程。
    }
  }

  private fun nextSequence(): Int {
    // Pre-increments, so each request gets a fresh number: 1, 2, 3 and so on.
    sequence += 1
    return sequence
  }
}
