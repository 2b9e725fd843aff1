/*
 * A fragment with no view asks the user for a set of runtime permissions and forwards each answer
 * to PermissionTracker. launch attaches it and passes the names through its arguments. onCreate
 * registers the result launcher, which has to happen before the fragment starts. onResume fires
 * the request once, and the callback tracks every answer and then removes the fragment.
 */
package com.brisaria.event

import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brisaria.alldatget.PermissionTracker

class PermissionRequestFragment : Fragment() {

    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private var requestedPermissions: Array<String>? = null

    companion object {
        const val TAG = "PermissionRequestFragment"

        fun launch(activity: FragmentActivity, permissions: Array<String>) {
            Log.d(TAG, "launch: $permissions")
            val fm = activity.supportFragmentManager
            // Only one instance is attached at a time; a launch while one is pending is dropped
            // along with its permissions.
            if (fm.findFragmentByTag(TAG) != null) return

            val fragment = PermissionRequestFragment()
            val bundle = Bundle()
            bundle.putStringArray("permissions", permissions)
            fragment.arguments = bundle

            // commitNow attaches synchronously, so an immediate second launch finds the tag.
            fm.beginTransaction().add(fragment, TAG).commitNow()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
        // Lấy trước permissions, không dùng trực tiếp ở đây
        requestedPermissions = arguments?.getStringArray("permissions")

        permissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            if (result.isEmpty()) {
                Log.d("PermissionSDK", "❌ No result - maybe dialog dismissed or invalid state.")
            }

            for ((perm, isGranted) in result) {
                val status = if (isGranted) "allowed" else "denied"
                Log.d("PermissionSDK", "Permission: $perm = $status")
                PermissionTracker.trackPermissionResultFromApp(perm, status)
            }

            // Allowing state loss lets the removal go through even after the activity has saved
            // its state.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        }
    }

    override fun onResume() {
        super.onResume()
        // Gọi permission sau khi Fragment đã active
        requestedPermissions?.let {
            Log.d("PermissionSDK", "Launching permission request: ${it.toList()}")
            permissionLauncher.launch(it)
            // Clearing the field makes any later resume skip the request.
            requestedPermissions = null // tránh gọi lại nếu resume lần sau
        }
    }
}
