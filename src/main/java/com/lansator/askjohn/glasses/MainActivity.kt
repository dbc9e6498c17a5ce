/*
 * Everything is built once in onCreate. The glasses device, audio router, voice input, speech and
 * portal client are handed to a CaptureOrchestrator, and its status, step and frame callbacks
 * write straight into the views. The buttons forward to the orchestrator or to device
 * registration. Every coroutine started here runs in one MainScope, so onDestroy ends them all
 * with a single cancel.
 */
package com.lansator.askjohn.glasses

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The app's start: wires the glasses, audio, speech and portal into the capture flow. */
class MainActivity : ComponentActivity() {
    /**
     * MainScope runs on the main dispatcher, so collected values can be written into views
     * directly.
     */
    private val scope = MainScope()
    /**
     * lateinit because it needs the activity as context; onDestroy reads it, which holds since
     * onCreate runs first.
     */
    private lateinit var audioRouter: AudioRouter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val device = MwdatGlassesDevice(this)
        audioRouter = AudioRouter(this)
        val registration = findViewById<TextView>(R.id.registration)!!
        val status = findViewById<TextView>(R.id.status)!!
        val step = findViewById<TextView>(R.id.step)!!
        val frame = findViewById<ImageView>(R.id.frame)!!
        // The callbacks set view contents directly, so they must be invoked on the main thread.
        val orchestrator = CaptureOrchestrator(
            device, PortalApi(getString(R.string.portal_url)), audioRouter, VoiceInput(this),
            TtsSpeaker(this), scope, cacheDir,
            onStatus = { status.text = it },
            onStep = { step.text = it },
            onFrame = { frame.setImageBitmap(it.bitmap) },
        )
        orchestrator.attachActivity(this)
        // initialize completes before the registration flag is collected; collect keeps this
        // coroutine alive until scope.cancel.
        scope.launch {
            device.initialize()
            device.isRegistered.collect {
                registration.setText(if (it) R.string.registered else R.string.not_registered)
            }
        }
        findViewById<Button>(R.id.register)!!.setOnClickListener {
            scope.launch { device.startRegistration(this@MainActivity) }
        }
        findViewById<Button>(R.id.start)!!.setOnClickListener {
            // Fields are read at click time and trimmed, so an empty field still reaches the
            // orchestrator as "".
            orchestrator.startCapture(findViewById<EditText>(R.id.install_type)!!.text.toString().trim())
        }
        findViewById<Button>(R.id.ask)!!.setOnClickListener {
            orchestrator.askStandalone(findViewById<EditText>(R.id.question)!!.text.toString().trim())
        }
        findViewById<Button>(R.id.end)!!.setOnClickListener { orchestrator.endSessionFromUi() }
    }

    override fun onDestroy() {
        audioRouter.idle()
        scope.cancel()
        super.onDestroy()
    }
}
