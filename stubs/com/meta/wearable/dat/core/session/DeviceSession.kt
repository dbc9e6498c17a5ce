// Stand-in for the glasses SDK's device session (outside code, not served by any registry): it
// speaks the glasses' session protocol (stubs/proto/session.proto; buffer types are MessageType
// ordinals) with their session service over the link.
package com.meta.wearable.dat.core.session

import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.meta.coreux.session.proto.MessageType
import com.meta.coreux.session.proto.SessionStartRequest
import com.meta.coreux.session.proto.SessionStartResponse
import com.meta.coreux.session.proto.SessionStopRequest
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedDevice
import com.meta.wearable.dat.core.Wearables
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class DeviceSessionState {
  IDLE,
  STARTING,
  STARTED,
  PAUSED,
  STOPPING,
  STOPPED,
}

class DeviceSession(val device: FakeLinkedDevice) {
  private val mutableState = MutableStateFlow(DeviceSessionState.IDLE)
  val state: StateFlow<DeviceSessionState> = mutableState
  @Volatile private var channel: RemoteChannel? = null
  @Volatile private var sessionId = ""

  private val phone =
      object : Service(SESSION_SERVICE) {
        override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) {
          when (buffer.type) {
            MessageType.SESSION_START_RESPONSE.ordinal -> {
              val status = SessionStartResponse.parseFrom(buffer.bytes).status
              val started = status == SessionStartResponse.Status.SUCCESS
              mutableState.compareAndSet(
                  DeviceSessionState.STARTING,
                  if (started) DeviceSessionState.STARTED else DeviceSessionState.STOPPED,
              )
            }
            MessageType.SESSION_PAUSE.ordinal ->
                mutableState.compareAndSet(DeviceSessionState.STARTED, DeviceSessionState.PAUSED)
            MessageType.SESSION_RESUME.ordinal ->
                mutableState.compareAndSet(DeviceSessionState.PAUSED, DeviceSessionState.STARTED)
            MessageType.SESSION_STOP.ordinal -> mutableState.value = DeviceSessionState.STOPPED
            MessageType.SESSION_STOP_RESPONSE.ordinal -> channel.close()
          }
        }

        override fun onDisconnected(channel: RemoteChannel) {
          if (this@DeviceSession.channel !== channel) return
          this@DeviceSession.channel = null
          mutableState.value = DeviceSessionState.STOPPED
        }
      }

  /** Asks the glasses to start a session; [state] follows their answer. */
  fun start() {
    val ch = channel ?: device.simulatedWearableConnection.connect(SESSION_SERVICE, phone).also { channel = it }
    sessionId = UUID.randomUUID().toString()
    mutableState.value = DeviceSessionState.STARTING
    val request = SessionStartRequest.newBuilder().setAppId(Wearables.appId).setSessionId(sessionId).build()
    ch.send(TypedBuffer(MessageType.SESSION_START_REQUEST.ordinal, *request.toByteArray()))
  }

  /** Asks the glasses to stop the session, then leaves the link; STOPPED once they have. */
  fun stop() {
    val ch = channel ?: return
    val live = mutableState.value
    if (live != DeviceSessionState.STARTING && live != DeviceSessionState.STARTED && live != DeviceSessionState.PAUSED) {
      ch.close()
      return
    }
    mutableState.value = DeviceSessionState.STOPPING
    val request = SessionStopRequest.newBuilder().setSessionId(sessionId).build()
    ch.send(TypedBuffer(MessageType.SESSION_STOP_REQUEST.ordinal, *request.toByteArray()))
  }

  private companion object {
    const val SESSION_SERVICE = 7009
  }
}
