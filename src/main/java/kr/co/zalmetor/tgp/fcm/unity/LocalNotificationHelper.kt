/*
 * Provides static entry points, marked @JvmStatic so they can be called from Java or Unity. They
 * forward to NotificationUtils, using UnityPlayer.currentActivity as the context, and switch the
 * messaging service's log flag.
 */
package kr.co.zalmetor.tgp.fcm.unity

import com.unity3d.player.UnityPlayer
import kr.co.zalmetor.tgp.fcm.NotificationUtils
import kr.co.zalmetor.tgp.fcm.TGPFirebaseMessagingService

class LocalNotificationHelper {
    companion object {
        /*
        timeToShow : utc timestamp in second
         */
        @JvmStatic
        fun scheduledNotification(id : Int, title: String, message: String, imageUrl:String?, timeToShow: Long) {
            // timeToShow is passed through unchanged. There is no one-minute threshold here, so
            // any positive value is scheduled. Zero or a negative value posts the notification
            // now.
            val activity = UnityPlayer.currentActivity

            if(timeToShow > 0)
                NotificationUtils.setNotificationAlarm(activity, id, title, message, imageUrl, timeToShow)
            else
                NotificationUtils.sendNotification(activity, id, title, message, imageUrl)
        }

        @JvmStatic
        fun cancelScheduledNotification(id : Int) {
            val activity = UnityPlayer.currentActivity
            // The id must match the one given to scheduledNotification.
            NotificationUtils.cancelNotificationAlarm(activity, id)
        }

        @JvmStatic
        fun isEnableRemoteNotification(): Boolean {
            val activity = UnityPlayer.currentActivity
            return NotificationUtils.isEnableRemoteNotificaiton(activity)
        }

        @JvmStatic
        fun setLogging(isLogging: Boolean) {
            // This changes the shared flag read by printLog for all later messages in the process.
            TGPFirebaseMessagingService.isLogging = isLogging
        }
    }
}
