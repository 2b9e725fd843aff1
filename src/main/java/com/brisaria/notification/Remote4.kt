/*
 * Hands the collapsed view to Remote3, then sets an expanded view of title, description and big
 * picture. The expanded view is filled first, so Remote3's small-picture load runs after the
 * big-picture load.
 */
package com.brisaria.notification

import android.content.Context
import androidx.core.app.NotificationCompat
import com.brisaria.R
import com.brisaria.model.NotificationModel

/** Type 3, expanded with the big picture. */
class Remote4(context: Context, notificationModel: NotificationModel) : RemoteBase(context, notificationModel) {

    override suspend fun bind(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        val expanded = views(R.layout.notification_type4)
        expanded.titles()
        expanded.image(R.id.notification_big_picture, notificationModel.bigPictureURL)
        return Remote3(context, notificationModel).bind(builder).setCustomBigContentView(expanded)
    }
}
