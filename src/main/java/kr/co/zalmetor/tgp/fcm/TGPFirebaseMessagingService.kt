/*
 * Receives Firebase data messages and turns each one with a non-empty title and body into a local
 * notification through NotificationUtils. The notification is either posted at once or scheduled
 * for a UTC timestamp in seconds. The companion's isLogging flag gates the debug output of
 * printLog, and the Unity helper sets that flag. Every remote message uses the single id
 * REMOTE_NOTIFICATION_ID.
 */
package kr.co.zalmetor.tgp.fcm

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Calendar
import java.util.TimeZone

class TGPFirebaseMessagingService: FirebaseMessagingService() {
    companion object {
        const val TAG = "FCM"

        const val KEY_NIGHT_START_HOUR = "night_start_hour"
        const val KEY_NIGHT_END_HOUR = "night_end_hour"
        const val KEY_RECEIVE_NOTIFICATION_ON_NIGHT = "receive_notification_on_night"
        const val KEY_RECEIVE_EVENT_NOTIFICATION = "receive_event_notification"

        const val KEY_DATA_TITLE = "title"
        const val KEY_DATA_BODY = "body"
        const val KEY_DATA_IMAGE_URL = "image_url"
        const val KEY_DATA_TIME_TO_SHOW = "time_to_show"

        /**
         * Every remote message is posted or scheduled under this same id.
         */
        const val REMOTE_NOTIFICATION_ID = 0

        /**
         * This flag is process-wide and starts off, so printLog stays silent until
         * setLogging(true) is called.
         */
        var isLogging: Boolean = false

        fun printLog(msg:String){
            if(!isLogging)
                return
            Log.d(TAG, msg)
        }
    }

    /*
    KEY
    - title
    - body
    - image_url
    - time_to_show : utc 시간 (second)
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The key dump runs before any check, so with logging on the title and body values are
        // printed even for messages that are later ignored.
        for(key in remoteMessage.data.keys) {
            printLog("data key: $key, value: ${remoteMessage.data[key]}")
        }

        // A message without a data payload produces no notification here.
        if(remoteMessage.data.isEmpty())
            return

        val title = remoteMessage.data[KEY_DATA_TITLE]
        val body = remoteMessage.data[KEY_DATA_BODY]

        if(title.isNullOrEmpty()) {
            printLog("ignore notification by empty title")
            return
        }

        // Unlike an empty title, an empty body is dropped without a log line.
        if(body.isNullOrEmpty())
            return

        val imageUrl = if(remoteMessage.data.containsKey(KEY_DATA_IMAGE_URL)) remoteMessage.data[KEY_DATA_IMAGE_URL] else ""

        // Zero means show now; it stays zero when time_to_show is absent, null, not a number or not
        // positive.
        var timeToShow : Long = 0
        if(remoteMessage.data.containsKey(KEY_DATA_TIME_TO_SHOW)){
            timeToShow = remoteMessage.data[KEY_DATA_TIME_TO_SHOW]?.toLongOrNull() ?: 0

            if(timeToShow > 0) {
                val calendarInTimeZone = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                // timeInMillis is epoch time in any time zone, and dividing by 1000 gives seconds
                // to compare with time_to_show. For example, with current 1000: 1030 gives diff 30
                // and shows now, 1100 gives diff 100 and schedules, and a past 900 gives diff -100
                // and shows now.
                val timestampCurrent = calendarInTimeZone.timeInMillis / 1000
                val diff = timeToShow - timestampCurrent

                printLog("current: $timestampCurrent, timeToShow: $timeToShow, diff: $diff")

                // less than a minute ahead: show immediately instead of scheduling
                if (diff < 60) {
                    timeToShow = 0
                }
            }
        }

        if(timeToShow > 0)
            NotificationUtils.setNotificationAlarm(this, REMOTE_NOTIFICATION_ID, title, body, imageUrl, timeToShow)
        else
            NotificationUtils.sendNotification(this, REMOTE_NOTIFICATION_ID, title, body, imageUrl)
    }

    /**
     * The token is only logged here, and this log does not depend on isLogging.
     */
    override fun onNewToken(token: String) {
        Log.d(TAG, "Refreshed token: $token")
    }
}
