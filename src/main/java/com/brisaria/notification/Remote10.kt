/*
 * Fills one layout with the large icon, title, description, big picture and two buttons. The same
 * views serve as both the collapsed and the expanded notification.
 */
package com.brisaria.notification

import android.content.Context
import androidx.core.app.NotificationCompat
import com.brisaria.R
import com.brisaria.model.NotificationModel

/** The large icon, title and description, the big picture and the two buttons of type 7. */
class Remote10(context: Context, notificationModel: NotificationModel) : RemoteBase(context, notificationModel) {

    override suspend fun bind(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        val views = views(R.layout.notification_type10)
        // Each image load suspends bind, so the two loads run one after the other.
        views.image(R.id.notification_large_icon, notificationModel.largeIconURL)
        views.titles()
        views.image(R.id.notification_big_picture, notificationModel.bigPictureURL)
        views.buttons()
        return builder.setCustomContentView(views).setCustomBigContentView(views)
    }
}
