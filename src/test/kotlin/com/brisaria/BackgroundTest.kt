package com.brisaria

import android.os.Looper
import androidx.startup.InitializationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class BackgroundTest : AppTest() {

    @Test
    fun leavingAndReturningSendsTheLastScreenTwice() {
        // Android creates the manifest's providers before the app; androidx.startup starts ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val host = launch(FragmentHostActivity::class.java)
        event("fragmentInfo")
        host.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val background = event("appBackground").getJSONObject("properties")
        assertEquals(FragmentHostActivity::class.java.name, background.getString("screenClass"))
        assertEquals("com.brisaria.example.PageFragment", background.getString("fragmentClass"))
        host.restart().start().resume()
        val foreground = event("appForeground").getJSONObject("properties")
        assertEquals("com.brisaria.example.PageFragment", foreground.getString("fragmentClass"))
    }
}
