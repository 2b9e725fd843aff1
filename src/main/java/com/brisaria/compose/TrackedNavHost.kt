package com.brisaria.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController

@Composable
fun TrackedNavHost(
    navController: NavHostController = rememberNavController(),
    startDestination: String,
    builder: NavGraphBuilder.() -> Unit
){
    // Hooks the controller before the graph is built so destination changes reach the tracker;
    // remembered, so a recomposition adds no second listener to the same controller.
    remember(navController) { ComposeScreenTracker.hookNavController(navController) }
    NavHost(navController,startDestination,builder=builder)
}
