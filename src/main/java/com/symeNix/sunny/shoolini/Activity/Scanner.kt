/*
 * Runs a barcode scan in an embedded DecoratedBarcodeView driven by a CaptureManager. The screen
 * also shows a toolbar and a label naming the user stored as MAIN_USERNAME in the "default"
 * preferences. onCreate must build the manager before any lifecycle callback runs, because each
 * callback forwards to it through a lateinit field. Keys go to the barcode view first, and the
 * torch callbacks do nothing.
 */
package com.symeNix.sunny.shoolini.Activity

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.symeNix.sunny.shoolini.R

class Scanner : AppCompatActivity(),DecoratedBarcodeView.TorchListener {

    private lateinit var manager : CaptureManager
    private lateinit var decoratedView: DecoratedBarcodeView
    private lateinit var beepManager: BeepManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        setSupportActionBar(findViewById<Toolbar>(R.id.scanner_toolbar))
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        val loggedInPreference = getSharedPreferences("default", Context.MODE_PRIVATE)
        val loggedInLabel = findViewById<TextView>(R.id.logged_as)
        // A missing username leaves the label ending in "as ".
        loggedInLabel.text = "You are logged in as "+loggedInPreference.getString("MAIN_USERNAME","")



        decoratedView = findViewById(R.id.custom_scanner)
        decoratedView.setTorchListener(this)
        beepManager =  BeepManager(this)
        beepManager.setBeepEnabled(false)
        manager = CaptureManager(this,decoratedView)
        // Reads scan settings from the launching intent and restores any state the manager saved
        // in onSaveInstanceState; decode then starts the scan.
        manager.initializeFromIntent(intent,savedInstanceState)
        manager.decode()



    }

    override fun onResume() {
        super.onResume()
        manager.onResume()

    }

    override fun onPause() {
        super.onPause()
        manager.onPause()
    }


    override fun onDestroy() {
        super.onDestroy()
        manager.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The manager writes its own state into outState, so initializeFromIntent can restore it
        // when the activity is recreated.
        manager.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // If the barcode view consumes the key, the default activity handling is skipped.
        return decoratedView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }

    override fun onTorchOff() {

    }

    override fun onTorchOn() {

    }


}
