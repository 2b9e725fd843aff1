/*
 * Builds an expanded view with title, description, big picture and both buttons. Remote7 then sets
 * the collapsed view on the same builder, and the expanded view is attached last. A missing
 * picture keeps the layout's image.
 */
package com.brisaria.notification

import android.content.Context
import androidx.core.app.NotificationCompat
import com.brisaria.R
import com.brisaria.model.NotificationModel

/** Type 7, expanded with the big picture. */
class Remote8(context: Context, notificationModel: NotificationModel) : RemoteBase(context, notificationModel) {

    override suspend fun bind(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        val expanded = views(R.layout.notification_type8)
        expanded.titles()
        expanded.image(R.id.notification_big_picture, notificationModel.bigPictureURL)
        expanded.buttons()
        return Remote7(context, notificationModel).bind(builder).setCustomBigContentView(expanded)
    }
}
