/*
 * Drives the notification code through its two entry points and reads the outcome from
 * Robolectric's shadow notification and alarm managers. One entry point is a Firebase data message
 * given to TGPFirebaseMessagingService; the other is the static calls Unity makes on
 * LocalNotificationHelper. Before each test the keyguard is locked and both PlayerPrefs switches
 * are on, so a notification is expected to appear unless the one rule a test changes blocks it.
 * The main looper is drained before notifications are read, and downloads of pictures are polled
 * for, since they finish off the main thread.
 */
package kr.co.zalmetor.tgp.fcm

import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayerActivity
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kr.co.zalmetor.tgp.fcm.unity.LocalNotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val notificationManager = shadowOf(notifications)
    private val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    /**
     * A getter, so each read takes the clock anew; time_to_show is in seconds, while alarm times
     * are checked in milliseconds.
     */
    private val nowSeconds get() = System.currentTimeMillis() / 1000

    @Before
    fun appInBackgroundWithNotificationsAllowed() {
        // A locked keyguard is how these tests put the app in the background; displayRules shows
        // that with it unlocked nothing is posted.
        keyguard.setKeyguardLocked(true)
        // With both switches at 1, event notifications (id 0) pass and night hours do not block,
        // so only what a test changes decides.
        prefs("receive_event_notification" to 1, "receive_notification_on_night" to 1)
    }

    /**
     * Writes with commit, so the values are stored before the call returns and the code under test
     * reads them; keys not named keep their earlier values.
     */
    private fun prefs(vararg values: Pair<String, Int>) =
        app.getSharedPreferences("jp.velsavia.akbw.v2.playerprefs", 0).edit()
            .apply { values.forEach { (key, value) -> putInt(key, value) } }.commit()

    /**
     * Each push builds a fresh service through Robolectric, so its onCreate has run, and hands it
     * a data-only message as Firebase would.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.setupService(TGPFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(mapOf(*data)).build())

    private fun shown(): List<Notification> {
        // Posting may be queued on the main thread, so the looper is run until empty before the
        // list is read.
        shadowOf(Looper.getMainLooper()).idle()
        return notificationManager.allNotifications
    }

    /** Waits for a notification whose picture is fetched off the main thread. */
    private fun shownLater(): Notification {
        // Polls up to 250 times 20 ms, about five seconds; idling the looper each round lets
        // through a post queued once the download ends.
        repeat(250) {
            shown().firstOrNull()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no notification")
    }

    @Test
    fun pushShowsNotificationNow() {
        push("title" to "Event", "body" to "Starts now")

        val notification = shown().single()
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Starts now", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("default_channel", notification.channelId)
        // Icon resource and color are compared as raw values, so changing the app's resources
        // changes what this test expects.
        assertEquals(0x7f06006e, notification.smallIcon.resId)
        assertEquals(0xFFE65100.toInt(), notification.color)
        // savedIntent is the Intent the PendingIntent was made from, so this checks that a tap
        // opens the Unity activity.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(UnityPlayerActivity::class.java.name, tap.component!!.className)

        // less than a minute ahead is shown at once too
        notifications.cancelAll()
        // 30 s ahead is under the one-minute threshold, so the notification is posted now and no
        // alarm is set.
        push("title" to "Soon", "body" to "b", "time_to_show" to "${nowSeconds + 30}")
        assertEquals("Soon", shown().single().extras.getString(Notification.EXTRA_TITLE))
        assertTrue(alarmManager.scheduledAlarms.isEmpty())

        // a time_to_show that is not a number counts as zero too
        notifications.cancelAll()
        push("title" to "No time", "body" to "b", "time_to_show" to "")
        assertEquals("No time", shown().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun pushForLaterSetsExactAlarmThatShowsWhenItFires() {
        val time = nowSeconds + 3600
        // An empty image_url goes along; the alarm is still expected, so scheduling does not hinge
        // on a picture.
        push("title" to "Later", "body" to "b", "image_url" to "", "time_to_show" to "$time")

        assertTrue(shown().isEmpty())
        val alarm = alarmManager.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        // Seconds times 1000: a time_to_show of 5000 must trigger at 5000000 ms.
        assertEquals(time * 1000, alarm.triggerAtMs)
        assertTrue(alarm.isAllowWhileIdle)
        val operation = shadowOf(alarm.operation)
        assertTrue(operation.isBroadcast)
        // Pushes are scheduled under request code 0, whereas Unity's calls use the notification id
        // as request code.
        assertEquals(0, operation.requestCode)
        assertEquals(ScheduledNotificationReceiver::class.java.name, operation.savedIntent.component!!.className)
        // The title travels in the broadcast's extras, so the receiver can build the notification
        // when the alarm fires.
        assertEquals("Later", operation.savedIntent.getStringExtra(ScheduledNotificationReceiver.NOTIFICATION_TITLE))

        // Firing delivers the saved broadcast; the background and prefs state from @Before still
        // holds, so the receiver posts it.
        alarmManager.fireAlarm(alarm)
        assertEquals("Later", shown().single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun pushWithoutTitleOrBodyIsIgnored() {
        // Each message lacks a title or body or has one empty; the last shows that a future
        // time_to_show does not get around that check.
        push()
        push("body" to "b")
        push("title" to "", "body" to "b")
        push("title" to "t")
        push("title" to "t", "body" to "", "time_to_show" to "${nowSeconds + 3600}")

        assertTrue(shown().isEmpty())
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
    }

    @Test
    fun displayRules() {
        // Clears first so only this call's notification counts; id 0 is the one the event switch
        // governs.
        fun showsNow(id: Int): Boolean {
            notifications.cancelAll()
            NotificationUtils.sendNotification(app, id, "t", "m", null)
            return shown().isNotEmpty()
        }

        keyguard.setKeyguardLocked(false)
        assertFalse("foreground", showsNow(1))
        keyguard.setKeyguardLocked(true)

        prefs("receive_event_notification" to 0)
        // With the event switch off, id 0 is dropped while id 1 still shows.
        assertFalse("event id without permit", showsNow(0))
        assertTrue("other ids need no permit", showsNow(1))

        // night_start_hour and night_end_hour 0: every hour is night
        prefs("receive_notification_on_night" to 0)
        assertFalse("night", showsNow(1))
        // Start 24 and end -1 lie outside hours 0 to 23, so no hour counts as night and the
        // notification shows although night delivery is off.
        prefs("night_start_hour" to 24, "night_end_hour" to -1)
        assertTrue("day", showsNow(1))
    }

    @Test
    fun pictureIsDownloadedAndItsFailureStillShows() {
        // An 8 by 8 PNG made on the spot, so the server needs no file.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/pic.png") { exchange ->
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            push("title" to "Pic", "body" to "b", "image_url" to "http://127.0.0.1:${server.address.port}/pic.png")
            val withPicture = shownLater()
            assertNotNull(withPicture.getLargeIcon())
            // Both the large icon and the big picture are expected to come from the download.
            assertNotNull(withPicture.extras.get(Notification.EXTRA_PICTURE))
        } finally {
            server.stop(0)
        }

        notifications.cancelAll()
        // Binds a free port and closes it at once, so the download fails; the notification must
        // still appear, only without a picture.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        push("title" to "NoPic", "body" to "b", "image_url" to "http://127.0.0.1:$closedPort/pic.png")
        val withoutPicture = shownLater()
        assertEquals("NoPic", withoutPicture.extras.getString(Notification.EXTRA_TITLE))
        assertNull(withoutPicture.getLargeIcon())
    }

    @Test
    fun unitySchedulesShowsAndCancels() {
        // Built first so UnityPlayer.currentActivity is set, since the static calls below take no
        // Context.
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        val later = nowSeconds + 3600

        // A time of 0 means now, so id 3 is posted at once and found by that id below.
        LocalNotificationHelper.scheduledNotification(3, "Now", "m", null, 0)
        LocalNotificationHelper.scheduledNotification(4, "A", "m", null, later)
        LocalNotificationHelper.scheduledNotification(5, "B", "m", "http://127.0.0.1/b.png", later)
        shown()
        assertEquals("Now", notificationManager.getNotification(3).extras.getString(Notification.EXTRA_TITLE))
        // The ids become the alarms' request codes, which lets cancelScheduledNotification(4)
        // remove only its own alarm.
        assertEquals(listOf(4, 5), alarmManager.scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted())

        LocalNotificationHelper.cancelScheduledNotification(4)
        val left = alarmManager.scheduledAlarms.single()
        assertEquals(5, shadowOf(left.operation).requestCode)
        // The image URL stays in the alarm's intent for the receiver to download when it fires.
        assertEquals("http://127.0.0.1/b.png", shadowOf(left.operation).savedIntent.getStringExtra(ScheduledNotificationReceiver.NOTIFICATION_IMAGE_URL))

        assertTrue(LocalNotificationHelper.isEnableRemoteNotification())
        // isEnableRemoteNotification is expected to follow the system setting that allows this
        // app's notifications.
        notificationManager.setNotificationsEnabled(false)
        assertFalse(LocalNotificationHelper.isEnableRemoteNotification())
    }

    @Test
    fun loggingSwitchAndNewToken() {
        // With logging on, each data key and value is logged under tag FCM.
        LocalNotificationHelper.setLogging(true)
        push("title" to "t")
        assertTrue(ShadowLog.getLogsForTag("FCM").any { it.msg == "data key: title, value: t" })

        LocalNotificationHelper.setLogging(false)
        // After the log is cleared with logging off, only the refreshed token line is expected, so
        // the data keys go unlogged.
        ShadowLog.clear()
        push("title" to "t")
        Robolectric.setupService(TGPFirebaseMessagingService::class.java).onNewToken("token-1")
        assertEquals(listOf("Refreshed token: token-1"), ShadowLog.getLogsForTag("FCM").map { it.msg })
    }
}
