/*
 * Runs a glasses capture session: spoken consent, streaming into an MP4 file, marking steps
 * against a portal session, voice questions, then upload and close. Recognizer results reach
 * handleVoice and are routed by the current state. Speech helpers switch audio to speaking, wait a
 * settle delay, speak, switch back, and re-arm the recognizer only in listening states. Coroutines
 * launched on the shared scope read and write the state, session id, step engine, encoder and
 * file, and finalizeSession resets them. attachActivity must be called before consent is
 * confirmed, or the recording coroutine throws when it asks for the camera permission.
 */
package com.lansator.askjohn.glasses

import android.app.Activity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The capture flow state machine: consent -> record (stream + step timeline)
 * -> verbal questions -> capture moment -> end session -> finalize.
 *
 * Portal work (sessions, marks, notes, uploads, questions) goes through PortalApi.
 */
class CaptureOrchestrator(
    private val device: GlassesDevice,
    private val portalApi: PortalApi,
    private val audioRouter: AudioRouter,
    private val voiceInput: VoiceInput,
    private val tts: TtsSpeaker,
    private val scope: CoroutineScope,
    private val cacheDir: File,
    private val onStatus: (String) -> Unit,
    private val onStep: (String) -> Unit,
    private val onFrame: (VideoFrame) -> Unit,
) {

    /**
     * IDLE accepts a new capture or a standalone question. CONSENT waits for a spoken
     * confirmation. RECORDING takes session commands. ASKING and ENDING drop recognizer results
     * and stop re-arming.
     */
    private enum class State { IDLE, CONSENT, RECORDING, ASKING, ENDING }

    private var state = State.IDLE
    /**
     * Replaced by startCapture on every capture. finalizeSession is only reached from RECORDING,
     * so it is always set by then.
     */
    private lateinit var sessionManager: SessionManager
    private var encoder: Mp4Encoder? = null
    private var videoFile: File? = null

    private var portalSessionId: Int? = null
    private var stepEngine: StepEngine? = null
    /**
     * End second of the last posted mark, used as the start of the next one. It is reset to 0.0
     * when the portal session is created.
     */
    private var prevStartSec = 0.0
    /**
     * Kept across questions, including standalone ones, and not cleared by finalize, so follow-up
     * questions continue the same thread.
     */
    private var lastThreadId: String? = null
    private var pendingInstallType: String? = null
    private var consentAttempts = 0
    private var paused = false
    /**
     * Guards against a second finalize, since the UI, the voice command and the stream-ended
     * callback can all trigger one.
     */
    private var finalizing = false

    // Activity used for the camera permission request.
    private var activityRef: Activity? = null

    fun isRecording(): Boolean = state == State.RECORDING

    /** Starts the consent prompt for a new capture. No-op unless idle. */
    fun startCapture(installTypeId: String) {
        if (state != State.IDLE) return
        pendingInstallType = installTypeId
        state = State.CONSENT
        consentAttempts = 0
        // The trailing lambda runs when the stream ends. It finalizes only while recording and not
        // already finalizing.
        sessionManager = SessionManager(device, scope, ::onStreamFrame, ::onStreamPaused,
            ::onStreamResumed) { if (state == State.RECORDING && !finalizing) finalizeSession() }
        speakThenListen(
            "This session will record video and audio. Confirm everyone on site has agreed to be recorded. The data owner is Example Field Services LLC. Say confirmed to start, or name a different owner and then say confirmed."
        )
    }

    /** Standalone question (no capture session active). */
    fun askStandalone(question: String) {
        if (state != State.IDLE) return
        // While ASKING, voice results are ignored. The completion passed to runAsk returns to IDLE
        // after the answer is spoken.
        state = State.ASKING
        runAsk(question) { state = State.IDLE }
    }

    /** End-session button (UI tap). No-op mid-finalize. */
    fun endSessionFromUi() {
        if (state == State.RECORDING && !finalizing) finalizeSession()
    }

    /** The foreground Activity, used for the camera permission request. */
    fun attachActivity(activity: Activity) { activityRef = activity }

    // ---- frames arriving from the glasses stream --------------------------

    private fun onStreamFrame(frame: VideoFrame) {
        // The encoder is null before recording starts and after finalize, so frames at those times
        // go only to onFrame.
        encoder?.encodeFrame(frame)
        onFrame(frame)
    }

    private fun onStreamPaused() {
        paused = true
        // Listening is not re-armed after this announcement. The resume announcement re-arms it if
        // the state is still RECORDING.
        speakOne("Session paused.", thenListen = false)
    }

    private fun onStreamResumed() {
        paused = false
        speakOne("Session resumed.", thenListen = true)
    }

    // ---- voice (STT callback) ---------------------------------------------

    private fun armListen() {
        // The error callback re-arms only in RECORDING or CONSENT, so listening stops in the other
        // states.
        voiceInput.listen(::handleVoice) {
            // On error, re-arm if still in a listening state.
            if (state == State.RECORDING || state == State.CONSENT) armListen()
        }
    }

    private fun handleVoice(raw: String) {
        when (state) {
            State.CONSENT -> handleConsent(raw)
            State.RECORDING -> handleSessionCommand(raw)
            else -> { /* ignored in other states */ }
        }
    }

    private fun handleConsent(raw: String) {
        // The check is a substring test, so both "confirm" and "confirmed" pass. The text is
        // lowercased before extractOwner, so any owner label it returns is lowercase too.
        val low = raw.trim().lowercase()
        if ("confirm" !in low) {
            consentAttempts++
            if (consentAttempts >= 2) {
                state = State.IDLE
                speakOne("Session cancelled.", thenListen = false)
            } else {
                speakThenListen(
                    "I need a confirmation to start recording. Say confirmed when everyone on site has agreed."
                )
            }
            return
        }
        // DEFAULT_OWNER is used when no "owner" word is spoken or nothing follows it.
        beginRecording(extractOwner(low) ?: DEFAULT_OWNER)
    }

    private fun extractOwner(low: String): String? {
        // "confirmed" is removed before "confirm" so that no stray "ed" is left. Example:
        // "confirmed owner is north yard" becomes "owner is north yard", then " is north yard",
        // then "north yard".
        var s = low.replace("confirmed", "").replace("confirm", "").trim()
        if ("owner" !in s) return null
        // Strip the filler words "is" and "the", not letters inside the owner's name.
        s = s.substringAfter("owner").replace(Regex("\\bis\\b"), "").replace(Regex("\\bthe\\b"), "").trim()
        return s.ifEmpty { null }
    }

    private fun beginRecording(ownerLabel: String) {
        val installTypeId = pendingInstallType ?: return
        // The state becomes RECORDING before the async setup. Commands heard during setup reach
        // handleSessionCommand, where step and note commands return early while the engine or
        // session id is null.
        state = State.RECORDING
        onStatus("Starting capture…")
        scope.launch {
            audioRouter.listen()
            delay(AudioRouter.ROUTE_SETTLE_MS)

            val activity = currentActivity()
            if (!device.ensureCameraPermission(activity)) {
                onStatus("Camera permission not granted.")
                state = State.IDLE
                return@launch
            }
            val file = File(cacheDir, "capture-${System.currentTimeMillis()}.mp4")
            videoFile = file
            // The encoder is created before the stream starts so the first frames are written.
            encoder = Mp4Encoder(file)
            if (sessionManager.start().isFailure) {
                onStatus("Could not start glasses stream.")
                state = State.IDLE
                return@launch
            }
            // The step timeline's zero is taken after the stream starts and before the portal
            // session exists.
            val t0 = System.currentTimeMillis()
            portalApi.createSession(installTypeId, ownerLabel).fold(
                onSuccess = { created ->
                    portalSessionId = created.sessionId
                    val engine = StepEngine(created.steps)
                    engine.start(t0)
                    stepEngine = engine
                    prevStartSec = 0.0
                    onStatus("Recording: ${created.installTypeName}")
                    val first = engine.current()
                    if (first != null) {
                        onStep("Step 1: ${first.name}")
                        speakThenListen("Step 1: ${first.name}. ${first.standard}")
                    } else {
                        speakThenListen("Session started. No steps for this install type.")
                    }
                },
                onFailure = { err ->
                    onStatus("Portal session failed: ${err.message}")
                    state = State.IDLE
                    sessionManager.stop()
                    encoder?.finish()
                },
            )
        }
    }

    private fun handleSessionCommand(raw: String) {
        // StepDone and NextStep both mark the current step done.
        when (val cmd = VoiceRouter.parse(raw)) {
            is VoiceCommand.StepDone, VoiceCommand.NextStep -> markStepDone()
            VoiceCommand.CaptureNote -> captureMoment()
            is VoiceCommand.Ask -> {
                // The state is ASKING while the answer plays. The completion restores RECORDING
                // and re-arms explicitly, because speakChunks does not.
                state = State.ASKING
                runAsk(cmd.question) {
                    state = State.RECORDING
                    armListen()
                }
            }
            VoiceCommand.EndSession -> finalizeSession()
            VoiceCommand.StopSpeaking -> {
                // The recognizer is re-armed directly here rather than through a speech helper.
                tts.stop()
                armListen()
            }
            is VoiceCommand.Start ->
                speakThenListen("A session is already recording. Say end session first if you want to start a different install.")
            VoiceCommand.Unknown ->
                if (paused) speakThenListen("Session is paused. Put the glasses back on or tap to resume.")
                else speakThenListen("I didn't catch that. Say it again.")
        }
    }

    private fun markStepDone() {
        val engine = stepEngine ?: return
        if (paused) {
            speakThenListen("Session is paused. Resume before marking steps.")
            return
        }
        val now = System.currentTimeMillis()
        // The mark's startSec is the previous end. Example: marks of 0.0–42.5 then 42.5–90.0 leave
        // prevStartSec at 90.0.
        val mark = engine.markDone(now, prevStartSec)
        if (mark == null) {
            speakThenListen("All steps are already complete. Say end session.")
            return
        }
        prevStartSec = mark.endSec
        // Without a portal session id, prevStartSec still advances, but nothing is posted or
        // announced.
        portalSessionId?.let { sid ->
            scope.launch {
                // The postMark result is not checked. The next step is announced either way.
                portalApi.postMark(sid, mark.stepId, mark.startSec, mark.endSec)
                val next = mark.nextStep
                if (next != null) {
                    // engine.index is read after markDone, and n is that index plus one.
                    val n = engine.index + 1
                    onStep("Step $n: ${next.name}")
                    speakThenListen("Step $n: ${next.name}. ${next.standard}")
                } else {
                    onStep("All steps complete")
                    speakThenListen("All steps complete. Say end session when you're done.")
                }
            }
        }
    }

    private fun captureMoment() {
        val sid = portalSessionId ?: return
        val engine = stepEngine ?: return
        // If secondsAt returns null, 0.0 is used. The one-decimal format follows the default
        // locale, so 73.46 becomes "73.5" in many locales.
        val sec = engine.secondsAt(System.currentTimeMillis()) ?: 0.0
        scope.launch {
            if (portalApi.postNote(sid, "Capture moment at ${"%.1f".format(sec)}s").isSuccess) speakThenListen("Noted.")
            else speakThenListen("Sorry, the note was not saved.")
        }
    }

    private fun runAsk(question: String, onComplete: () -> Unit) {
        scope.launch {
            // On success the returned threadId replaces lastThreadId. The answer is split by
            // TtsChunker before it is spoken.
            portalApi.ask(question, lastThreadId).fold(
                onSuccess = { ask ->
                    lastThreadId = ask.threadId
                    speakChunks(TtsChunker.chunk(ask.answer), onComplete)
                },
                onFailure = { err ->
                    speakChunks(listOf("Sorry, I couldn't get an answer. ${err.message}"), onComplete)
                },
            )
        }
    }

    // ---- finalize ---------------------------------------------------------

    private fun finalizeSession() {
        if (finalizing) return
        finalizing = true
        // ENDING stops voice handling and re-arming while the upload runs.
        state = State.ENDING
        onStatus("Finalizing session…")
        scope.launch {
            // Errors from stopping the stream or finishing the encoder are ignored so that the
            // upload and close still happen.
            try {
                sessionManager.stop()
            } catch (e: Exception) {
            }
            try {
                encoder?.finish()
            } catch (e: Exception) {
            }
            val sid = portalSessionId
            val file = videoFile
            // The upload needs a session id and an existing file. The close is still attempted if
            // the upload fails.
            val upload = if (sid != null && file != null && file.exists()) portalApi.uploadVideo(sid, file) else null
            val close = if (sid != null) portalApi.closeSession(sid) else null
            // An upload error takes precedence over a close error in the status message.
            val failure = upload?.exceptionOrNull() ?: close?.exceptionOrNull()

            // Everything is reset before the result is spoken. pendingInstallType and lastThreadId
            // are left as they are.
            portalSessionId = null
            stepEngine = null
            videoFile = null
            encoder = null
            finalizing = false
            paused = false
            state = State.IDLE
            if (failure == null) {
                onStatus("Session saved to the portal.")
                speakOne("Session saved.", thenListen = false)
            } else {
                onStatus("Session not saved to the portal: ${failure.message}")
                speakOne("Session not saved to the portal.", thenListen = false)
            }
        }
    }

    // ---- speech helpers ---------------------------------------------------

    /** Route audio for speech, speak, then route back to listening and re-arm the recognizer. */
    private fun speakThenListen(text: String) {
        // Each call launches its own coroutine, so overlapping calls are not queued against each
        // other.
        scope.launch {
            audioRouter.speak()
            delay(AudioRouter.ROUTE_SETTLE_MS)
            tts.speakOne(text) {
                scope.launch {
                    audioRouter.listen()
                    delay(AudioRouter.ROUTE_SETTLE_MS)
                    // The state is checked after speech ends. If it changed in the meantime, for
                    // example to IDLE or ASKING, listening is not re-armed.
                    if (state == State.RECORDING || state == State.CONSENT) armListen()
                }
            }
        }
    }

    /**
     * onDone runs after audio is routed back to listening. This helper never arms the recognizer
     * itself.
     */
    private fun speakChunks(chunks: List<String>, onDone: () -> Unit) {
        scope.launch {
            audioRouter.speak()
            delay(AudioRouter.ROUTE_SETTLE_MS)
            tts.speak(chunks) {
                scope.launch {
                    audioRouter.listen()
                    delay(AudioRouter.ROUTE_SETTLE_MS)
                    onDone()
                }
            }
        }
    }

    private fun speakOne(text: String, thenListen: Boolean) {
        scope.launch {
            audioRouter.speak()
            delay(AudioRouter.ROUTE_SETTLE_MS)
            tts.speakOne(text) {
                if (thenListen) scope.launch {
                    audioRouter.listen()
                    delay(AudioRouter.ROUTE_SETTLE_MS)
                    // Only RECORDING re-arms here, not CONSENT.
                    if (state == State.RECORDING) armListen()
                }
            }
        }
    }

    /**
     * Throws IllegalStateException inside the recording coroutine if no Activity has been
     * attached.
     */
    private fun currentActivity(): Activity =
        activityRef ?: error("CaptureOrchestrator.attachActivity() was not called")

    companion object {
        // Spoken in the consent prompt and used when the consent reply names no owner.
        const val DEFAULT_OWNER = "Example Field Services LLC"
    }
}
