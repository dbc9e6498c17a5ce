package com.lansator.askjohn.glasses

/** Lifecycle states of the glasses device. */
enum class DeviceState {
  /**
   * The state before any start. CameraStreamState has no equivalent.
   */
  IDLE,
  STARTING,
  STARTED,
  PAUSED,
  STOPPING,
  STOPPED
}
