/*
 * Turns ad and custom events from the host app into JSONObject payloads and passes each one to
 * RequestQueue.addEvent, once initialize has set up Firebase, SPManager, DeviceManager,
 * AllScreenTracker and SocketManager. Every ad and custom event method builds its payload inside a
 * new coroutine on Dispatchers.Default, so the caller returns at once and any utils.validContext
 * lookup runs off the calling thread. Ad events are queued under "adsInfo" or "adsBlockInfo" and
 * tagged with SocketManager's current eventType, while custom events are tagged "custom". The
 * language and permission methods do not queue events: they store a value and a pending flag in
 * SPManager, then call SessionUpdateModel.callToSessionUpdate directly.
 */
package com.brisaria.event

import android.app.Application
import android.util.Log
import androidx.annotation.Keep
import com.google.firebase.FirebaseApp
import com.brisaria.alldatget.AllScreenTracker
import com.brisaria.model.SessionUpdateModel
import com.brisaria.myenum.AdsAction
import com.brisaria.myenum.AdsCompany
import com.brisaria.myenum.AdsType
import com.brisaria.socket.RequestQueue
import com.brisaria.socket.SocketManager
import com.brisaria.utils.DeviceManager
import com.brisaria.utils.SPManager
import com.brisaria.utils.utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

