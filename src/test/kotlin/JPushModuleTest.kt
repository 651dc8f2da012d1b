/*
 * Checks the JPush module through the example host against the push state kept in the SDK's
 * preferences. It covers registration only after consent, channel handling, alias, tags, badge and
 * push on or off. It also checks that pushes reach JS as events and that each function rejects
 * with its own code when there is no React context. Each test starts a fresh host and reads the
 * lines it printed.
 */
import cn.jpush.android.api.JPushInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class JPushModuleTest {
  private val host = ExampleHost()
  /**
   * The SDK's preferences, where consent, channel, alias, tags, badge and stopped state are
   * written.
   */
  private val prefs = JPushInterface.prefs(RuntimeEnvironment.getApplication())

  @Test
  fun initGivesRegistrationIdOnlyAfterConsentAndSetsAChannelThatIsNotBlank() {
    host.start()
    // Before init there is no ID, and the call resolves null rather than an empty string.
    host.call("JPush.getRegistrationId []")
    // A blank channel is not stored, as the later prefs check shows. The ID event follows init's
    // result because afterLine announces it.
    host.call("JPush.init [\"key\", \" \"]")
    val id = JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication())
    host.call("JPush.getRegistrationId []")
    assertEquals(
      listOf("JPush.getRegistrationId => null", "JPush.init => true", "event JPush.onRegistrationId {\"registrationId\":\"$id\"}", "JPush.getRegistrationId => \"$id\""),
      host.printed
    )
    assertEquals(true, prefs.getBoolean("auth", false))
    assertEquals(false, prefs.contains("channel"))
    host.call("JPush.init [\"key\", \"store\"]")
    assertEquals("store", prefs.getString("channel", null))
  }

  @Test
  fun aliasTagsBadgeAndPushStateReachTheSdk() {
    host.start()
    listOf("setAlias [\"alice\"]", "addTags [[\"a\", \"b\", \"a\"]]", "setBadge [3]", "stopPush []").forEach { host.call("JPush.$it") }
    // Adding a, b, a leaves the set {a, b}.
    assertEquals(mapOf("alias" to "alice", "tags" to setOf("a", "b"), "badge" to 3, "stopped" to true), prefs.all)
    listOf("deleteAlias []", "deleteTags [[\"a\"]]", "clearBadge []", "resumePush []").forEach { host.call("JPush.$it") }
    // Deleting the alias removes the key rather than blanking it.
    assertEquals(mapOf("tags" to setOf("b"), "badge" to 0, "stopped" to false), prefs.all)
    assertEquals(8, host.printed.count { it.endsWith(" => true") })
  }

  @Test
  fun pushesAndOpensReachJsAsEvents() {
    host.start()
    host.call("host.push [\"早安\", \"天晴\", {\"route\": \"home\"}]")
    host.call("host.push [\"午间\", \"喝水\"]")
    // pushOpened takes ID 3, because push and pushOpened share one counter.
    host.call("host.pushOpened [\"早安\", \"天晴\", {}]")
    assertEquals(
      listOf(
        "event JPush.onNotificationReceived {\"messageId\":\"1\",\"title\":\"早安\",\"content\":\"天晴\",\"extras\":\"{\\\"route\\\":\\\"home\\\"}\"}",
        "event JPush.onNotificationReceived {\"messageId\":\"2\",\"title\":\"午间\",\"content\":\"喝水\",\"extras\":\"{}\"}",
        "event JPush.onNotificationOpened {\"messageId\":\"3\",\"title\":\"早安\",\"content\":\"天晴\",\"extras\":\"{}\"}",
      ),
      host.printed
    )
  }

  @Test
  fun withoutReactContextEachFunctionRejectsWithItsOwnCode() {
    // The app context has no React context, so every function's access to it throws.
    host.start(reactContext = null)
    val calls = listOf(
      "JPush.init [\"key\", null]", "JPush.getRegistrationId []", "JPush.setAlias [\"a\"]", "JPush.deleteAlias []",
      "JPush.addTags [[\"a\"]]", "JPush.deleteTags [[\"a\"]]", "JPush.setBadge [1]", "JPush.clearBadge []",
      "JPush.stopPush []", "JPush.resumePush []", "MelvezaAndroidSignals.startBackgroundTracking []",
      "MelvezaAndroidSignals.stopBackgroundTracking []", "MelvezaAndroidSignals.getBufferedMotionSignals []",
      "MelvezaAndroidSignals.deleteBufferedMotionSignals [[1]]", "MelvezaAndroidSignals.getTopApps []",
      "MelvezaAndroidSignals.showProactiveNotification [\"{}\"]",
    )
    calls.forEach { host.call(it) }
    val rejection = Regex("(\\S+) rejected ([a-z_]+_failed): .+失败：React context is not available")
    val matches = host.printed.map { rejection.matchEntire(it)!!.groupValues }
    assertEquals(calls.map { it.substringBefore(' ') }, matches.map { it[1] })
    // The codes are distinct: sixteen calls give sixteen different codes.
    assertEquals(calls.size, matches.map { it[2] }.toSet().size)
  }
}
