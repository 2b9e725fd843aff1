/*
 * Checks the permission event and the helpers behind it: a permission granted before launch is
 * reported once as auto, each answer to a runtime request becomes its own event, and both the
 * granted and the declared lists report an entry only the first time it is seen.
 */
package com.brisaria

import android.Manifest
import android.content.pm.PackageManager
import com.brisaria.event.PermissionRequestFragment
import com.brisaria.event.getDeclaredPermissionChanges
import com.brisaria.event.getNewGrantedPermissions
import com.brisaria.example.SecondActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PermissionTest : AppTest() {

    @Test
    fun newlyGrantedPermissionsAndTheUsersAnswersAreSent() {
        // Granted before launch, so the first look at launch finds it new.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val second = launch(SecondActivity::class.java).get()
        val granted = event("permission")
        assertEquals("auto", granted.getString("eventType"))
        val names = granted.getJSONObject("properties").getJSONArray("permissionName")
        // The automatic event lists its permissions as an array.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in List(names.length(), names::getString))

        PermissionRequestFragment.launch(second, arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        val asked = shadowOf(second).lastRequestedPermission
        // The results are fed to the activity in the order asked, so CAMERA is granted and
        // RECORD_AUDIO denied.
        second.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        event("permission") { it.getString("permissionName") == Manifest.permission.CAMERA && it.getString("action") == "allowed" }
        event("permission") { it.getString("permissionName") == Manifest.permission.RECORD_AUDIO && it.getString("action") == "denied" }
    }

    @Test
    fun permissionsCountAsNewOnce() {
        // Each call compares against the previous one, so a grant shows in just one result.
        fun newlyGranted() = JSONObject(getNewGrantedPermissions(app)).getJSONArray("newGrantedPermissions").toString()
        assertEquals("[]", newlyGranted())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("[\"${Manifest.permission.POST_NOTIFICATIONS}\"]", newlyGranted())
        assertEquals("[]", newlyGranted())

        val activity = Robolectric.buildActivity(SecondActivity::class.java).get()
        // The first call lists the manifest's permissions as new; a second finds none.
        fun newlyDeclared() = JSONObject(getDeclaredPermissionChanges(activity)).getJSONArray("newDeclaredPermissions")
        assertTrue(newlyDeclared().toString().contains(Manifest.permission.INTERNET))
        assertEquals(0, newlyDeclared().length())
    }
}