@Keep
class Analytics1 {
    @Keep
    companion object {

        @JvmStatic
        fun  initialize(
            application: Application,
            key: String,
            orgId: String,
            captureScreenShot: Boolean
        ) {
            Log.d("MainAllActivityCall", "initialize: Analytics")

            // Initialize Firebase
            FirebaseApp.initializeApp(application)

            // Initialize SharedPreferences manager
            SPManager.getInstance().initialize(application)
            // These saveString calls come after SPManager.initialize. The API key and organization
            // id are stored under the literal keys "KEY" and "organization".
            SPManager.getInstance().saveString("KEY", key)
            SPManager.getInstance().saveString("organization", orgId)

            // Initialize Device manager
            DeviceManager.getInstance().initialize(application)

            // Initialize AllScreenTracker
            AllScreenTracker.initialize(application, captureScreenShot)

            // Initialize SocketManager
            SocketManager.getInstance().initialize()
        }

        /**
         * Builds adCompany, adFormat, action, adUnitId, screenClass and uniqId from the enum
         * values and ids. The context is resolved by utils.validContext inside the coroutine, and
         * screenClass is left out when that call returns null.
         */
        fun setAdsRequestEvent( adsCompany: AdsCompany, adsType: AdsType, adsAction: AdsAction, context: Any,adId:String,uniqId: String) {
            // Each call starts its own coroutine on Dispatchers.Default and returns before the
            // event is queued. Two calls made back to back may reach RequestQueue in either order.
            CoroutineScope(Dispatchers.Default).launch {
                Log.d("AdsTracker", "setAdsRequestEvent: "+context)
                var screenClass=utils.validContext(context)
                var jsonObject = JSONObject()
                jsonObject.put("adCompany", adsCompany.value)
                jsonObject.put("adFormat", adsType.value)
                jsonObject.put("action", adsAction.value)
                adId?.let {jsonObject.put("adUnitId",adId) }
                screenClass?.let { jsonObject.put("screenClass",it) }
                uniqId?.let { jsonObject.put("uniqId",uniqId) }
                // eventType is read when the coroutine runs, not when this method was called, so
                // the tag is whatever SocketManager holds at that moment.
                RequestQueue.getInstance().
                    addEvent("adsInfo",jsonObject,
                        SocketManager.getInstance().eventType.toString())
                Log.d("AdsTracker", "setAdsRequestEvent: "+jsonObject)
            }
        }

        /**
         * Has the same keys as setAdsRequestEvent plus subUniqId. subUniqId is nullable and is
         * written only when the caller passes a non-null value.
         */
        fun setAdsImpressionEvent( adsCompany: AdsCompany, adsType: AdsType, adsAction: AdsAction, context: Any,adId:String,uniqId: String,subUniqId: String?) {
            CoroutineScope(Dispatchers.Default).launch {
                var screenClass=utils.validContext(context)
                var jsonObject = JSONObject()
                jsonObject.put("adCompany", adsCompany.value)
                jsonObject.put("adFormat", adsType.value)
                jsonObject.put("action", adsAction.value)
                uniqId?.let { jsonObject.put("uniqId",uniqId) }
                subUniqId?.let { jsonObject.put("subUniqId",it) }
                adId?.let {jsonObject.put("adUnitId",adId) }
                screenClass?.let { jsonObject.put("screenClass",it) }
                RequestQueue.getInstance().
                    addEvent("adsInfo",jsonObject,
                        SocketManager.getInstance().eventType.toString())
            }

        }

        /**
         * Has the same keys as setAdsRequestEvent and also uses the name "adsInfo", so only the
         * AdsAction passed in tells a load event from a request event in the queue.
         */
        fun setAdsLoadEvent( adsCompany: AdsCompany, adsType: AdsType, adsAction: AdsAction, context: Any,adId:String,uniqId: String) {
            CoroutineScope(Dispatchers.Default).launch {
                var screenClass=utils.validContext(context)
                var jsonObject = JSONObject()
                jsonObject.put("adCompany", adsCompany.value)
                jsonObject.put("adFormat", adsType.value)
                jsonObject.put("action", adsAction.value)
                adId?.let{jsonObject.put("adUnitId",adId)}
                screenClass?.let { jsonObject.put("screenClass",it) }
                uniqId?.let { jsonObject.put("uniqId",uniqId) }
                RequestQueue.getInstance().
                    addEvent("adsInfo",jsonObject,
                        SocketManager.getInstance().eventType.toString())
            }

        }

        /**
         * Adds errorCode and errorMessage as given, with subUniqId only when it is non-null. For
         * example, errorCode "3" and errorMessage "No fill" become two string fields in the same
         * adsInfo payload.
         */
        fun setAdsFailedEvent( adsCompany: AdsCompany, adsType: AdsType, adsAction: AdsAction, context: Any,adId:String,uniqId: String, subUniqId: String?, errorCode: String, errorMessage: String) {
            CoroutineScope(Dispatchers.Default).launch {
                var screenClass=utils.validContext(context)
                var jsonObject = JSONObject()
                jsonObject.put("adCompany", adsCompany.value)
                jsonObject.put("adFormat", adsType.value)
                jsonObject.put("action", adsAction.value)
                subUniqId?.let { jsonObject.put("subUniqId",subUniqId) }
                errorCode?.let { jsonObject.put("errorCode",it) }
                errorMessage?.let { jsonObject.put("errorMessage", errorMessage) }
                adId?.let{jsonObject.put("adUnitId", adId)}
                screenClass?.let{ jsonObject.put("screenClass",screenClass)}
                uniqId?.let { jsonObject.put("uniqId",uniqId) }
                RequestQueue.getInstance().
                addEvent("adsInfo",jsonObject, SocketManager.getInstance().eventType.toString())

            }

        }

        /**
         * Has the same keys as setAdsImpressionEvent, so the AdsAction passed in is the only
         * difference in the queued event.
         */
        fun setAdsClickEvevnt( adsCompany: AdsCompany, adsType: AdsType, adsAction: AdsAction, context: Any,adId:String,uniqId: String,subUniqId: String?) {
            CoroutineScope(Dispatchers.Default).launch {
                var screenClass=utils.validContext(context)
                var jsonObject = JSONObject()
                jsonObject.put("adCompany", adsCompany.value)
                jsonObject.put("adFormat", adsType.value)
                jsonObject.put("action", adsAction.value)
                subUniqId?.let{jsonObject.put("subUniqId",subUniqId)}
                adId?.let{jsonObject.put("adUnitId", adId)}
                screenClass?.let{ jsonObject.put("screenClass",screenClass)}
                uniqId?.let { jsonObject.put("uniqId",uniqId) }
                RequestQueue.getInstance().
                addEvent("adsInfo",jsonObject, SocketManager.getInstance().eventType.toString())
            }

        }


        /**
         * Takes no AdsAction: action is always "finish". Every '.' in currencyCode, precisionType
         * and microValue is replaced by '#', so microValue "1250.75" is sent as "1250#75" and
         * currencyCode "USD" is sent unchanged.
         */
        fun setAdsPaidEvent(adsCompany: AdsCompany, adsType: AdsType, context: Any,adId:String,uniqId: String,subUniqId: String?,currencyCode: String,precisionType: String,microValue: String){
            CoroutineScope(Dispatchers.Default).launch {
                var screenClass=utils.validContext(context)
                var jsonObject = JSONObject()
                jsonObject.put("adCompany", adsCompany.value)
                jsonObject.put("adFormat", adsType.value)
                jsonObject.put("action", "finish")
                subUniqId?.let{jsonObject.put("subUniqId",subUniqId)}
                adId?.let{jsonObject.put("adUnitId", adId)}
                currencyCode?.let{jsonObject.put("currencyCode",currencyCode.replace(".","#"))}
                precisionType?.let{jsonObject.put("precisionType",precisionType.replace(".","#"))}
                microValue?.let{jsonObject.put("microValue",microValue.replace(".","#"))}
                screenClass?.let{jsonObject.put("screenClass",screenClass)}
                uniqId?.let{jsonObject.put("uniqId",uniqId)}
                RequestQueue.getInstance().
                addEvent("adsInfo",jsonObject, SocketManager.getInstance().eventType.toString())
            }

        }

        /**
         * Sends only adCompany and adFormat under the separate event name "adsBlockInfo", with no
         * screen, ids or action.
         */
        fun setAdsBlockEvent(adsCompany: AdsCompany,adsType: AdsType){
            CoroutineScope(Dispatchers.Default).launch {
                var jsonObject = JSONObject()
                jsonObject.put("adCompany", adsCompany.value)
                jsonObject.put("adFormat", adsType.value)
                RequestQueue.getInstance().
                addEvent("adsBlockInfo",jsonObject, SocketManager.getInstance().eventType.toString())
            }

        }


        /**
         * Smallest ad payload: no context lookup and no ids, only the three enum values under
         * "adsInfo".
         */
        fun setAdsEvent(adsCompany: AdsCompany, adsType: AdsType, adsAction: AdsAction) {
            CoroutineScope(Dispatchers.Default).launch {
                var jsonObject = JSONObject()
                jsonObject.put("adCompany", adsCompany.value)
                jsonObject.put("adFormat", adsType.value)
                jsonObject.put("action", adsAction.value)
                RequestQueue.getInstance().
                addEvent("adsInfo",jsonObject, SocketManager.getInstance().eventType.toString())
            }

        }


        /**
         * Queues the name with an empty property object and the fixed type "custom" instead of
         * SocketManager's eventType.
         */
        fun setCustomEvent(eventName: String) {
            CoroutineScope(Dispatchers.Default).launch {
                var eventProperties = JSONObject()
                RequestQueue.getInstance().addEvent(eventName,eventProperties,"custom")
            }

        }


        fun setCustomEvent(eventName: String, eventProperties: JSONObject) {
            // This log call runs on the caller's thread, while the filtering below runs later in
            // the coroutine.
            Log.d("eventProperties", "setCustomEvent: "+eventProperties)
            CoroutineScope(Dispatchers.Default).launch {
                // Parsing from toString gives a separate object, so removing keys never changes
                // the caller's eventProperties. The copy is made when the coroutine runs, so
                // changes the caller makes right after this call can still appear in it.
                val jsonObject = JSONObject(eventProperties.toString())
                // Keys are collected first and removed afterwards, because removing from the
                // JSONObject while its keys() iterator is in use would risk a
                // ConcurrentModificationException.
                val keysToRemove = mutableListOf<String>()
                jsonObject.keys().forEach { key ->
                    val value = jsonObject.opt(key)
                    // Drop string properties that are blank or "0"
                    if (value is String && (value.toString().isBlank() || value=="0")) {
                        // Only top-level String values are tested. For {"a":"", "b":" ", "c":"0",
                        // "d":0, "e":"00"}, keys a, b and c are removed, while d (a number) and e
                        // stay; nested objects are not searched.
                        keysToRemove.add(key)
                    }
                }
                keysToRemove.forEach { key ->
                    jsonObject.remove(key)
                }
                Log.d("eventPropertiesList", "setCustomEvent: "+jsonObject)
                RequestQueue.getInstance().addEvent(eventName,jsonObject,"custom")
            }
        }

        /**
         * Stores the language under "last_tracked_language" and sets "language_pending" before
         * calling SessionUpdateModel.callToSessionUpdate. Unlike the event methods, this all runs
         * synchronously on the caller's thread.
         */
        fun setLanguageUpdate(languageCode: String){
            SPManager.getInstance().saveString("last_tracked_language", languageCode)
            SPManager.getInstance().saveBoolean("language_pending", true) // Mark pending update
            SessionUpdateModel.callToSessionUpdate()

        }

        /**
         * Works like setLanguageUpdate for permissions: the string is saved as given under
         * "new_granted_permissions", "permission_pending" is set, and then the session update is
         * called on the caller's thread.
         */
        fun setPermissionUpdate(newPermission: String){
            SPManager.getInstance().saveString("new_granted_permissions", newPermission)
            SPManager.getInstance().saveBoolean("permission_pending", true) // Mark pending update
            Log.d("alldata", "setPermissionUpdate:newPermission: "+newPermission)
            SessionUpdateModel.callToSessionUpdate()
        }

    }
}
