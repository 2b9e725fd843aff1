/*
 * Base for the custom notification layouts. Each subclass inflates a RemoteViews layout, fills its
 * parts with these extension helpers and attaches it to the builder in bind. The helpers read the
 * message from notificationModel. They pass image loading and click intents to NotificationHelper.
 * bind suspends because image loads do.
 */
package com.brisaria.notification

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.brisaria.R
import com.brisaria.model.NotificationModel

/**
 * What the custom notification types 3 to 10 share: their parts filled from the message. An empty
 * colour or URL leaves that part as its layout has it.
 */
abstract class RemoteBase(val context: Context, val notificationModel: NotificationModel) {
    /**
     * One NotificationHelper per binder, shared by every image and link it sets.
     */
    private val helper = NotificationHelper(context, notificationModel)

    abstract suspend fun bind(builder: NotificationCompat.Builder): NotificationCompat.Builder

    protected fun views(layout: Int) = RemoteViews(context.packageName, layout)

    protected fun RemoteViews.text(id: Int, text: String, color: String) {
        setTextViewText(id, text)
        // A non-empty colour must be a form Color.parseColor accepts, such as #RRGGBB or
        // #AARRGGBB, or the call throws IllegalArgumentException.
        if (color.isNotEmpty()) setTextColor(id, Color.parseColor(color))
    }

    protected fun RemoteViews.background(id: Int, color: String) {
        // setInt names the view method to call, so setBackgroundColor runs on the view when the
        // notification is drawn.
        if (color.isNotEmpty()) setInt(id, "setBackgroundColor", Color.parseColor(color))
    }

    protected fun RemoteViews.link(id: Int, url: String) {
        // Any URL containing "http", such as one starting with https, gets a click intent; any
        // other value, empty included, leaves the view without one.
        if (url.contains("http")) setOnClickPendingIntent(id, helper.getPendingIntent(url))
    }

    protected suspend fun RemoteViews.image(id: Int, url: String) {
        // A load that returns null leaves the layout's own image in place.
        if (url.isNotEmpty()) helper.loadImageAsync(url)?.let { setImageViewBitmap(id, it) }
    }

    protected fun RemoteViews.titles() {
        text(R.id.notification_title, notificationModel.title, notificationModel.titleTextColor)
        text(R.id.notification_description, notificationModel.description, notificationModel.descriptionTextColor)
    }

    /**
     * The bottom bar takes the first button's text, text colour and URL fields, which buttons also
     * uses for button one.
     */
    protected fun RemoteViews.bottomBar() = with(notificationModel) {
        text(R.id.notification_bottombar, bottombarText, bottombarTextColor)
        background(R.id.notification_bottombar, bottombarBgColor)
        link(R.id.notification_bottombar, bottombarURL)
    }

    /** Each button sits in a frame whose colour is the button's stroke. */
    protected fun RemoteViews.buttons() = with(notificationModel) {
        text(R.id.notification_button1, bottombarText, bottombarTextColor)
        background(R.id.notification_button1, bottomButtonBgColor)
        background(R.id.notification_button1_stroke, bottomButtonStrokeColor)
        link(R.id.notification_button1, bottombarURL)
        text(R.id.notification_button2, bottomBarText2, bottomBarTextColor2)
        background(R.id.notification_button2, bottomButtonBgColor2)
        background(R.id.notification_button2_stroke, bottomButtonStrokeColor2)
        link(R.id.notification_button2, bottombarURL2)
    }
}
