package com.brisaria.example

import android.app.Application
import com.brisaria.event.Analytics1

/** The host app's part: start the SDK; it tracks the rest by itself. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Analytics1.initialize(this, "example-key", "example-organization", true)
    }
}
