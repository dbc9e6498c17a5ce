package com.lansator.askjohn.glasses

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Device lifecycle manager. Device-agnostic: takes any GlassesDevice plus
 * callbacks.
 *
 * A camera stream can drop from STREAMING to PAUSED and later return to
 * STREAMING. onPaused/onResumed let the host react to that without touching
 * the session. A PAUSED state is not treated as an error.
 *
 * STOPPED/CLOSED is reported once: stoppedFired guards onStopped so it fires
 * a single time for this manager.
 */
class SessionManager(
    private val device: GlassesDevice,
    private val scope: CoroutineScope,
    private val onFrame: (VideoFrame) -> Unit,
    private val onPaused: () -> Unit,
    private val onResumed: () -> Unit,
    private val onStopped: () -> Unit,
) {
    private var session: SessionHandle? = null
    private var camera: CameraHandle? = null
    private var frameJob: Job? = null
    private var stateJob: Job? = null
    private var wasPaused = false
    private var stoppedFired = false

    /**
     * Creates and starts the session and its camera, then collects frames and
     * stream state. Returns a failure if the session or camera can't be created.
     */
    suspend fun start(): Result<Unit> {
        val sess = device.createSession().getOrElse { return Result.failure(it) }
        session = sess
        sess.start()

        // If addCamera fails, the started session stays in session, so a later stop still stops
        // it.
        val cam = sess.addCamera().getOrElse { return Result.failure(it) }
        camera = cam
        // The stream state isn't polled here; frames and state are collected below.
        cam.start()

        frameJob = scope.launch {
            cam.frames.collect { onFrame(it) }
        }
        stateJob = scope.launch {
            cam.state.collect { st ->
                when (st) {
                    CameraStreamState.PAUSED -> {
                        wasPaused = true
                        onPaused()
                    }
                    // STREAMING calls onResumed only after a PAUSED was seen, so the first
                    // STREAMING after start reports nothing.
                    CameraStreamState.STREAMING -> if (wasPaused) {
                        wasPaused = false
                        onResumed()
                    }
                    CameraStreamState.STOPPED, CameraStreamState.CLOSED -> {
                        // Nothing here resets stoppedFired, so onStopped fires at most once even
                        // if start runs again after stop, and STOPPED followed by CLOSED reports
                        // once.
                        if (!stoppedFired) {
                            stoppedFired = true
                            onStopped()
                        }
                    }
                    else -> {}
                }
            }
        }
        return Result.success(Unit)
    }

    /** Cancels the frame + state collectors and stops camera, then session. */
    suspend fun stop() {
        frameJob?.cancel()
        stateJob?.cancel()
        // The camera stops before the session. Each stop swallows its own exception so the next
        // stop and the clearing of the handles still run.
        try {
            camera?.stop()
        } catch (e: Exception) {
        }
        try {
            session?.stop()
        } catch (e: Exception) {
        }
        camera = null
        session = null
    }
}
