/*
 * Compares the app's requested and granted permissions with snapshots kept in the
 * "permissions_pref" shared preferences, and reports only names that are new since the previous
 * call. Results are JSON strings that are also logged. The declared snapshot is overwritten on
 * every call. The granted snapshot is overwritten only when something new appears, so a revoked
 * permission stays in the stored set until a later grant rewrites it.
 */
package com.brisaria.event

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

fun getDeclaredPermissionChanges(context: Activity): String {
    val sharedPref = context.getSharedPreferences("permissions_pref", Context.MODE_PRIVATE)
    val oldDeclared = sharedPref.getStringSet("declared_permissions", emptySet()) ?: emptySet()
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
    val currentDeclared = packageInfo.requestedPermissions?.toSet() ?: emptySet()
    // The set difference keeps only names absent from the last snapshot; on the first run the
    // stored set is empty, so every requested permission counts as new.
    val newDeclared = currentDeclared - oldDeclared
    // The snapshot is replaced even when nothing new was found; apply() writes it asynchronously.
    sharedPref.edit().putStringSet("declared_permissions", currentDeclared).apply()
    val declaredJson = JSONArray()
    newDeclared.forEach { declaredJson.put(it) }
    val result = JSONObject().apply {
        put("newDeclaredPermissions", declaredJson)
    }
    Log.d("PermissionDeclared", result.toString())
    return result.toString()
}

fun getGrantedPermissions(context: Context): List<String> {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
    // requestedPermissions is null when the manifest requests nothing.
    val permissions = packageInfo.requestedPermissions ?: return emptyList()
    val granted = mutableListOf<String>()
    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            granted.add(permission)
        }
    }
    return granted
}

fun getNewGrantedPermissions(context: Context): String {
    val sharedPref = context.getSharedPreferences("permissions_pref", Context.MODE_PRIVATE)
    val oldGranted = sharedPref.getStringSet("granted_permissions", emptySet()) ?: emptySet()
    val currentGranted = getGrantedPermissions(context).toSet()
    val newGranted = currentGranted - oldGranted
    // Example: with {CAMERA} stored and {CAMERA, LOCATION} granted now, this returns ["LOCATION"];
    // if CAMERA was revoked and nothing was granted, nothing is saved and the empty array is
    // returned.
    if (newGranted.isNotEmpty()) {
        sharedPref.edit().putStringSet("granted_permissions", currentGranted).apply()
        val grantedJson = JSONArray()
        newGranted.forEach { grantedJson.put(it) }
        val result = JSONObject().apply {
            put("newGrantedPermissions", grantedJson)
        }
        Log.d("PermissionGranted", result.toString())
        return result.toString()
    } else {
        return JSONObject().put("newGrantedPermissions", JSONArray()).toString()
    }
}
