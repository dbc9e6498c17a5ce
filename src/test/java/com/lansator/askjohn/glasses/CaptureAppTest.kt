/*
 * Drives the whole app through AppHost: buttons and fields on MainActivity, phrases said to the
 * voice input, and don and doff of the mock glasses. Results are read back from the screen, the
 * spoken lines, the audio manager and the portal's recorded events. Together the tests follow a
 * capture from consent and step marks, through pauses, to the saved session and each failure
 * message.
 */
package com.lansator.askjohn.glasses

import android.media.AudioManager
import android.widget.ImageView
import com.meta.wearable.dat.mockdevice.internal.session.SessionState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Captures run from MainActivity's screen and the wearer's voice, as the app's start joins them. */
@RunWith(RobolectricTestRunner::class)
class CaptureAppTest {
    /**
     * At most one host is open at a time: launch closes the previous one, and the After hook
     * closes the last.
     */
    private var host: AppHost? = null

    @After fun close() { host?.close() }

    private fun launch(isPermissionGranted: (String) -> Boolean = { true }): AppHost {
        host?.close()
        return AppHost(isPermissionGranted).also { host = it }
    }

    private fun AppHost.events(): List<JSONObject> =
        portal.state().getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Registers the glasses, picks the install type, presses start, then answers the consent
     * prompt with reply.
     */
    private fun AppHost.startCapture(installType: String, reply: String = "confirmed") {
        click(R.id.register)
        type(R.id.install_type, installType)
        click(R.id.start)
        say(reply)
    }

    /**
     * Waits for the last spoken line to equal text, which is also the assertion's failure message.
     */
    private fun AppHost.await(text: String) = assertTrue(text, runUntil { spoken.lastOrNull() == text })

    @Test
    fun wholeCaptureFromTheScreen() {
        val host = launch()
        assertEquals("Glasses not registered", host.text(R.id.registration))
        host.startCapture("heat-pump")
        assertEquals("Glasses registered", host.text(R.id.registration))
        assertTrue(host.runUntil { host.text(R.id.step) == "Step 1: Mount outdoor unit" })
        assertEquals("Recording: Heat pump install", host.text(R.id.status))
        // A frame from the glasses' camera reaches the frame view.
        assertTrue(host.runUntil { host.activity.findViewById<ImageView>(R.id.frame)!!.drawable != null })
        host.run(1500)
        val audio = host.activity.getSystemService(AudioManager::class.java)!!
        // While recording, audio is routed in communication mode over Bluetooth SCO; after the
        // save both are reset.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isBluetoothScoOn)

        host.say("step done")
        assertTrue(host.runUntil { host.text(R.id.step) == "Step 2: Run refrigerant lines" })
        host.say("capture moment")
        host.say("how long should the pressure test hold")
        // Four events by now: the session, the hp-1 mark from step done, the note from capture
        // moment, and the question.
        assertTrue(host.runUntil { host.events().size == 4 })
        host.say("end session")
        assertTrue(host.runUntil(20_000) { host.text(R.id.status) == "Session saved to the portal." })
        host.await("Session saved.")
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isBluetoothScoOn)

