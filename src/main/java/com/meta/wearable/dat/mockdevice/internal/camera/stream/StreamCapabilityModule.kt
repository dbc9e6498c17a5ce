/*
 * handleRequest parses the payload, sends START to start and STOP to deactivate, and reports every
 * outcome as a DwaApiResponse rather than throwing. The only shared state is events, the collector
 * job, which is read and replaced under synchronized(this). The job runs in an application scope
 * on the IO dispatcher, so sendEvent is called from that pool, not the caller's thread.
 */
package com.meta.wearable.dat.mockdevice.internal.camera.stream

import android.Manifest
import com.facebook.wearable.common.concurrency.coroutines.WearableCoroutineScopes
import com.facebook.wearable.common.concurrency.coroutines.WearableDispatchers
import com.google.protobuf.InvalidProtocolBufferException
import com.meta.wearable.dat.dwa.core.CapabilityModule
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaRequest
import com.meta.wearable.dat.dwa.protos.ErrorCode
import com.meta.wearable.dat.dwa.protos.ErrorInfo
import com.meta.wearable.dat.dwa.protos.ResponseStatus
import com.meta.wearable.dat.dwa.protos.StreamEvent
import com.meta.wearable.dat.dwa.protos.StreamRequest
import com.meta.wearable.dat.mockdevice.internal.session.SessionState
import com.meta.wearable.dat.mockdevice.internal.session.SessionStateObserver
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * The DWA stream capability of the mock glasses. A START (camera permission granted, a session
 * running or paused) makes the stream active: each later change of the session state then goes out
 * through [sendEvent] as a [StreamEvent], until the session stops, a STOP or [deactivate].
 */
internal class StreamCapabilityModule(
    private val sessionStateObserver: SessionStateObserver,
    private val isPermissionGranted: (String) -> Boolean,
    private val sendEvent: (ByteArray) -> Unit,
) : CapabilityModule {
  /**
   * The required permission is declared here, and start checks it again itself before activating.
   */
  override val capability: Capability = Capability.CAPABILITY_STREAM
  override val requiredPermission: String = Manifest.permission.CAMERA

  private val scope = WearableCoroutineScopes.applicationScopeOf(WearableDispatchers.io())
  /**
   * Null before the first START; a cancelled or finished job stays here until the next START
   * replaces it.
   */
  private var events: Job? = null

  override fun handleRequest(request: DwaRequest): DwaApiResponse {
    val action =
        try {
          StreamRequest.parseFrom(request.payload).action
        } catch (e: InvalidProtocolBufferException) {
          // A payload that is not a StreamRequest is answered with INVALID_REQUEST instead of
          // throwing.
          return error(ErrorCode.ERROR_CODE_INVALID_REQUEST, "Invalid stream request payload")
        }
    return when (action) {
      StreamRequest.Action.ACTION_START -> start()
      // The success response is built before deactivate runs; a STOP with nothing active still
      // succeeds.
      StreamRequest.Action.ACTION_STOP -> success().also { deactivate() }
      else -> error(ErrorCode.ERROR_CODE_INVALID_REQUEST, "Unsupported stream action: $action")
    }
  }

  override fun deactivate() {
    // Leaves events set; its isActive is then false, so the next START launches a fresh job.
    synchronized(this) { events?.cancel() }
  }

  private fun start(): DwaApiResponse {
    if (!isPermissionGranted(Manifest.permission.CAMERA)) {
      return error(ErrorCode.ERROR_CODE_PERMISSION_DENIED, "Camera permission not granted")
    }
    synchronized(this) {
      // Only STOPPED is refused, so a START while PAUSED succeeds and events start flowing.
      if (sessionStateObserver.sessionState.value == SessionState.STOPPED) {
        return error(ErrorCode.ERROR_CODE_INVALID_STATE, "No session running")
      }
      // A repeated START while the job is alive reuses it, so each change is sent once; it still
      // returns success.
      if (events?.isActive != true) {
        // Undispatched, so the flow is watched before the response goes out and no change is lost.
        events =
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
              // drop(1) skips the current value that collecting a StateFlow replays at once. So a
              // START during RUNNING, followed by a pause, sends exactly one STATE_PAUSED event.
              sessionStateObserver.sessionState.drop(1).collect { state ->
                sendEvent(StreamEvent.newBuilder().setState(state.toStreamState()).build().toByteArray())
                // cancel() here cancels the launched coroutine's own scope, ending the job after
                // the STOPPED event has been sent.
                if (state == SessionState.STOPPED) cancel()
              }
            }
      }
    }
    return success()
  }

  /**
   * Used as an expression, the when must cover every SessionState, so a new state fails to compile
   * until it is mapped.
   */
  private fun SessionState.toStreamState(): StreamEvent.State =
      when (this) {
        SessionState.RUNNING -> StreamEvent.State.STATE_STREAMING
        SessionState.PAUSED -> StreamEvent.State.STATE_PAUSED
        SessionState.STOPPED -> StreamEvent.State.STATE_STOPPED
      }

  private fun success(): DwaApiResponse =
      DwaApiResponse.newBuilder().setStatus(ResponseStatus.RESPONSE_STATUS_SUCCESS).build()

  private fun error(code: ErrorCode, message: String): DwaApiResponse =
      DwaApiResponse.newBuilder()
          .setStatus(ResponseStatus.RESPONSE_STATUS_ERROR)
          .setError(ErrorInfo.newBuilder().setCode(code).setMessage(message))
          .build()
}
