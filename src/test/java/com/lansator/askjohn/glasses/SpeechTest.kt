/*
 * Checks TtsSpeaker and VoiceInput against Robolectric's shadow speech engine and recogniser. The
 * tests drive their callbacks by hand and idle the main looper so that posted callbacks run.
 */
package com.lansator.askjohn.glasses

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Runs whatever is queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun speakerWaitsForInitAndCallsOnDoneOnceAfterTheLastChunk() {
        val speaker = TtsSpeaker(context)
        val done = mutableListOf<String>()
        speaker.speak(listOf("One.", "Two.")) { done += "chunks" }
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing is spoken until the engine reports init; then the queued chunks go out in order.
        assertEquals(emptyList<String>(), engine.spokenTextList)
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("One.", "Two."), engine.spokenTextList)
        // onDone is posted rather than called directly, so it arrives only after idling, and only
        // once for the whole list.
        assertEquals(emptyList<String>(), done)
        idle()
        assertEquals(listOf("chunks"), done)

        speaker.speakOne("Three.") { done += "stopped" }
        speaker.stop()
        idle()
        // Speech cut off by stop does not call its onDone.
        assertEquals(listOf("chunks"), done)

        ShadowTextToSpeech.getLastTextToSpeechInstance().shutdown() // the engine now refuses to speak
        speaker.speakOne("Four.") { done += "refused" }
        // When the engine refuses, onDone is called at once, without idling.
        assertEquals(listOf("chunks", "refused"), done)
    }

    @Test
    fun voiceInputGivesTheBestResultOrAnError() {
        val heard = mutableListOf<String>()
        val input = VoiceInput(context)
        input.listen({ heard += it }) { heard += "error" }
        idle()
        assertEquals(listOf("error"), heard) // no recogniser on the device

        val service = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "rec"; name = "rec.Service" } }
        // Registering a RecognitionService makes a recogniser available.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), service)
        input.listen({ heard += it }) { heard += "error" }
        idle()
        val results = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("step done", "stop done"))
        }
        // Of the two results, only the first, step done, reaches onResult.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        input.listen({ heard += it }) { heard += "error" }
        idle()
        // A no-match error ends the third listen in the error callback.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(listOf("error", "step done", "error"), heard)
    }
}
