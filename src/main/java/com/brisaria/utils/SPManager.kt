/*
 * Wraps one private SharedPreferences file behind a lazily created process-wide instance. Callers
 * take getInstance(), call initialize once with the Application, then read and write string and
 * boolean values; every write uses apply(), so it is queued to disk asynchronously.
 */
package com.brisaria.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class SPManager {
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor

    /**
     * Must run before any other method, otherwise the lateinit field throws
     * UninitializedPropertyAccessException.
     */
    fun initialize(application: Application) {
        Log.d("MainAllActivityCall", "initialize: SPManager")
        this.sharedPreferences = application.getSharedPreferences("Analytics", Context.MODE_PRIVATE)
        this.editor = sharedPreferences.edit()
    }

    fun saveString(key: String, value: String)
    {
        sharedPreferences.edit().putString(key, value).apply()
        Log.d("saveString", "saveString: ${sharedPreferences.edit().putString(key, value).apply()}")
    }

    /**
     * Missing keys read as an empty string, so a stored empty value and an absent key look the
     * same.
     */
    fun getString(key: String): String = sharedPreferences.getString(key, "") ?: ""

    fun remove(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }

    fun clearAll() {
        sharedPreferences.edit().clear().apply()
    }

    fun saveBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Absent keys read as false.
     */
    fun getBoolean(key: String): Boolean {
        return sharedPreferences.getBoolean(key, false)
    }

    companion object {
        @Volatile
        private var instance: SPManager? = null


        /**
         * Double-checked locking: the volatile field lets the fast path skip the lock, and the
         * second null check inside synchronized stops two threads from each creating an instance.
         */
        fun getInstance(): SPManager {
            return instance ?: synchronized(this) {
                instance ?: SPManager().also { instance = it }
            }
        }
    }
}
