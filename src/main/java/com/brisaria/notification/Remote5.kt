/*
 * Sets only the collapsed view: coloured title and description above a bottom bar with its own
 * text, colours and link. Remote6 reuses it.
 */
package com.brisaria.notification

import android.content.Context
import androidx.core.app.NotificationCompat
import com.brisaria.R
import com.brisaria.model.NotificationModel

/** Title and description over a bottom bar that opens bottombarURL. */
class Remote5(context: Context, notificationModel: NotificationModel) : RemoteBase(context, notificationModel) {

    override suspend fun bind(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        val views = views(R.layout.notification_type5)
        views.titles()
        views.bottomBar()
        return builder.setCustomContentView(views)
    }
}
