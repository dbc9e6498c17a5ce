package com.lansator.askjohn.glasses

/** Bluetooth audio routing state. Only one route is active at a time. */
enum class AudioRoute {
  /**
   * The default route, and the route after cleanup.
   */
  IDLE,
  LISTENING_HFP,
  SPEAKING_A2DP,
}
