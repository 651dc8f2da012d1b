// Stand-in for Expo's expo.modules.kotlin.Promise and AppContext (the Expo runtime can't run here):
// the host hands a Promise to each call and an AppContext to each module.
package expo.modules.kotlin

import android.content.Context

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** [onEvent] gets each event a module sends, with the module's name. */
class AppContext(
  val reactContext: Context?,
  val onEvent: (moduleName: String, eventName: String, body: Map<String, Any?>) -> Unit,
)
