/*
 * Carries the content and styling of one notification: texts, image and click URLs, colors, a
 * vibration pattern, two bottom-bar button sets, and optional redirect data.
 */
package com.brisaria.model

import androidx.annotation.Keep

/**
 * silent is a String defaulting to "false", and only it and redirectData are read-only; every
 * other field can be reassigned.
 */
@Keep
class NotificationModel(
    var notificationId: Int,
    var notificationType: String,
    val silent: String="false",
    var title: String,
    var description: String,
    var largeIconURL: String,
    var vibrationPattern: String,
    var clickURL: String,
    var bigPictureURL: String,
    var bottombarText: String,
    var  bottombarURL: String,
    var  titleTextColor: String,
    var  descriptionTextColor: String,
    var  bottombarBgColor: String,
    var  bottombarTextColor: String,
    var  smallPictureURL: String,
    var  bottombarURL2: String,
    var  bottomBarText2: String,
    var  clickURL2: String,
    var  bottomButtonStrokeColor: String,
    var  bottomButtonBgColor: String,
    var  bottomBarTextColor2: String,
    var  bottomButtonStrokeColor2: String,
    var  bottomButtonBgColor2: String,
    val redirectData: RedirectData?,
)
