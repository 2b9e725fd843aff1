/*
 * Detects dialogs, popups and bottom sheets shown over an activity and reports each one's open and
 * close as analytics events. startMonitoring wires three triggers, each of which re-scans every
 * window root through reflection: a touch wrapper on clickable views, a wrapped window callback
 * for touches and back presses, and a 300 ms polling loop. detectDialogOpen and checkDialogClose
 * share openDialogHashes, dialogVisible and dialogName, so one root reports "open" only once until
 * no dialog roots remain, and then "close" is sent once. sendDialogEventInternal builds the queued
 * event payload and can schedule a screenshot.
 */
package com.brisaria.alldatget

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.brisaria.AppLifeObserve
import com.brisaria.R
import com.brisaria.event.SetAnalytics
import com.brisaria.socket.RequestQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
class DialogTrack {

    /**
     * Hash codes of the root views already reported as open. Entries are only removed together,
     * when a close is reported.
     */
    private val openDialogHashes = mutableSetOf<Int>()
    /**
     * Becomes true on the first reported open and stays true until a scan finds no dialog roots,
     * which is what allows exactly one close event.
     */
    var dialogVisible = false
    private var lastDialogName = ""
    /**
     * Type label of the dialog most recently reported as open. The close event reuses it.
     */
    var dialogName: String? = null
    private var pollingJob: Job? = null
    var bgDialogName: String? = null
    /**
     * Set to true on each reported open and to false on close.
     */
    var dialogClickEvent: Boolean? = false
    companion object {
        /**
         * Volatile makes a fully built instance visible to other threads before they skip the
         * lock.
         */
        @Volatile
        private var instance: DialogTrack? = null
        @JvmStatic
        fun getInstance(): DialogTrack {
            // Double-checked locking: the lock is taken only while instance is still null, and the
            // second null check stops two racing threads from each creating one.
            return instance ?: synchronized(this) {
                instance ?: DialogTrack().also { instance = it }
            }
        }
    }

    /**
     * Walks the view tree depth first. Each clickable Button, TextView or ImageView gets a touch
     * wrapper that scans for new dialogs 300 ms after a press starts, so a dialog opened by that
     * click has had time to add its window.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun hookAllButtons(view: View, activity: Activity) {
        if (view is Button || view is TextView || view is android.widget.ImageView) {
            // Returning here skips nothing, because these widget types are not ViewGroups and have
            // no children to walk.
            if (!view.isClickable) return

            // The global layout callback calls this again on every layout pass. Without the tag,
            // the wrapper would wrap itself and each press would run detection several times.
            if (view.getTag(R.id.dialog_tracker_tag) == true) return

            // Read before setOnTouchListener replaces it, so the app's listener can still be
            // chained.
            val appTouchListener = existingTouchListener(view)
            view.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    Log.d("DialogButtonTracker", "🔘 View touched: ${view.javaClass.simpleName}")

                    CoroutineScope(Dispatchers.Main).launch {
                        delay(300)
                        detectDialogOpen(activity)
                    }
                }
                // The app's own listener, if any, still runs and decides; without one the touch is
                // not consumed and the view's normal click handling still runs.
                appTouchListener?.onTouch(v, event) ?: false
            }

            // Marked only after wrapping, so views skipped above stay unmarked and are checked
            // again on the next pass.
            view.setTag(R.id.dialog_tracker_tag, true)
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                hookAllButtons(view.getChildAt(i), activity)
            }
        }
    }

    /** The touch listener the app set on this view; View offers no getter for it. */
    private fun existingTouchListener(view: View): View.OnTouchListener? = try {
        // mListenerInfo is null when no listener of any kind was ever set, and the safe calls then
        // yield null.
        val info = View::class.java.getDeclaredField("mListenerInfo").apply { isAccessible = true }.get(view)
        info?.javaClass?.getDeclaredField("mOnTouchListener")?.apply { isAccessible = true }?.get(info) as? View.OnTouchListener
    } catch (e: Exception) {
        // If the fields are missing or inaccessible, the wrapper runs without the app's listener.
        null
    }

