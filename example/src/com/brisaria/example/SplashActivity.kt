/*
 * Launcher screen that shows the page layout and, one second later on the main looper, starts
 * MainActivity.
 */
package com.brisaria.example

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

/** The launcher: shows for a second, then opens MainActivity. */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_page)
        // finish() after startActivity takes the splash off the back stack.
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 1000)
    }
}
