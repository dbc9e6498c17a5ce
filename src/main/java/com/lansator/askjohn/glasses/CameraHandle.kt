package com.lansator.askjohn.glasses

import kotlinx.coroutines.flow.Flow

/** Lifecycle and video frame streaming for a camera stream on a device session. */
interface CameraHandle {
  /** Video frames from the stream. */
  val frames: Flow<VideoFrame>

  /** Lifecycle state of the stream. */
  val state: Flow<CameraStreamState>

  /**
   * Progress is reported through state rather than returned.
   */
  suspend fun start()

  suspend fun stop()
}
