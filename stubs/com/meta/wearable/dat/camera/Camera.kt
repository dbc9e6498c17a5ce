// Stand-in for the glasses SDK's camera (outside code, not served by any registry): a stream of
// I420 frames from the glasses' media streaming service over the link (protocol in
// src/main/proto/MediaStreaming.proto), joined from their chunks with ChunkedServiceHandler.
package com.meta.wearable.dat.camera

import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.facebook.wearable.datax.typed.ChunkedServiceHandler
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoFrame
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DatError
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.mockdevice.internal.camera.mediastream.MediaFrame
import com.meta.wearable.dat.mockdevice.internal.camera.mediastream.MediaStreamStartRequest
import com.meta.wearable.dat.mockdevice.internal.camera.mediastream.MediaStreamingWarpService as Media
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update

fun DeviceSession.addCamera(configuration: StreamConfiguration): DatResult<Camera, DatError> =
    DatResult.Success(Camera(this, configuration))

class Camera(private val session: DeviceSession, private val configuration: StreamConfiguration) {
  val stream = Stream()

  /**
   * STARTING until the session runs, STREAMING while frames flow, PAUSED with the session,
   * STOPPED on [stop] or when the session stops, CLOSED when the link drops.
   */
  inner class Stream {
    private val frames = MutableSharedFlow<VideoFrame>(extraBufferCapacity = 8, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val mutableState = MutableStateFlow(StreamState.STOPPED)
    val videoStream: SharedFlow<VideoFrame> = frames
    val state: StateFlow<StreamState> = mutableState
    @Volatile private var channel: RemoteChannel? = null
    private var scope: CoroutineScope? = null
    /** Whether frames were asked for since [start]. */
    private var requested = false

    private val phone =
        object : Service(Media.SERVICE_ID) {
          override fun onDisconnected(channel: RemoteChannel) {
            super.onDisconnected(channel)
            if (this@Stream.channel !== channel) return
            this@Stream.channel = null
            scope?.cancel()
            mutableState.value = StreamState.CLOSED
          }
        }

    init {
      ChunkedServiceHandler(phone, setOf(Media.MESSAGE_TYPE_FRAME_CHUNK)).handle(Media.MESSAGE_TYPE_FRAME) {
        object : ChunkedServiceHandler.MessageHandler {
          override fun handle(channel: RemoteChannel, data: ByteBuffer) = onFrame(MediaFrame.parseFrom(data))
        }
      }
    }

    /** Joins the glasses' camera; frames are asked for once the session runs. */
    fun start() {
      if (channel != null) return
      mutableState.value = StreamState.STARTING
      requested = false
      channel = session.device.simulatedWearableConnection.connect(Media.SERVICE_ID, phone)
      scope = CoroutineScope(Dispatchers.Default).also { session.state.onEach(::follow).launchIn(it) }
    }

    /** Asks the glasses to stop sending frames and leaves the link. */
    fun stop() {
      val ch = channel ?: return
      channel = null
      scope?.cancel()
      mutableState.value = StreamState.STOPPING
      ch.send(TypedBuffer(Media.MESSAGE_TYPE_STOP))
      ch.close()
      mutableState.value = StreamState.STOPPED
    }

    private fun follow(session: DeviceSessionState) {
      when (session) {
        DeviceSessionState.STARTED ->
            if (!requested && mutableState.value.live) {
              requested = true
              mutableState.compareAndSet(StreamState.STARTING, StreamState.STARTED)
              request()
            }
        DeviceSessionState.PAUSED -> mutableState.update { if (it.live) StreamState.PAUSED else it }
        DeviceSessionState.STOPPED -> mutableState.update { if (it.live) StreamState.STOPPED else it }
        else -> {}
      }
    }

    /** Asks the glasses for frames of the configured size and rate. */
    private fun request() {
      val quality = configuration.videoQuality
      val request =
          MediaStreamStartRequest.newBuilder()
              .setWidth(quality.width)
              .setHeight(quality.height)
              .setFrameRate(configuration.frameRate)
              .build()
      channel?.send(TypedBuffer(Media.MESSAGE_TYPE_START, *request.toByteArray()))
    }

    /** Frames count only while the session runs: one still on its way after a pause is dropped. */
    private fun onFrame(frame: MediaFrame) {
      if (session.state.value != DeviceSessionState.STARTED) return
      mutableState.update { if (it.live) StreamState.STREAMING else it }
      frames.tryEmit(VideoFrame(frame.i420.asReadOnlyByteBuffer(), frame.width, frame.height, frame.presentationTimeUs))
    }

    private val StreamState.live: Boolean
      get() = this == StreamState.STARTING || this == StreamState.STARTED || this == StreamState.STREAMING || this == StreamState.PAUSED
  }
}
