// Stand-in for the JPush Android SDK's JPushInterface (no registry serves the SDK): keeps the push
// state on the device, in SharedPreferences, with no network.
package cn.jpush.android.api

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object JPushInterface {
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("jpush_sdk", Context.MODE_PRIVATE)

    /** The stand-in writes no SDK logs, so there is nothing to switch. */
    @JvmStatic
    fun setDebugMode(enable: Boolean) {
    }

    /** Issues the registration ID on the first init after the user consented to collection. */
    @JvmStatic
    fun init(context: Context) {
        val prefs = prefs(context)
        if (prefs.getBoolean("auth", false) && !prefs.contains("registration_id")) {
            val id = UUID.randomUUID().toString().replace("-", "").take(19)
            prefs.edit().putString("registration_id", id).apply()
        }
    }

    @JvmStatic
    fun setChannel(context: Context, channel: String?) {
        prefs(context).edit().putString("channel", channel).apply()
    }

    @JvmStatic
    fun getRegistrationID(context: Context): String = prefs(context).getString("registration_id", "")!!

    @JvmStatic
    fun setAlias(context: Context, sequence: Int, alias: String) {
        prefs(context).edit().putString("alias", alias).apply()
    }

    @JvmStatic
    fun deleteAlias(context: Context, sequence: Int) {
        prefs(context).edit().remove("alias").apply()
    }

    @JvmStatic
    fun addTags(context: Context, sequence: Int, tags: Set<String>) {
        prefs(context).edit().putStringSet("tags", tags(context) + tags).apply()
    }

    @JvmStatic
    fun deleteTags(context: Context, sequence: Int, tags: Set<String>) {
        prefs(context).edit().putStringSet("tags", tags(context) - tags).apply()
    }

    @JvmStatic
    fun setBadgeNumber(context: Context, number: Int) {
        prefs(context).edit().putInt("badge", number).apply()
    }

    @JvmStatic
    fun stopPush(context: Context) {
        prefs(context).edit().putBoolean("stopped", true).apply()
    }

    @JvmStatic
    fun resumePush(context: Context) {
        prefs(context).edit().putBoolean("stopped", false).apply()
    }

    /** The stand-in shows no notifications itself, so the style has nothing to apply to. */
    @JvmStatic
    fun setDefaultPushNotificationBuilder(builder: BasicPushNotificationBuilder) {
    }

    private fun tags(context: Context): Set<String> = prefs(context).getStringSet("tags", emptySet())!!
}
