/*
 * Runs, in order, the calls a Unity game makes on the device under Robolectric, and prints each
 * result instead of asserting it. It first stores the game's PlayerPrefs switches and locks the
 * keyguard, so that notifications count as background ones. It then schedules and cancels local
 * notifications and asks for the advertising id. Last, it hands a Firebase data message to the
 * service the manifest declares. Work still on background threads or the main looper is drained
 * before the posted notifications are printed.
 */
package kr.co.zalmetor.tgp

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.unity3d.player.UnityPlayerActivity
import kr.co.zalmetor.tgp.advertising.Advertising
import kr.co.zalmetor.tgp.bridge.unity3d.BridgeToUnity3d
import kr.co.zalmetor.tgp.fcm.unity.LocalNotificationHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start: plays the Unity game's part on this device (Robolectric) and prints what came of each
 * call. Run it with `mvn -B test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        // setup() runs onCreate, which makes this activity UnityPlayer.currentActivity before the
        // static calls below, none of which takes a Context.
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        // the game's settings, and the game off screen
        activity.getSharedPreferences("${activity.packageName}.v2.playerprefs", 0).edit()
            .putInt("receive_event_notification", 1).putInt("receive_notification_on_night", 1).commit()
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))

        LocalNotificationHelper.setLogging(true)
        println("isEnableRemoteNotification: ${LocalNotificationHelper.isEnableRemoteNotification()}")
        val inAnHour = System.currentTimeMillis() / 1000 + 3600
        // A time of 0 posts id 1 at once, while id 2 lies an hour ahead and so only gets an alarm.
        LocalNotificationHelper.scheduledNotification(1, "Stamina", "Your stamina is full", null, 0)
        LocalNotificationHelper.scheduledNotification(2, "Reward", "Your daily reward is waiting", null, inAnHour)
        // Each pair is an alarm's request code, which the test expects to be the notification id,
        // and its trigger time in milliseconds.
        println("alarms pending: ${alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode to it.triggerAtMs }}")
        LocalNotificationHelper.cancelScheduledNotification(2)
        println("alarms pending after cancelling 2: ${alarms.scheduledAlarms.size}")

        // The answer goes to game object AdvertisingListener, method OnRequestId, and appears as a
        // log line under tag Unity, printed because ShadowLog streams to stdout.
        Advertising(activity).requestId(BridgeToUnity3d("AdvertisingListener", "OnRequestId"))

        // Firebase's delivery to the service that the manifest declares
        val declared = activity.packageManager.resolveService(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.packageName), 0)!!.serviceInfo.name
        // Finding the service through its intent filter, not by class, also exercises the manifest
        // entry.
        val service = Robolectric.setupService(Class.forName(declared).asSubclass(Service::class.java))
        (service as FirebaseMessagingService).onMessageReceived(
            RemoteMessage.Builder("sender@fcm").setData(mapOf("title" to "Event", "body" to "A new event has begun")).build())

        Thread.sleep(1000) // the advertising id lookups answer from background threads
        // Posts queued on the main looper run only when it is idled, so this must come before the
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("notification posted: ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
    }
}
