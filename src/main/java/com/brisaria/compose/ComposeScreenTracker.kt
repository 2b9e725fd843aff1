/*
 * Logs screen names taken from navigation. initialize stores the application once and ignores
 * later calls. hookNavController and AutoTrackNavScreens are independent ways to feed track with
 * the current destination, one through a listener and one through Compose state.
 */
package com.brisaria.compose

import android.app.Application
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.navigation.NavController
import androidx.navigation.compose.currentBackStackEntryAsState

object ComposeScreenTracker {
    private var application: Application? = null
    private var navController: NavController? = null
    private var initialized = false

    fun initialize(app: Application) {
        if (!initialized) {
            application = app
            Log.d("ComposeScreenTracker", "Initialized")
            initialized = true
        }
    }

    fun hookNavController(controller: NavController) {
        navController = controller
        // Each call adds another listener, so hooking the same controller twice logs every change
        // twice; the route is preferred, then the label, then "Unknown".
        controller.addOnDestinationChangedListener { _, destination, _ ->
            val route = destination.route ?: destination.label ?: "Unknown"
            track(route.toString())
        }
    }

    fun track(screenName: String) {
        Log.d("ComposeScreenTracker", "Screen Tracked: $screenName")
    }

    // Optional composable to collect screen
    @Composable
    fun AutoTrackNavScreens(navController: NavController) {
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        val currentRoute = navBackStackEntry?.destination?.route
        // Keyed on currentRoute, so the effect reruns only when the route changes; a null route
        // logs nothing.
        LaunchedEffect(currentRoute) {
            currentRoute?.let { track(it) }
        }
    }
}
