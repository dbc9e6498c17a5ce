package com.lansator.askjohn.glasses

/**
 * Pure state machine for Bluetooth audio routing. No Android dependencies — unit testable.
 *
 * Only one route can be active at a time: the glasses microphone (HFP) or the
 * phone speaker (A2DP). Any route can move to [listen], [speak] or [idle].
 */
class AudioRouteState {
  var route: AudioRoute = AudioRoute.IDLE
    private set

  /**
   * Switch to listening (HFP microphone). Returns true if the state changed,
   * false if already listening.
   */
  fun listen(): Boolean {
    // Repeat calls report no change, so callers skip reapplying audio settings.
    if (route == AudioRoute.LISTENING_HFP) return false
    route = AudioRoute.LISTENING_HFP
    return true
  }

  /**
   * Switch to speaking (A2DP output). Returns true if the state changed,
   * false if already speaking.
   */
  fun speak(): Boolean {
    if (route == AudioRoute.SPEAKING_A2DP) return false
    route = AudioRoute.SPEAKING_A2DP
    return true
  }

  /** Return to idle. */
  fun idle() {
    // Unconditional and returns nothing, so cleanup can call it from any route.
    route = AudioRoute.IDLE
  }
}
