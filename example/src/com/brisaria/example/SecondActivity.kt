package com.brisaria.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Holds one fragment; the app goes back from it to MainActivity. */
class SecondActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_second)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, PageFragment()).commit()
        }
    }
}
