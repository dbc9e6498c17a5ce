// Stand-in for the glasses SDK's camera (outside code, not served by any registry).
package com.meta.wearable.dat.camera

import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoFrame
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.DatError
import com.meta.wearable.dat.core.types.DatResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

fun DeviceSession.addCamera(configuration: StreamConfiguration): DatResult<Camera, DatError> =
    DatResult.Success(Camera(this, configuration))

class Camera(val session: DeviceSession, val configuration: StreamConfiguration) {
  val stream = Stream()

  inner class Stream {
    private val frames = MutableSharedFlow<VideoFrame>(extraBufferCapacity = 8)
    private val mutableState = MutableStateFlow(StreamState.STOPPED)
    val videoStream: SharedFlow<VideoFrame> = frames
    val state: StateFlow<StreamState> = mutableState

    fun start() {
      mutableState.value = StreamState.STARTED
    }

    fun stop() {
      mutableState.value = StreamState.STOPPED
    }
  }
}
