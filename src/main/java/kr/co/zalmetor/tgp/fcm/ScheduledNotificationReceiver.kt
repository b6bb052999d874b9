/*
 * Receives the alarm broadcast scheduled by NotificationUtils.setNotificationAlarm, reads back the
 * extras stored under the companion's keys, and passes them to sendNotification, which decides at
 * fire time whether to show the notification.
 */
package kr.co.zalmetor.tgp.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScheduledNotificationReceiver : BroadcastReceiver() {

    companion object {
        const val NOTIFICATION_ID = "notification_id"
        const val NOTIFICATION_TITLE = "notification_title"
        const val NOTIFICATION_MESSAGE_BODY = "notification_message_body"
        const val NOTIFICATION_IMAGE_URL = "notification_image_url"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(NOTIFICATION_ID, 0)
        // Title and body are asserted present; a missing id reads as 0.
        val title = intent.getStringExtra(NOTIFICATION_TITLE)!!
        val messageBody = intent.getStringExtra(NOTIFICATION_MESSAGE_BODY)!!
        val imageUrl = intent.getStringExtra(NOTIFICATION_IMAGE_URL)
        TGPFirebaseMessagingService.printLog("${javaClass.name} id: $id, title: $title, message: $messageBody, image url: $imageUrl")
        NotificationUtils.sendNotification(context, id, title, messageBody, imageUrl)
    }
}
