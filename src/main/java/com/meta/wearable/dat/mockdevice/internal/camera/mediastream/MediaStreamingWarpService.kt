package com.meta.wearable.dat.mockdevice.internal.camera.mediastream

import android.Manifest
import android.content.Context
import com.facebook.debug.log.BLog
import com.facebook.wearable.common.concurrency.coroutines.WearableCoroutineScopes
import com.facebook.wearable.common.concurrency.coroutines.WearableDispatchers
import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.google.protobuf.ByteString
import com.google.protobuf.InvalidProtocolBufferException
import com.meta.wearable.dat.mockdevice.internal.session.SessionState
import com.meta.wearable.dat.mockdevice.internal.session.SessionStateObserver
import com.meta.wearable.dat.mockdevice.internal.transport.trySend
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * The mock glasses' camera stream. START sends I420 frames of the asked size and rate, a pattern
 * that moves from frame to frame, while the session is RUNNING and the camera permission is
 * granted; it holds them while the session is PAUSED. STOP, the session's end or a disconnect ends
 * the stream (a START with no session ends it at once).
 */
internal class MediaStreamingWarpService(
    appContext: Context,
    private val sessionStateObserver: SessionStateObserver,
    private val isPermissionGranted: (String) -> Boolean,
) : Service(SERVICE_ID) {
  companion object {
    const val SERVICE_ID = 7020
    /** Phone to glasses: a MediaStreamStartRequest. */
    const val MESSAGE_TYPE_START = 1
    /** Phone to glasses: stop sending frames (no payload). */
    const val MESSAGE_TYPE_STOP = 2
    /** Glasses to phone: a MediaFrame, or the last piece of one sent in chunks. */
    const val MESSAGE_TYPE_FRAME = 3
    /** Glasses to phone: a chunk of a MediaFrame. */
    const val MESSAGE_TYPE_FRAME_CHUNK = 4
    /** A serialised frame larger than this goes in chunks of this size. */
    const val CHUNK_SIZE = 64 * 1024
    private const val TAG = "MediaStreamingWarpService"
  }

  private val scope = WearableCoroutineScopes.applicationScopeOf(WearableDispatchers.io())
  /** The channel of the running stream and its job. */
  private var stream: Pair<RemoteChannel, Job>? = null

  override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) {
    when (buffer.type) {
      MESSAGE_TYPE_START ->
          try {
            start(channel, MediaStreamStartRequest.parseFrom(buffer.bytes))
          } catch (e: InvalidProtocolBufferException) {
            BLog.e(TAG, "Invalid start request", e)
          }
      MESSAGE_TYPE_STOP -> stop(channel)
      else -> channel.trySend(Error.UnknownType)
    }
  }

  override fun onDisconnected(channel: RemoteChannel) = stop(channel)

  override fun onUnregister() = scope.cancel()

  private fun start(channel: RemoteChannel, request: MediaStreamStartRequest) {
    BLog.d(TAG, "Start ${request.width}x${request.height} at ${request.frameRate} fps")
    val job = scope.launch(start = CoroutineStart.LAZY) { stream(channel, request) }
    synchronized(this) {
      stream?.second?.cancel()
      stream = channel to job
    }
    job.start()
  }

  private fun stop(channel: RemoteChannel) {
    synchronized(this) {
      if (stream?.first != channel) return
      stream?.second?.cancel()
      stream = null
    }
    BLog.d(TAG, "Stream stopped")
  }

  private suspend fun stream(channel: RemoteChannel, request: MediaStreamStartRequest) {
    val periodMs = 1000L / request.frameRate.coerceAtLeast(1)
    var index = 0L
    // Waits out a pause; a stopped session ends the stream.
    while (sessionStateObserver.sessionState.first { it != SessionState.PAUSED } == SessionState.RUNNING) {
      if (isPermissionGranted(Manifest.permission.CAMERA)) {
        val frame =
            MediaFrame.newBuilder()
                .setWidth(request.width)
                .setHeight(request.height)
                .setPresentationTimeUs(index * periodMs * 1000)
                .setI420(ByteString.copyFrom(pattern(request.width, request.height, index)))
                .build()
        send(channel, frame.toByteArray())
      }
      index++
      delay(periodMs)
    }
  }

  /** Diagonal stripes that move by a few pixels each frame, over a colour that changes. */
  private fun pattern(width: Int, height: Int, index: Long): ByteArray {
    val lumaSize = width * height
    val chromaSize = ((width + 1) / 2) * ((height + 1) / 2)
    val i420 = ByteArray(lumaSize + 2 * chromaSize)
    for (y in 0 until height) {
      for (x in 0 until width) i420[y * width + x] = ((x + y + index * 4) % 64 * 4).toByte()
    }
    i420.fill((index * 8).toByte(), lumaSize, lumaSize + chromaSize)
    i420.fill((255 - index * 8).toByte(), lumaSize + chromaSize, i420.size)
    return i420
  }

  /** Sends [bytes] as CHUNK_SIZE pieces of FRAME_CHUNK and the last piece as FRAME. */
  private fun send(channel: RemoteChannel, bytes: ByteArray) {
    var offset = 0
    while (bytes.size - offset > CHUNK_SIZE) {
      channel.trySend(TypedBuffer(MESSAGE_TYPE_FRAME_CHUNK, bytes.copyOfRange(offset, offset + CHUNK_SIZE)))
      offset += CHUNK_SIZE
    }
    channel.trySend(TypedBuffer(MESSAGE_TYPE_FRAME, bytes.copyOfRange(offset, bytes.size)))
  }
}
