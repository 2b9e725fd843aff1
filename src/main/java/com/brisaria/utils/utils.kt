/*
 * Static helpers for the tracking code: naming a caller's class, filtering map and ad screens by
 * class name, loading a remote image as a Bitmap, and formatting durations. All members sit in the
 * companion object, so calls read like utils.validContext(this).
 */
package com.brisaria.utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

import java.util.Locale

class utils {

    companion object {
        fun MyLog(TAG: String, message: String) {
        }

        /**
         * Accepts only an Activity or an androidx Fragment and returns its runtime class name;
         * anything else, such as a plain Context, logs a warning and yields null.
         */
        fun validContext(caller: Any): String? = when (caller) {
            is Activity -> caller.javaClass.name
            is Fragment -> caller.javaClass.name
            else -> {
                Log.w("AdsTracker", "⚠️ Invalid caller. Use this@Activity or this@Fragment directly.")
                null
            }
        }

        /**
         * Tests whether the argument is a substring of either full class name, so both
         * SupportMapFragment and its fully qualified name match, while a subclass with another
         * name does not.
         */
        fun isContainFragment(fragmentName: String): Boolean =
            "com.google.android.gms.maps.SupportMapFragment".contains(fragmentName) ||
                    "com.google.android.gms.maps.SupportStreetViewPanoramaFragment".contains(fragmentName)


        fun isContainAdsActivity(activityName: String) : Boolean =
             Constant.admob_activity.contains(activityName)
                    || Constant.fb_activity.contains(activityName)
                    || Constant.lovin_activity.contains(activityName)



        /**
         * Loads at original size; the callback gets the decoded bitmap on success, the error
         * drawable converted to a bitmap on failure, or null when no error drawable was set.
         */
        fun loadImageIntoBitmap(context: Context, imageUrl: String, callback: (Bitmap?) -> Unit) {
            Glide.with(context)
                .asBitmap()
                .load(imageUrl)
                .apply(RequestOptions().override(Target.SIZE_ORIGINAL))  // Keeps original size
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        callback(resource)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        val bitmap = errorDrawable?.toBitmap()
                        callback(bitmap)
                    }
                })
        }



        /**
         * Whole minutes and leftover seconds joined by a dot: 125 gives 02.05; minutes are not
         * capped, so 6000 gives 100.00.
         */
        fun convertSecondsToMM_SS(seconds: Long): String {
            val minutes = seconds / 60
            val remainingSeconds = seconds % 60
            return String.format(Locale.ENGLISH,"%02d.%02d", minutes, remainingSeconds)
        }

        /**
         * Half-up rounding: 59500 ms becomes 60 s and prints 01:00, while 59499 ms prints 00:59.
         */
        fun formatMsToMMSS(ms: Long): String {
            val totalSec = (ms + 500) / 1000     // round to nearest second
            val mm = totalSec / 60
            val ss = totalSec % 60
            return String.format(Locale.ENGLISH, "%02d:%02d", mm, ss)
        }


        /**
         * True when the installed app carries the debuggable flag, as in a debug build.
         */
        fun isDebuggable(context: Context): Boolean {
            return (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 // Check debuggable flag
        }
    }
}
