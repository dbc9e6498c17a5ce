// Stand-in for the glasses SDK's camera types (outside code, not served by any registry).
package com.meta.wearable.dat.camera.types

import java.nio.ByteBuffer

enum class VideoQuality(val width: Int, val height: Int) {
  MEDIUM(640, 480),
}

/** What the camera stream is asked for: a size, a frame rate and whether frames come compressed. */
data class StreamConfiguration(val videoQuality: VideoQuality, val frameRate: Int, val compressed: Boolean)

enum class StreamState {
  STARTING,
  STARTED,
  STREAMING,
  PAUSED,
  STOPPING,
  STOPPED,
  CLOSED,
}

/** One camera frame: I420 pixels unless [isCompressed]. */
class VideoFrame(
    val buffer: ByteBuffer,
    val width: Int,
    val height: Int,
    val presentationTimeUs: Long,
    val isCompressed: Boolean = false,
    val isCodecConfig: Boolean = false,
)
