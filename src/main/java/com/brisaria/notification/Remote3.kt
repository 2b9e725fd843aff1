/*
 * Sets only the collapsed custom view: title and description in their colours, plus the small
 * picture. The expanded view stays as the builder has it; Remote4 reuses this and adds one.
 */
package com.brisaria.notification

import android.content.Context
import androidx.core.app.NotificationCompat
import com.brisaria.R
import com.brisaria.model.NotificationModel

/** Title and description in their colours, with the small picture. */
class Remote3(context: Context, notificationModel: NotificationModel) : RemoteBase(context, notificationModel) {

    override suspend fun bind(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        val views = views(R.layout.notification_type3)
        views.titles()
        views.image(R.id.notification_small_picture, notificationModel.smallPictureURL)
        return builder.setCustomContentView(views)
    }
}
