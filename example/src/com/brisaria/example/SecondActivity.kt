package com.brisaria.example

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * A plain screen with a button that opens a dialog; the app goes back from it to MainActivity.
 * The SDK watches for dialogs on screens without fragments or tabs, so the button is here.
 */
class SecondActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_second)
        findViewById<View>(R.id.open_dialog).setOnClickListener {
            AlertDialog.Builder(this).setTitle("Hello").setMessage("A dialog").setPositiveButton("OK", null).show()
        }
    }
}