        val events = host.events()
        assertEquals(listOf("session", "mark", "note", "ask", "video", "close"), events.map { it.getString("type") })
        assertEquals(CaptureOrchestrator.DEFAULT_OWNER, events[0].getString("ownerLabel"))
        assertEquals("hp-1", events[1].getString("stepId"))
        assertEquals(0.0, events[1].getDouble("startSec"), 0.0)
        assertTrue(events[2].getString("text").matches(Regex("Capture moment at \\d+\\.\\ds")))
        assertTrue(events[4].getInt("bytes") > 0)
        val spoken = host.spoken
        assertTrue(spoken.contains("Step 2: Run refrigerant lines. Insulate both refrigerant lines and seal the wall penetration against weather."))
        assertTrue(spoken.contains("Noted."))
        // The answer is spoken as TtsChunker's chunks of the stored answer.
        assertTrue(spoken.containsAll(TtsChunker.chunk(events[3].getString("answer"))))
    }

    @Test
    fun consentCancelsWithoutConfirmationAndNamesTheOwner() {
        val host = launch()
        host.startCapture("ev-charger", reply = "hello")
        // A reply that is not a confirmation gets one more prompt; a second such reply cancels,
        // and no portal event is made.
        host.await("I need a confirmation to start recording. Say confirmed when everyone on site has agreed.")
        host.say("not yet")
        host.await("Session cancelled.")
        assertTrue(host.events().isEmpty())

        host.click(R.id.start)
        // The owner label becomes the words between Owner is the and confirmed.
        host.say("Owner is the north yard crew confirmed")
        assertTrue(host.runUntil { host.events().isNotEmpty() })
        assertEquals("north yard crew", host.events()[0].getString("ownerLabel"))
    }

    @Test
    fun commandsWhileRecordingAndPausedAndEndingOnce() {
        val host = launch()
        host.startCapture("ev-charger")
        assertTrue(host.runUntil { host.text(R.id.step) == "Step 1: Isolate supply" })
        host.say("start heat pump")
        // A second start while recording is refused, and an unknown phrase asks for a repeat.
        host.await("A session is already recording. Say end session first if you want to start a different install.")
        host.say("banana bread")
        host.await("I didn't catch that. Say it again.")

        host.glassesState.doff()
        host.await("Session paused.")
        // While paused, step done and unknown phrases each get their own paused reply, and neither
        // makes a mark.
        host.say("step done")
        host.await("Session is paused. Resume before marking steps.")
        host.say("banana bread")
        host.await("Session is paused. Put the glasses back on or tap to resume.")
        host.glassesState.don()
        host.await("Session resumed.")

        host.say("stop")
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped)
        // The ev-charger install has three steps, so three next-step commands finish them and make
        // the three marks seen below.
        repeat(3) { host.say("next step") }
        host.await("All steps complete. Say end session when you're done.")
        assertEquals("All steps complete", host.text(R.id.step))
        host.say("step done")
        host.await("All steps are already complete. Say end session.")

        // Taken off, the glasses stop the session, then the button and the voice ask again.
        host.glassesState.doff()
        host.await("Session paused.")
        // Three stop requests in a row come from captouch, the button and the voice, yet the event
        // list below holds one video and one close.
        host.glasses.captouch.stop()
        host.click(R.id.end)
        host.say("end session")
        assertTrue(host.runUntil(20_000) { host.text(R.id.status) == "Session saved to the portal." })
        host.run(2000)
        val types = host.events().map { it.getString("type") }
        assertEquals(listOf("session", "mark", "mark", "mark", "video", "close"), types)
        val marks = host.events().filter { it.getString("type") == "mark" }
        // Consecutive marks share a boundary: the first one's end is the second one's start.
        assertEquals(marks[0].getDouble("endSec"), marks[1].getDouble("startSec"), 0.0)

        // A capture that ended paused leaves the next one recording.
        host.glassesState.don()
        // Donned again before the start, the new capture accepts step done at once.
        host.startCapture("ev-charger")
        host.say("step done")
        assertTrue(host.runUntil { host.text(R.id.step) == "Step 2: Mount charger" })
    }

    @Test
    fun failuresEndInTheirOwnMessages() {
        var host = launch()
        host.startCapture("boiler")
        // The portal's rejection of an unknown install type shows in the status, and the glasses'
        // session goes back to stopped.
        assertTrue(host.runUntil { host.text(R.id.status) == "Portal session failed: Unknown install type: boiler" })
        assertTrue(host.runUntil { host.glasses.remoteSessionService.sessionState.value == SessionState.STOPPED })

        host.type(R.id.question, "how high do I mount the charger")
        host.click(R.id.ask)
        assertTrue(host.runUntil { host.spoken.any { it.startsWith("Mount charger: ") } })
        host.run(1500)

        // The portal goes down mid-capture: the answer, the note and the save each say they failed.
        host.startCapture("heat-pump")
        assertTrue(host.runUntil { host.text(R.id.step) == "Step 1: Mount outdoor unit" })
        // With the portal down mid-capture, each call fails with its own spoken apology while the
        // audio stays in communication mode.
        host.portal.stop()
        host.say("how long should the pressure test hold")
        assertTrue(host.runUntil { host.spoken.last().startsWith("Sorry, I couldn't get an answer. ") })
        host.run(1500)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, host.activity.getSystemService(AudioManager::class.java)!!.mode)
        host.say("capture moment")
        host.await("Sorry, the note was not saved.")
        host.say("end session")
        assertTrue(host.runUntil { host.text(R.id.status).startsWith("Session not saved to the portal: ") })
        host.await("Session not saved to the portal.")
        // The question field still holds the earlier text, so ask is tried again and fails too.
        host.click(R.id.ask)
        assertTrue(host.runUntil { host.spoken.last().startsWith("Sorry, I couldn't get an answer. ") })

        // This new host's glasses grant no permission, and denying the grant screen leaves the
        // capture at the camera-permission message.
        host = launch(isPermissionGranted = { false })
        host.startCapture("heat-pump")
        assertTrue(host.answerGrantScreen(allow = false))
        assertTrue(host.text(R.id.status), host.runUntil { host.text(R.id.status) == "Camera permission not granted." })
    }
}
