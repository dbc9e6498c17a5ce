package com.lansator.askjohn.glasses

/** Lifecycle states of a camera stream. */
enum class CameraStreamState {
  STARTING,
  STARTED,
  /**
   * STREAMING is distinct from STARTED; DeviceState has no such state.
   */
  STREAMING,
  PAUSED,
  STOPPING,
  STOPPED,
  CLOSED
}
