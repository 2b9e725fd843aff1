/*
 * Shows only the big picture, in both the collapsed and the expanded view, and links it to
 * clickURL2. The link is set only when clickURL2 contains "http"; otherwise this code attaches no
 * click intent to the picture.
 */
package com.brisaria.notification

import android.content.Context
import androidx.core.app.NotificationCompat
import com.brisaria.R
import com.brisaria.model.NotificationModel

/** The big picture alone, opening clickURL2. */
class Remote9(context: Context, notificationModel: NotificationModel) : RemoteBase(context, notificationModel) {

    override suspend fun bind(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        val views = views(R.layout.notification_type9)
        views.image(R.id.notification_big_picture, notificationModel.bigPictureURL)
        views.link(R.id.notification_big_picture, notificationModel.clickURL2)
        return builder.setCustomContentView(views).setCustomBigContentView(views)
    }
}
