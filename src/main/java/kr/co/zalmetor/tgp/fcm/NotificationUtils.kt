/*
 * Builds and posts local notifications, either at once or at a wall-clock time scheduled through
 * AlarmManager. Scheduling packs the id, title, body and image URL as extras into a broadcast
 * PendingIntent whose request code is the notification id. When the alarm fires,
 * ScheduledNotificationReceiver hands those extras back to sendNotification. sendNotification
 * first applies the checks in canDisplayNotification, then reads the channel, icon and colour from
 * manifest metadata and builds the notification. With an image URL, the image is downloaded on an
 * IO coroutine and the notification is posted afterwards from the main thread; otherwise it is
 * posted immediately.
 */
package kr.co.zalmetor.tgp.fcm

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.util.PlatformVersion
import com.google.firebase.messaging.MessagingAnalytics
import java.io.IOException
import java.net.URL
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class NotificationUtils {
    /**
     * Every member lives in the companion, so callers use the class name; sendNotification is also
     * marked JvmStatic for Java callers.
     */
    companion object {
        fun isEnableRemoteNotificaiton(context: Context): Boolean {
            // Reflects only the app-wide notification switch the user controls in system settings,
            // not the preference checks in canDisplayNotification.
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

        fun cancelNotificationAlarm(context: Context, notificationId: Int) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, ScheduledNotificationReceiver::class.java)
            // PendingIntent matching uses the request code and Intent.filterEquals, which ignores
            // extras, so an intent with no extras still finds and cancels the alarm scheduled for
            // the same id.
            alarmManager.cancel(PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        }

        fun setNotificationAlarm(context: Context
                                 , notificationId: Int
                                 , title: String
                                 , message: String
                                 , imageUrl: String?
                                 , timeToShow: Long) {
            val intent = Intent(context, ScheduledNotificationReceiver::class.java)
            intent.putExtra(ScheduledNotificationReceiver.NOTIFICATION_ID, notificationId)
            intent.putExtra(ScheduledNotificationReceiver.NOTIFICATION_TITLE, title)
            intent.putExtra(ScheduledNotificationReceiver.NOTIFICATION_MESSAGE_BODY, message)
            intent.putExtra(ScheduledNotificationReceiver.NOTIFICATION_IMAGE_URL, imageUrl)
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent for this id,
            // and AlarmManager replaces an alarm with a matching PendingIntent, so rescheduling an
            // id keeps a single pending alarm with the newest content.
            val scheduledPendingIntent = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            setNotificationAlarm(context, scheduledPendingIntent, timeToShow)
        }

        @JvmStatic
        fun sendNotification(context: Context
                        , notificationId: Int
                        , messageTitle: String
                        , messageBody: String
                        , imageUrl: String?) {
            // The checks run when the notification is about to be shown, so a scheduled alarm is
            // filtered by the conditions at fire time, not at scheduling time.
            if (!canDisplayNotification(context, notificationId)) {
                return
            }

            val packageManager = context.packageManager
            val packageName = context.packageName
            val info = getManifestMetadata(packageManager, packageName)
            val appName = getApplicationName(context)

            // When the metadata has no channel id, the app name is used as the channel id;
            // showNotification also uses the app name as the channel's display name.
            val channelId = info.getString("com.google.firebase.messaging.default_notification_channel_id", appName)
            // Bundle.getInt returns 0 for a missing key, so the icon and colour resource ids are 0
            // when the manifest does not declare them.
            val icon = info.getInt("com.google.firebase.messaging.default_notification_icon")
            val color = info.getInt("com.google.firebase.messaging.default_notification_color")

            val intent = packageManager.getLaunchIntentForPackage(packageName)
            // Tapping opens the app's launch activity, and CLEAR_TOP brings an existing instance
            // forward instead of stacking a new one on top of it.
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)

            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(icon)
                    .setColor(ContextCompat.getColor(context, color))
                    .setContentTitle(messageTitle)
                    .setContentText(messageBody)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(pendingIntent)

            if (!imageUrl.isNullOrEmpty()) {
                // MalformedURLException is a subclass of IOException, so a bad URL, a network
                // failure or an undecodable image (decodeStream returns null) all yield a null
                // bitmap and a plain notification.
                val downloadBitmap = GlobalScope.async(Dispatchers.IO) {
                    var bitmap: Bitmap? = null

                    try {
                        TGPFirebaseMessagingService.printLog("${NotificationUtils::class.java.name} $imageUrl download start")

                        val url = URL(imageUrl)
                        val connection = url.openConnection()
                        connection.doInput = true
                        connection.connect()
                        val input = connection.getInputStream()

                        bitmap = input.use { BitmapFactory.decodeStream(it) }

                        TGPFirebaseMessagingService.printLog("${NotificationUtils::class.java.name} $imageUrl download complete")
                    } catch (e: IOException) {
                        TGPFirebaseMessagingService.printLog("${NotificationUtils::class.java.name} error: ${e.localizedMessage}")
                    }

                    bitmap
                }

                // The builder is completed and posted on the main thread only after the download
                // finishes, so sendNotification returns before the notification appears.
                GlobalScope.launch(Dispatchers.Main) {
                    val bitmap = downloadBitmap.await()
                    if (bitmap != null) {
                        val bigPicture = NotificationCompat.BigPictureStyle()
                                .bigPicture(bitmap)
                                .bigLargeIcon(null)

                        notificationBuilder.setLargeIcon(bitmap)
                        notificationBuilder.setStyle(bigPicture)
                    }

                    showNotification(context, channelId, appName, notificationId, notificationBuilder, intent)
                }

                // Returning here leaves the coroutine as the only place that posts this
                // notification.
                return
            }

            showNotification(context, channelId, appName, notificationId, notificationBuilder, intent)
        }

        internal fun showNotification(context: Context
                                      , channelId: String
                                      , channelName: String
                                      , notificationId: Int
                                      , builder: NotificationCompat.Builder
                                      , intent: Intent?) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from Android O onward; creating a channel that already exists
            // does not create a duplicate.
            if (PlatformVersion.isAtLeastO()) {
                val channel = NotificationChannel (channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                notificationManager.createNotificationChannel(channel)
            }
            // Posting with an id that is already shown replaces that notification instead of
            // adding a second one.
            notificationManager.notify(notificationId, builder.build())

            if (MessagingAnalytics.shouldUploadScionMetrics(intent)) {
                MessagingAnalytics.logNotificationForeground(intent)
            }
        }

        /**
         * Checks run in order: foreground app, user permission, then the night window; the first
         * failing check logs a reason and suppresses the notification.
         */
        private fun canDisplayNotification(context: Context, notificationId: Int): Boolean {
            if (isAppForeground(context)) {
                TGPFirebaseMessagingService.printLog("ignore notification by application on foreground ")
                return false;
            }

            val applicationContext = context.applicationContext
            val storageKey = "${applicationContext.packageName}.v2.playerprefs"
            // Flags in this store are ints, with 1 meaning enabled; a missing key reads as 0 and
            // counts as disabled.
            val pref = applicationContext.getSharedPreferences(storageKey, Context.MODE_PRIVATE)

            val permitByUser = pref.getInt(TGPFirebaseMessagingService.KEY_RECEIVE_EVENT_NOTIFICATION, 0) == 1
            // Only notification id 0 depends on the user's permission flag; any non-zero id skips
            // this check.
            if (!permitByUser && (notificationId == 0)) {
                TGPFirebaseMessagingService.printLog("ignore notification by permit not granted")
                return false;
            }

            val permitOnNight = pref.getInt(TGPFirebaseMessagingService.KEY_RECEIVE_NOTIFICATION_ON_NIGHT, 0) == 1
            if (!permitOnNight) {
                val start = pref.getInt(TGPFirebaseMessagingService.KEY_NIGHT_START_HOUR, 0)
                val end = pref.getInt(TGPFirebaseMessagingService.KEY_NIGHT_END_HOUR, 0)

                val calendar = Calendar.getInstance()
                val hour = calendar.get(Calendar.HOUR_OF_DAY)

                // Daytime is strictly between the night end hour and the night start hour
                val displayForNight = hour < start && hour > end
                if (!displayForNight) {
                    TGPFirebaseMessagingService.printLog("ignore notification by not display in night")
                    return false;
                }
            }

            return true;
        }

        private fun getApplicationName(context: Context): String {
            val stringId = context.applicationInfo.labelRes
            // A labelRes of 0 means the label is not a string resource, so the literal label from
            // the manifest is used.
            return if (stringId == 0) context.applicationInfo.nonLocalizedLabel.toString() else context.getString(stringId)
        }

        fun isAppForeground(context: Context): Boolean {
            val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // A locked screen counts as not foreground, so notifications can still be shown while
            // the device is locked.
            if (km.isKeyguardLocked) {
                return false
            }

            if (!PlatformVersion.isAtLeastLollipop()) {
                SystemClock.sleep(10L)
            }

            val pid = android.os.Process.myPid()

            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // The process is foreground only if its own pid appears with IMPORTANCE_FOREGROUND; a
            // null list or a missing entry falls through to false.
            activityManager.runningAppProcesses?.forEach {
                if (it.pid == pid) {
                    return it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                }
            }

            return false
        }

        // timeToShow is given in seconds since the epoch
        private fun setNotificationAlarm(context: Context
                                         , intent: PendingIntent?
                                         , timeToShow: Long) {
            // Converts to milliseconds for AlarmManager; for example, 1,700,000,000 seconds
            // becomes 1,700,000,000,000 ms, well within Long range.
            val triggerAtMillis = timeToShow * 1000

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC_WAKEUP fires at wall-clock time and wakes the device. From M onward,
            // setExactAndAllowWhileIdle also fires during Doze; from KitKat, setExact is needed
            // for exact timing; before KitKat, plain set was already exact.
            if (PlatformVersion.isAtLeastM()) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent)
            } else if (PlatformVersion.isAtLeastKitKat()) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent)
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent)
            }
        }

        /**
         * Returns an empty Bundle when the package cannot be found or declares no metadata, so
         * callers fall back to the defaults of getString and getInt.
         */
        private fun getManifestMetadata(packageManager: PackageManager, packageName: String): Bundle {
            try {
                val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                if (applicationInfo.metaData != null) {
                    return applicationInfo.metaData
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("FirebaseMessaging", "Couldn't get own application info: $e")
                return Bundle.EMPTY
            }

            return Bundle.EMPTY
        }
    }
}
