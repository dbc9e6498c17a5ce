package com.lansator.askjohn.glasses

import android.content.Context
import android.media.AudioManager

/**
 * Switches Bluetooth audio between HFP and A2DP routes.
 *
 * Only one route is active at a time. Callers are responsible for stopping
 * any active audio, waiting for routes to settle, then starting new audio
 * on the target route.
 *
 * Callers should wait at least [ROUTE_SETTLE_MS] after a transition before
 * starting audio.
 *
 * Usage:
 * ```kotlin
 * // Before listening (STT via HFP):
 * router.listen()
 *
 * // Before speaking (TTS via A2DP):
 * router.speak()
 *
 * // On session stop / cleanup:
 * router.idle()
 * ```
 */
class AudioRouter(context: Context) {

  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val routeState = AudioRouteState()

  /**
   * Switch to Bluetooth SCO (HFP microphone route) for speech recognition.
   *
   * Caller should wait [ROUTE_SETTLE_MS] before recording.
   *
   * @return true if the route changed, false if already listening.
   */
  fun listen(): Boolean {
    // AudioManager is touched only when the state actually changes, so repeated calls do not
    // restart SCO.
    if (!routeState.listen()) {
      return false
    }
    // Communication mode and the SCO flag are set before the link starts. speak() undoes them in
    // reverse order.
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    audioManager.isBluetoothScoOn = true
    audioManager.startBluetoothSco()
    return true
  }

  /**
   * Switch away from Bluetooth SCO (A2DP speaker route) for speech synthesis.
   *
   * Caller should wait [ROUTE_SETTLE_MS] before playing.
   *
   * @return true if the route changed, false if already speaking.
   */
  fun speak(): Boolean {
    if (!routeState.speak()) {
      return false
    }
    audioManager.isBluetoothScoOn = false
    audioManager.stopBluetoothSco()
    audioManager.mode = AudioManager.MODE_NORMAL
    return true
  }

  /**
   * Return to default audio state. Call on session stop or cleanup.
   */
  fun idle() {
    // Set first, so the route reads IDLE even if an audio call below throws.
    routeState.idle()
    audioManager.isBluetoothScoOn = false
    try {
      // May run when SCO was never started. Any exception is ignored so the mode is still reset
      // below.
      audioManager.stopBluetoothSco()
    } catch (_: Exception) {
    }
    audioManager.mode = AudioManager.MODE_NORMAL
  }

  /** Current route. */
  fun currentRoute(): AudioRoute = routeState.route

  companion object {
    /** Delay to wait after a route transition before starting audio. */
    const val ROUTE_SETTLE_MS = 300L
  }
}
