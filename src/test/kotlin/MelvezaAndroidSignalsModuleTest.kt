/*
 * Checks the Android signals module end to end through the example host. Tracking starts the
 * service, throttles and buffers readings, and stops it. Top apps come back ranked from usage
 * events, and notification taps return as events and open the app or a link. The action receiver
 * ignores foreign actions and bad links. A new host is started for each test instance, which also
 * makes its module the one tap events are sent through.
 */
import android.content.Intent
import com.melveza.androidsignals.ProactiveNotificationActionReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MelvezaAndroidSignalsModuleTest {
  private val host = ExampleHost().apply { start() }

  /** Runs the lines and returns what they printed, with the module's name left out. */
  private fun calls(vararg lines: String): List<String> {
    host.printed.clear()
    lines.forEach { host.call(it.replace("M.", "MelvezaAndroidSignals.")) }
    return host.printed.map { it.replace("MelvezaAndroidSignals.", "M.") }
  }

  @Test
  fun trackingTurnsAtMostOneReadingAMinuteIntoSignalsAndBuffersThem() {
    val service = "com.melveza.androidsignals.MelvezaForegroundService"
    assertEquals(
      listOf("M.startBackgroundTracking => true", "host started $service", "M.getBackgroundTrackingState => true"),
      calls("M.startBackgroundTracking []", "M.getBackgroundTrackingState []")
    )
    // Readings at 100 s, 130 s and 170 s of sensor time: 130 is within a minute of 100 and makes
    // no event, so only two lines print.
    val events = calls("host.sensor [0, 0, 9, 100]", "host.sensor [1, 1, 1, 130]", "host.sensor [3, 4, 0, 170]")
    val latest = events[1].substringAfter("event M.onMotionSignal ")
    assertEquals(2, events.size)
    // The wall-clock timestamp is cut before comparing; (3, 4, 0) has magnitude 5.
    assertEquals("""{"x":3,"y":4,"z":0,"magnitude":5}""", latest.replace(Regex(""""timestamp":\d+,"""), ""))
    assertEquals(listOf("M.getLatestMotionSignal => $latest"), calls("M.getLatestMotionSignal []"))
    val buffered = calls("M.getBufferedMotionSignals []").single()
    // Ids start at 1 in insert order, and a single-digit pattern is enough for two rows.
    assertEquals(listOf(1, 2), Regex(""""id":(\d)""").findAll(buffered).map { it.groupValues[1].toInt() }.toList())
    assertEquals(
      listOf(
        "M.deleteBufferedMotionSignals => true",
        "M.getBufferedMotionSignals => []",
        "M.stopBackgroundTracking => true",
        "host stopped $service",
        "M.getBackgroundTrackingState => false",
      ),
      calls(
        "M.deleteBufferedMotionSignals [[1, 2]]",
        "M.getBufferedMotionSignals []",
        "M.stopBackgroundTracking []",
        "M.getBackgroundTrackingState []"
      )
    )
  }

  @Test
  fun topAppsSortByLaunchesThenByForegroundTime() {
    assertEquals(listOf("M.getTopApps => []"), calls("M.getTopApps []"))
    // Each pair is a package and how many seconds ago it was resumed; long stays 100 s and the
    // others 1 s. Totals: most has 3 launches and 3,000 ms, long 2 and 200,000 ms, short 2 and
    // 2,000 ms, so long outranks short on time.
    val usage = listOf("short" to 900, "long" to 800, "most" to 600, "most" to 500, "most" to 400, "short" to 300, "long" to 200)
    val result = calls(*usage.map { (app, from) -> "host.usage [\"$app\", $from, ${if (app == "long") from - 100 else from - 1}]" }.toTypedArray(), "M.getTopApps []")
    assertEquals(
      """M.getTopApps => [{"packageName":"most","launchCount":3,"foregroundTimeMs":3000},""" +
        """{"packageName":"long","launchCount":2,"foregroundTimeMs":200000},""" +
        """{"packageName":"short","launchCount":2,"foregroundTimeMs":2000}]""",
      result.last()
    )
  }

  @Test
  fun proactiveNotificationButtonsAndBodyComeBackThroughTheReceiver() {
    val payload = """{"title":"听歌","actions":[{"id":"listen","label":"去听"},{"id":"later","label":"稍后"}],"music":{"netease_url":"https://m.163.com/1"}}"""
    // The result is the notification ID, a varying number, so its digits are trimmed off.
    assertEquals("M.showProactiveNotification => ", calls("M.showProactiveNotification [${JSONObject.quote(payload)}]").single().trimEnd { it.isDigit() })
    val main = "host started activity android.intent.action.MAIN com.melveza.androidsignals/com.melveza.example.MainActivity"
    val event = "event M.onProactiveNotificationAction "
    val body = ""","payload":${JSONObject.quote(payload)}}"""
    // The listen button also opens the payload's music link before the app. The later button and a
    // body tap only open the app, and a body tap sends an empty action ID and label.
    assertEquals(
      listOf(
        "$event{\"actionId\":\"listen\",\"actionLabel\":\"去听\"$body", "host started activity android.intent.action.VIEW https://m.163.com/1", main,
        "$event{\"actionId\":\"later\",\"actionLabel\":\"稍后\"$body", main,
        "$event{\"actionId\":\"\",\"actionLabel\":\"\"$body", main,
      ),
      calls("host.tap [1]", "host.tap [2]", "host.tap [0]")
    )
    // Input that is not JSON rejects. Only the text before the full-width colon is compared, since
    // the parser's own message follows it.
    val rejected = calls("M.showProactiveNotification [\"not json\"]").single()
    assertEquals("M.showProactiveNotification rejected show_proactive_notification_failed: 显示主动通知失败", rejected.substringBefore("："))
  }

  @Test
  fun receiverIgnoresOtherActionsAndOpensNoLinkThatIsBlankMissingOrUnparsable() {
    val app = RuntimeEnvironment.getApplication()
    val receiver = ProactiveNotificationActionReceiver()
    val link = """{"music":{"netease_url":"https://m.163.com/1"}}"""
    // A different intent action starts nothing.
    receiver.onReceive(app, Intent("other").putExtra("action_id", "listen").putExtra("payload", link))
    assertEquals(null, shadowOf(app).nextStartedActivity)
    // A blank, missing or unparsable link still opens the app, exactly once, and still sends the
    // event.
    for (payload in listOf("""{"music":{"netease_url":" "}}""", "{}", "not json")) {
      val intent = Intent(ProactiveNotificationActionReceiver.ACTION_PROACTIVE_NOTIFICATION)
      receiver.onReceive(app, intent.putExtra("action_id", "listen").putExtra("payload", payload))
      assertEquals(Intent.ACTION_MAIN, shadowOf(app).nextStartedActivity.action)
      assertEquals(null, shadowOf(app).nextStartedActivity)
    }
    // Three events come from the loop; the intent with the other action sent none.
    assertEquals(3, host.printed.count { it.contains("onProactiveNotificationAction {\"actionId\":\"listen\"") })
  }
}
