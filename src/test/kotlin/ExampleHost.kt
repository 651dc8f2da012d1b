/*
 * Loads each module named in expo-module.config.json and gives it an app context whose events
 * print as lines. It then runs calls-file lines against the modules, printing each resolve, reject
 * and event. A line names either Module.function, which goes to that module's registered function
 * with a printing promise, or host.verb, which plays a sensor, usage, tap or push action. After
 * every line, afterLine idles the main looper, starts and stops the services asked for, lists
 * started activities and announces a new push registration ID. start must run before call.
 */
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.time.Duration

/**
 * The example host: it does the Expo runtime's part for the modules in expo-module.config.json,
 * and Android's, the device's, the push service's and the user's, reading calls from a file.
 * Run alone: mvn -q test -Dtest=ExampleHost -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  /** What the host printed; tests read it, and only the start echoes it. */
  val printed = mutableListOf<String>()
  private var echo = false
  private val app: Application = RuntimeEnvironment.getApplication()
  private val modules = LinkedHashMap<String, Module>()
  /**
   * One controller per service class, so a second start reaches the same instance and a stop
   * destroys it.
   */
  private val services = HashMap<String, ServiceController<out Service>>()
  private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
  /**
   * The last ID passed to onRegister. Empty means none yet, which matches what getRegistrationID
   * returns before registration.
   */
  private var announcedRegistrationId = ""
  /**
   * Shared by push and pushOpened, so each message gets the next ID: 1, 2, 3, and so on.
   */
  private var messages = 0
  private val sensors get() = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

  @Test
  fun runCallsFile() {
    echo = true
    start()
    File(System.getProperty("calls", "example/calls.txt")).forEachLine { call(it) }
    modules.values.forEach { it.definitionData.onDestroy() }
  }

  fun start(reactContext: Context? = app) {
    // Added before any module is created, so the service finds a default accelerometer when it
    // starts.
    sensors.addSensor(accelerometer)
    // Stands in for the app's own MainActivity.
    val main = ComponentName(app, "com.melveza.example.MainActivity")
    shadowOf(app.packageManager).addActivityIfNotPresent(main)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      main,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (index in 0 until names.length()) {
      val module = Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module
      // The event sink prints "event Module.event body", the lines the tests compare.
      module.appContext = AppContext(reactContext) { moduleName, event, body ->
        print("event $moduleName.$event ${json(body)}")
      }
      // Keyed by the name the module declares, which call lines use before the dot.
      modules[module.definitionData.name] = module
      module.definitionData.onCreate()
    }
  }

  /** Runs one line of a calls file, a second of device time after the one before. */
  fun call(line: String) {
    if (line.isBlank() || line.startsWith("#")) return
    // Advances the paused main looper's clock by one second before each line. The sensor verb sets
    // its own timestamps.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val target = line.substringBefore(' ')
    @Suppress("UNCHECKED_CAST")
    val args = plain(JSONArray(line.substringAfter(' ', "[]"))) as List<Any?>
    if (target.startsWith("host.")) {
      hostDoes(target.removePrefix("host."), args)
    } else {
      // getValue throws NoSuchElementException for an unknown module or function name.
      val function = modules.getValue(target.substringBefore('.')).definitionData.functions.getValue(target.substringAfter('.'))
      function.call(args, object : Promise {
        override fun resolve(value: Any?) = print("$target => ${json(value)}")

        override fun reject(code: String, message: String?, cause: Throwable?) = print("$target rejected $code: $message")
      })
    }
    afterLine()
  }

  private fun hostDoes(verb: String, args: List<Any?>) {
    when (verb) {
      "sensor" -> {
        // Arguments are x, y, z and the sensor time in seconds; 170 becomes 170,000,000,000 ns.
        val (x, y, z, seconds) = args.map { (it as Number).toDouble() }
        val event = SensorEventBuilder.newBuilder()
          .setSensor(accelerometer)
          .setValues(floatArrayOf(x.toFloat(), y.toFloat(), z.toFloat()))
          .setTimestamp((seconds * 1e9).toLong())
          .build()
        sensors.sendSensorEventToListeners(event)
      }
      "usage" -> {
        val usage = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        val now = System.currentTimeMillis()
        val packageName = args[0] as String
        // Arguments are a package and how many seconds ago it was resumed and then paused; ["a",
        // 800, 700] gives 100 s in the foreground.
        usage.addEvent(packageName, now - (args[1] as Number).toLong() * 1000, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent(packageName, now - (args[2] as Number).toLong() * 1000, UsageEvents.Event.ACTIVITY_PAUSED)
      }
      "tap" -> {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Taps the notification posted last; maxBy throws if none is active. Index 0 is its body
        // and n its n-th button.
        val latest = notifications.activeNotifications.maxBy { it.postTime }.notification
        val index = (args[0] as Number).toInt()
        (if (index == 0) latest.contentIntent else latest.actions[index - 1].actionIntent).send()
      }
      "push", "pushOpened" -> {
        messages += 1
        // Extras default to an empty map, serialized as "{}".
        val message = NotificationMessage("$messages", args[0] as String, args[1] as String, json(args.getOrElse(2) { emptyMap<String, Any?>() }))
        if (verb == "push") jpushReceiver().onNotifyMessageArrived(app, message) else jpushReceiver().onNotifyMessageOpened(app, message)
      }
      else -> throw IllegalArgumentException("unknown host verb: $verb")
    }
  }

  /** Does what Android and the push SDK do after a call: services, activities, registration. */
  private fun afterLine() {
    // Runs whatever the line posted to the main looper before the queues of started services and
    // activities are read.
    shadowOf(Looper.getMainLooper()).idle()
    val shadowApp = shadowOf(app)
    generateSequence { shadowApp.nextStartedService }.forEach { intent ->
      val name = intent.component!!.className
      @Suppress("UNCHECKED_CAST")
      services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }.startCommand(0, 1)
      print("host started $name")
    }
    generateSequence { shadowApp.nextStoppedService }.forEach { intent ->
      val name = intent.component!!.className
      // Prints only when a running instance was destroyed.
      services.remove(name)?.destroy()?.let { print("host stopped $name") }
    }
    // Robolectric hands back the newest activity first; they print in the order they started.
    generateSequence { shadowApp.nextStartedActivity }.toList().asReversed().forEach { intent ->
      print("host started activity ${intent.action} ${intent.data ?: intent.component?.flattenToShortString()}")
    }
    val registrationId = JPushInterface.getRegistrationID(app)
    // Each new non-empty ID is announced once through the receiver's onRegister.
    if (registrationId.isNotEmpty() && registrationId != announcedRegistrationId) {
      announcedRegistrationId = registrationId
      jpushReceiver().onRegister(app, registrationId)
    }
  }

  /** The app's receiver of the SDK's callbacks, found by its intent filter as the SDK does. */
  private fun jpushReceiver(): JPushMessageReceiver {
    val intent = Intent("cn.jpush.android.intent.RECEIVER_MESSAGE").setPackage(app.packageName)
    // first throws if the manifest declares no receiver for that action, and a fresh receiver is
    // made on every call.
    val name = app.packageManager.queryBroadcastReceivers(intent, 0).first().activityInfo.name
    return Class.forName(name).getDeclaredConstructor().newInstance() as JPushMessageReceiver
  }

  private fun print(line: String) {
    printed += line
    if (echo) println(line)
  }

  private fun plain(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    else -> value
  }

  /**
   * Wrapping the value in an array lets JSONArray quote strings and print null before the brackets
   * come off. So a string x prints as "x", null as null and a map as a JSON object.
   */
  private fun json(value: Any?) = JSONArray().put(JSONObject.wrap(value)).toString().removeSurrounding("[", "]")
}
