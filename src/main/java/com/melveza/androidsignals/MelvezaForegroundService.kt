/*
 * Runs as a foreground service that samples the accelerometer and keeps at most one reading per
 * minute of sensor time as a motion signal. Each kept signal is appended as JSON to the motion
 * signal store and handed to a single static listener. The running flag, latest signal and
 * listener live in the companion, so the module can read or set them without binding. onCreate
 * posts the ongoing notification and calls startForeground before registering for readings.
 * onDestroy unregisters the sensor before closing the store.
 */
package com.melveza.androidsignals

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder
import org.json.JSONObject
import kotlin.math.sqrt

/**
 * Listens to the accelerometer while it runs in the foreground, and turns at most one reading a
 * minute into a motion signal.
 */
class MelvezaForegroundService : Service(), SensorEventListener {
    companion object {
        private const val CHANNEL_ID = "melveza_motion"
        private const val NOTIFICATION_ID = 1001
        /**
         * 60 seconds in nanoseconds, compared against SensorEvent timestamps.
         */
        private const val SIGNAL_INTERVAL_NANOS = 60_000_000_000L

        /**
         * Volatile so that reads from other threads see the latest write.
         */
        @Volatile
        private var running = false

        @Volatile
        private var latestSignal: Map<String, Any?>? = null

        @Volatile
        private var signalListener: ((Map<String, Any?>) -> Unit)? = null

        @JvmStatic
        fun isRunning(): Boolean = running

        @JvmStatic
        fun getLatestSignal(): Map<String, Any?>? = latestSignal

        @JvmStatic
        fun setSignalListener(listener: ((Map<String, Any?>) -> Unit)?) {
            signalListener = listener
        }
    }

    private lateinit var store: MotionSignalStore

    private val sensorManager: SensorManager
        get() = getSystemService(SENSOR_SERVICE) as SensorManager

    // Sensor time (ns since boot) of the last reading that became a signal.
    private var lastSignalNanos: Long? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        store = MotionSignalStore(this)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "后台守护", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle("后台守护运行中")
            .setOngoing(true)
            .build()
        // The foreground-service type comes from the manifest.
        startForeground(NOTIFICATION_ID, notification)
        // With no accelerometer nothing is registered and no signals are made, yet the service
        // still stays in the foreground.
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onDestroy() {
        // Unregistering first stops readings before the store they insert into is closed.
        sensorManager.unregisterListener(this)
        store.close()
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onSensorChanged(event: SensorEvent) {
        val last = lastSignalNanos
        // The first reading always passes; after that, a reading less than 60 s after the last
        // kept one is dropped. Example: readings at 100 s, 130 s and 170 s keep 100 and 170, since
        // 130 is only 30 s on.
        if (last != null && event.timestamp - last < SIGNAL_INTERVAL_NANOS) return
        lastSignalNanos = event.timestamp
        // Destructuring takes the first three array values, the x, y and z axes.
        val (x, y, z) = event.values
        // The stored timestamp is wall-clock milliseconds, unlike the sensor time used for
        // throttling. Magnitude is the vector length, 5 for (3, 4, 0).
        val signal = mapOf(
            "timestamp" to System.currentTimeMillis(),
            "x" to x,
            "y" to y,
            "z" to z,
            "magnitude" to sqrt(x * x + y * y + z * z),
        )
        latestSignal = signal
        store.insert(JSONObject(signal).toString())
        // The listener runs after the row is stored, so any signal JS receives is already in the
        // buffer.
        signalListener?.invoke(signal)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }
}
