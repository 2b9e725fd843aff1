package com.brisaria

import android.app.Activity
import com.brisaria.event.Analytics1
import com.brisaria.socket.RequestQueue
import com.brisaria.utils.Constant
import com.brisaria.utils.DeviceManager
import com.brisaria.utils.SPManager
import org.json.JSONObject
import java.util.Locale

object LanguageManager {
    private var selectedLanguage: String? = null

    /** Keeps the language the user picked in the app, for the next manual send. */
    fun onUserSelectedLanguage(activity: Activity, languageCode: String) {
        selectedLanguage = languageCode
    }

    /** Sends the app's language when it differs from the one last tracked, and records it. */
    fun sendAppLanguageInternal(mode: String) {
        val code = (if (mode == Constant.manual) selectedLanguage else DeviceManager.getInstance().getAppLanguage()) ?: return
        if (code == SPManager.getInstance().getString(Constant.language_update)) return
        val properties = JSONObject()
            .put(Constant.languageName, Locale(code).getDisplayLanguage(Locale.ENGLISH))
            .put(Constant.languageCode, code)
        RequestQueue.getInstance().addEvent(Constant.screenAppLanguage, properties, mode)
        Analytics1.setLanguageUpdate(code)
    }
}
