package com.lansator.askjohn.glasses

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lansator.askjohn.portal.PortalStandIn
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedDevice
import com.meta.wearable.dat.mockdevice.internal.MockGlassesServicesImpl
import com.meta.wearable.dat.mockdevice.internal.devicestate.DeviceStateTracker
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The app's host here, Robolectric, doing what the phone and the person around the app do: it
 * switches the mock glasses on and pairs them, runs the portal stand-in at the portal_url setting,
 * plays the speech engines (TextToSpeech's init, a recogniser that hears what the person says) and
 * sizes the codec's buffers, then launches MainActivity.
 */
class AppHost(isPermissionGranted: (String) -> Boolean = { true }) {
    private val app = RuntimeEnvironment.getApplication()
    val link = FakeLinkedDevice()
    val glassesState = DeviceStateTracker()
    val glasses = MockGlassesServicesImpl(link, app, "1.0", isPermissionGranted, glassesState)
    val portal = PortalStandIn(app.getString(R.string.portal_url).substringAfterLast(':').toInt())
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    val activity: MainActivity = controller.get()

    init {
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "host.speech"; name = "host.speech.Recognizer" } },
        )
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(CODEC_BUFFER, CODEC_BUFFER) { i, o -> o.put(i) })
        controller.setup()
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        run(300)
    }

    /** Everything the app has spoken, in order. */
    val spoken: List<String> get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    fun text(id: Int): String = activity.findViewById<TextView>(id)!!.text.toString()

    fun type(id: Int, text: String) = activity.findViewById<EditText>(id)!!.setText(text)

    fun click(id: Int) {
        activity.findViewById<View>(id)!!.performClick()
        run(300)
    }

    /** The person says [phrase] once the app has had time to speak and listen again. */
    fun say(phrase: String) {
        run(1500)
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(phrase)) })
        run(300)
    }

    /** The person answers the glasses' camera grant screen once it shows; returns whether it did. */
    fun answerGrantScreen(allow: Boolean): Boolean {
        // The registration screen was started too, without a request code; the grant screen has one.
        val shadow = shadowOf(activity)
        var screen: Intent? = null
        if (!runUntil { shadow.nextStartedActivityForResult?.takeIf { it.requestCode != -1 }?.also { screen = it.intent } != null }) return false
        shadow.receiveResult(screen, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        return true
    }

    /** Lets [ms] of the app's time pass, while the link and the portal work on their own threads. */
    fun run(ms: Long) {
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    /** Runs until [done] holds, for at most [ms]; returns whether it held. */
    fun runUntil(ms: Long = 10_000, done: () -> Boolean): Boolean {
        repeat((ms / 50).toInt()) {
            if (done()) return true
            run(50)
        }
        return done()
    }

    /** The texts on screen, one "id: text" line each. */
    fun screen(): String {
        val lines = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView) lines += "${v.resources.getResourceEntryName(v.id)}: ${v.text}"
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(activity.findViewById(android.R.id.content)!!)
        return lines.joinToString("\n")
    }

    fun savePng(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() {
        controller.pause().stop().destroy()
        portal.stop()
        link.unlink()
    }

    companion object {
        /** Big enough for one I420 frame of the camera's MEDIUM quality. */
        const val CODEC_BUFFER = 1280 * 720 * 3 / 2
    }
}
