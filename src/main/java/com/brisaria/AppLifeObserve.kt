/*
 * Captures an activity's window as a JPEG and queues it for the backend as a screenShot request,
 * through one lazily created instance. The capture is posted to the main looper. There it is drawn
 * into a bitmap, compressed at quality 70, Base64-encoded, and sent along with the screen, event
 * name and properties it belongs to.
 */
package com.brisaria

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.brisaria.model.RequestData
import com.brisaria.model.RequestModel
import com.brisaria.socket.RequestQueue
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Takes the screenshots that go with tracked events when AllScreenTracker.captureScreenShot is on.
 */
class AppLifeObserve {

    companion object {
        @Volatile
        private var instance: AppLifeObserve? = null

        @JvmStatic
        fun getInstance(): AppLifeObserve {
            // The volatile field is read first without a lock, and only a null result locks and
            // checks again, so at most one instance is made.
            return instance ?: synchronized(this) {
                instance ?: AppLifeObserve().also { instance = it }
            }
        }
    }

    /** Draws the activity's window on the main thread and sends it as a JPEG in Base64. */
    fun CaptureImage(activity: Activity, title: String, eventName: String, properties: JSONObject) {
        Handler(Looper.getMainLooper()).post {
            val view = activity.window.decorView
            // A window not yet laid out has zero width or height, and createBitmap rejects that
            // size, so no capture is made.
            if (view.width == 0 || view.height == 0) return@post
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val image = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it) }
            val screenShot = JSONObject()
                .put("screenName", title)
                .put("eventName", eventName)
                .put("properties", properties)
                .put("image", Base64.encodeToString(image.toByteArray(), Base64.NO_WRAP))
            RequestQueue.getInstance().add(RequestModel("screenShot", RequestData(screenShot)))
        }
    }
}