    /**
     * Replaces the window callback with a delegate, so every other callback method still goes to
     * the original. Each touch, and each back key release, schedules a dialog re-check 300 ms
     * later.
     */
    private fun hookDialogEvents(activity: Activity) {
        val originalCallback = activity.window.callback

        activity.window.callback = object : Window.Callback by originalCallback {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                Log.d("DialogButtonTracker","dispatchTouchEvent: dispatchTouchEvent")
                CoroutineScope(Dispatchers.Main).launch {
                    delay(300)
                    checkDialogClose(activity)
                }
                // The original's result is returned, so event dispatch behaves as it did before
                // the wrapper.
                return originalCallback.dispatchTouchEvent(event)
            }
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // Only the release is matched, so one back press schedules one check, not two.
                if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    Log.d("DialogButtonTracker", "dispatchKeyEvent: dispatchKeyEvent")
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(300)
                        checkDialogClose(activity)
                    }

                }
                return originalCallback.dispatchKeyEvent(event)
            }
        }
    }

    /**
     * Reports every dialog root whose hash is new. A touch that opens two windows therefore sends
     * two "open" events.
     */
    private fun detectDialogOpen(activity: Activity) {
        val dialogs = getDialogInfoList(activity)
        for (info in dialogs) {
            val hash = info.hash
            // Every root seen since the last close is kept, so each dialog reports one "open".
            if (openDialogHashes.add(hash)) {
                dialogVisible = true
                lastDialogName = info.ctxName
                dialogName = info.typeName
                AllScreenTracker.skipDialogEntry = true
                AllScreenTracker.skipNextActivityEntry = true
                dialogClickEvent = true
                Log.d("DialogButtonTracker", "✅ Dialog Opened: ${info.ctxName}")
                SetAnalytics.getInstance().autoSetDialogEvent(info.typeName, "open", activity)
            }
        }
    }

     /**
      * Despite its name, this also reports opens, but it looks only at the first root in the scan.
      * For example, if root hash 42 appears, the first call adds 42 and sends "open", and later
      * calls with 42 do nothing. An empty scan while dialogVisible is true sends "close" and
      * resets the set.
      */
     private fun checkDialogClose(activity: Activity) {
        val dialogs = getDialogInfoList(activity)
         val found = dialogs.firstOrNull()
         if (found != null) {
             val hash = found.hash
             if (openDialogHashes.add(hash)) {
                 dialogVisible = true
                 dialogName = found.typeName
                 AllScreenTracker.skipDialogEntry = true
                 AllScreenTracker.skipNextActivityEntry = true
                 dialogClickEvent = true
                 // dialogName was assigned from found.typeName just above, so it is not null here.
                 SetAnalytics.getInstance().autoSetDialogEvent(dialogName!!, "open", activity)
                 Log.d("DialogButtonTracker", "detectDialogChange: Open $dialogName")
             }
         } else if (dialogVisible) {
             dialogVisible = false
             openDialogHashes.clear()
             AllScreenTracker.skipDialogEntry = false
             AllScreenTracker.skipNextActivityEntry = false
             dialogClickEvent = false
             // Falls back to "UnknownDialog" when no open was recorded first.
             SetAnalytics.getInstance().autoSetDialogEvent(
                 dialogName ?: "UnknownDialog", "close",
                 activity
             )
             lastDialogName = ""
             AllScreenTracker.onBack = true
             Log.d("DialogButtonTracker", "detectDialogChange: Close $dialogName")
         }
    }

    /**
     * Classifies each window root with name and view-id heuristics and returns one entry per
     * match. If an exception occurs midway, the entries added before it are still returned.
     */
    private fun getDialogInfoList(activity: Activity): List<DialogInfo> {
        val result = mutableListOf<DialogInfo>()
        try {
            // Reads every window root view through the hidden WindowManagerGlobal
            val wmGlobalClass = Class.forName("android.view.WindowManagerGlobal")
            val wmGlobal = wmGlobalClass.getMethod("getInstance").invoke(null)
            val rootsField = wmGlobalClass.getDeclaredField("mRoots")
            rootsField.isAccessible = true
            // If the field is not a List, the scan finds nothing.
            val roots = rootsField.get(wmGlobal) as? List<*>
            roots?.forEach { root ->
                val mView = root?.javaClass?.getDeclaredField("mView")
                mView?.isAccessible = true
                // A root that holds no View is skipped, but a missing mView field throws and ends
                // the whole scan.
                val view = mView?.get(root) as? View ?: return@forEach
                // An activity's own main window is never one of its dialogs.
                if ((view.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) return@forEach
                // Class name of the root's context. Dialog windows often have a wrapper context
                // rather than the activity itself.
                val ctxName = view.context.javaClass.name
                // These are the ids of the message and positive button in standard alert layouts.
                // Either one is enough to set isAlertDialog.
                val hasMessage = view.findViewById<View?>(android.R.id.message) != null
                val hasButton = view.findViewById<View?>(android.R.id.button1) != null
                val isBottomSheet = view.findViewById<View?>(com.google.android.material.R.id.design_bottom_sheet) != null
                val isPopupDialog = ctxName.contains("PopupWindow", true) ||
                        view.javaClass.name.contains("Popup", true)

                val possiblePopup = ctxName.contains("Popup", true)
                val isPopupWindow = (
                        !ctxName.startsWith(activity.javaClass.name) &&
                                view.width in 100..600 && view.height in 100..600 &&
                                view.javaClass.name.contains("PopupWindow", true)
                        )

                val isDialogClass = ctxName.contains("Dialog", true) ||
                        view.javaClass.name.contains("Dialog", true)
                val isAlertDialog = ctxName.contains("AlertDialog", true) || hasMessage || hasButton
                // Searches the content area's descendants for any class whose name contains
                // "DatePicker".
                val isDatePickerDialog = view.findViewById<ViewGroup?>(android.R.id.content)
                    ?.findViewById<ViewGroup?>(android.R.id.content)?.let {
                        hasDatePickerView(it)
                    } ?: false
                val isTimePickerDialog = view.findViewById<ViewGroup?>(android.R.id.content)
                    ?.findViewById<ViewGroup?>(android.R.id.content)?.let {
                        hasTimePickerView(it)
                    } ?: false
                // Catches roots created directly with the activity as context that have a
                // laid-out, nonzero size.
                val isGenericDialog = ctxName == activity.javaClass.name &&
                        view.javaClass.name.contains("ViewRootImpl") &&
                        view.width > 0 && view.height > 0
                // A single heuristic is enough. Because they are OR-ed, a root with a Compose view
                // anywhere in it counts as a dialog.
                val isDialog = isDialogClass ||
                        possiblePopup ||
                        ctxName.contains("BottomSheet", true) || // call for bottomDialog
                        isPopupDialog ||
                        isDatePickerDialog ||
                        isTimePickerDialog ||
                        isAlertDialog ||
                        isBottomSheet ||
                        isMaterialDateTimePickerDialog(view) ||
                        isSingleDateTimePickerDialog(view) ||
                        isComposeDialog(view) ||
                        isGenericDialog // For Native Dialog

                if (isDialog) {
                    // The first matching branch wins. A bottom sheet that also has a message view
                    // is labeled "BottomSheetDialog". A root matched only by "Dialog" or
                    // "BottomSheet" in a class name falls through to "CustomDialog".
                    val dialogTypeName = when {
                        isBottomSheet -> "BottomSheetDialog"
                        isPopupDialog -> "PopupDialog"
                        possiblePopup -> "Popup"
                        isMaterialDateTimePickerDialog(view) -> "MaterialDateTimePicker"
                        isSingleDateTimePickerDialog(view) -> "SingleDateTimePicker"
                        isComposeDialog(view) -> "ComposeDialog"
                        isDatePickerDialog -> "DatePickerDialog"
                        isTimePickerDialog -> "TimePickerDialog"
                        isAlertDialog -> "AlertDialog"
                        isGenericDialog -> "GenericCustomDialog"
                        else -> "CustomDialog"
                    }
                    // The hash of the root view's identity is the key that open and close tracking
                    // use to deduplicate.
                    result.add(DialogInfo(view.hashCode(), dialogTypeName, ctxName))
                }
            }
        } catch (e: Exception) {
            Log.e("DialogTracker", "Error in getDialogInfoList", e)
        }
        return result
    }

    // Helper functions
    private fun hasDatePickerView(viewGroup: ViewGroup): Boolean {
        // Depth first, case-insensitive, on class names, so subclasses whose names contain
        // "DatePicker" also match.
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child.javaClass.name.contains("DatePicker", ignoreCase = true)) return true
            if (child is ViewGroup && hasDatePickerView(child)) return true
        }
        return false
    }

    /**
     * Same search as hasDatePickerView, matching "TimePicker".
     */
    private fun hasTimePickerView(viewGroup: ViewGroup): Boolean {
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child.javaClass.name.contains("TimePicker", ignoreCase = true)) return true
            if (child is ViewGroup && hasTimePickerView(child)) return true
        }
        return false
    }
    /**
     * Each layout pass re-hooks the decor tree, so buttons added later are wrapped as well.
     * Calling this twice adds a second layout listener and wraps the window callback again.
     */
    @SuppressLint("UseRequireInsteadOfGet")
    fun startMonitoring(activity: Activity) {
        val rootView = activity.window.decorView.rootView
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            hookAllButtons(rootView, activity)
        }
        hookDialogEvents(activity)
        startDialogPolling(activity)
    }

    fun startDialogPolling(activity: Activity) {
        // Cancelling first keeps one polling loop. A later call switches polling to the new
        // activity.
        pollingJob?.cancel()
        pollingJob = CoroutineScope(Dispatchers.Main).launch {
            // Runs on the main thread until cancelled, so each check sees views on their own
            // thread.
            while (true) {
                checkDialogClose(activity)
                delay(300) // every 300ms check dialog
            }
        }
    }

    /**
     * Only polling stops. Touch wrappers, layout listeners and the window callback remain
     * installed.
     */
    fun stopMonitoring() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * True if the view itself or any descendant has a class name containing the given package
     * text.
     */
    fun isMaterialDateTimePickerDialog(view: View): Boolean {
        if (view.javaClass.name.contains("wdullaer.materialdatetimepicker", ignoreCase = true)) return true
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (isMaterialDateTimePickerDialog(view.getChildAt(i))) return true
            }
        }
        return false
    }

    fun isSingleDateTimePickerDialog(view: View): Boolean {
        if (view.javaClass.name.contains("singledateandtimepicker", ignoreCase = true)) return true
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (isSingleDateTimePickerDialog(view.getChildAt(i))) return true
            }
        }
        return false
    }

    /**
     * Matches any Compose-hosted view in the subtree.
     */
    fun isComposeDialog(view: View): Boolean {
        if (view.javaClass.name.contains("androidx.compose", ignoreCase = true)) return true
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (isComposeDialog(view.getChildAt(i))) return true
            }
        }
        return false
    }

    /**
     * Queues one event with action, dialog name and activity class. It then records this dialog as
     * the latest tracked state and, if enabled, captures a screenshot 300 ms later.
     */
    fun sendDialogEventInternal(action: String, dialogName:String, screenClass: Activity, mode: String) {
        val screenInfoName = when {
            AllScreenTracker.isAppInForeground -> {
                // One-shot: the first event after the app comes to the foreground is filed as
                // "appForeground" and clears the flag, so later events go under "dialog".
                AllScreenTracker.isAppInForeground = false
                Log.d("screenInfoName", "setActivityEvent:foregroundEvent: appForeground")
                "appForeground"
            }
            else -> {
                Log.d("screenInfoName", "setActivityEvent:ScreenInfo: dialog")
                "dialog"
            }
        }
        val eventData = JSONObject().apply {
            put("action", action)
            put("dialogName", dialogName)
            put("screenClass", screenClass.javaClass.name)
        }

        // screenInfoName is used as the event category, and mode is passed through unchanged.
        RequestQueue.getInstance().addEvent(screenInfoName, eventData, mode)
        AllScreenTracker.lastTracker = "DialogTracker"
        AllScreenTracker.backGroundActivity = screenClass
        bgDialogName = dialogName
        AllScreenTracker.backGroundDialogEvent = action

        if (AllScreenTracker.captureScreenShot) {
            CoroutineScope(Dispatchers.Main).launch {
                // The delay gives the dialog time to draw before the capture.
                delay(300)
                AppLifeObserve.getInstance().CaptureImage(
                    screenClass, screenClass.javaClass.simpleName, screenInfoName,
                    eventData
                )
            }
        }
    }
}
