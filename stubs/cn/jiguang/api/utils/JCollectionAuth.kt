// Stand-in for the JPush Android SDK's JCollectionAuth (no registry serves the SDK): records the
// user's consent to data collection where JPushInterface reads it.
package cn.jiguang.api.utils

import android.content.Context
import cn.jpush.android.api.JPushInterface

object JCollectionAuth {
    @JvmStatic
    fun setAuth(context: Context, auth: Boolean) {
        JPushInterface.prefs(context).edit().putBoolean("auth", auth).apply()
    }
}
