/*
 * Sets only the collapsed view: title and description over two buttons, each with its own text,
 * colours, stroke frame and link. Remote8 reuses it.
 */
package com.brisaria.notification

import android.content.Context
import androidx.core.app.NotificationCompat
import com.brisaria.R
import com.brisaria.model.NotificationModel

/** Title and description with two buttons, opening bottombarURL and bottombarURL2. */
class Remote7(context: Context, notificationModel: NotificationModel) : RemoteBase(context, notificationModel) {

    override suspend fun bind(builder: NotificationCompat.Builder): NotificationCompat.Builder {
        val views = views(R.layout.notification_type7)
        views.titles()
        views.buttons()
        return builder.setCustomContentView(views)
    }
}
