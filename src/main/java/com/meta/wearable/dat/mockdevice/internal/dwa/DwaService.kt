/*
 * Runs the mock device's DWA endpoint. Incoming request buffers are parsed into DwaRequest, routed
 * through a CapabilityRouter built from the capability modules, and answered on the same channel
 * as DwaApiResponse buffers. Modules push their own events through sendCapabilityEvent, which
 * wraps them in DwaEvent and sends them on the most recently connected channel. Connect and
 * disconnect callbacks keep that channel current, pass it to the optional channel listener, and on
 * disconnect reset router and module state.
 */
package com.meta.wearable.dat.mockdevice.internal.dwa

import com.facebook.debug.log.BLog
import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.google.protobuf.ByteString
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKMockServiceEventType
import com.meta.wearable.dat.dwa.core.CapabilityModule
import com.meta.wearable.dat.dwa.gateway.routing.CapabilityModuleRegistry
import com.meta.wearable.dat.dwa.gateway.routing.CapabilityRouter
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaEvent
import com.meta.wearable.dat.dwa.protos.DwaRequest
import com.meta.wearable.dat.dwa.protos.ErrorCode
import com.meta.wearable.dat.dwa.protos.ErrorInfo
import com.meta.wearable.dat.dwa.protos.ResponseStatus
import com.meta.wearable.dat.mockdevice.internal.permissions.PermissionBridgeClientImpl
import com.meta.wearable.dat.mockdevice.internal.session.SessionStateObserver
import com.meta.wearable.dat.mockdevice.internal.transport.log
import com.meta.wearable.dat.mockdevice.internal.transport.trySend

/** Service for DWA request-response communication. */
internal class DwaService(
    sessionStateObserver: SessionStateObserver,
    isPermissionGranted: (String) -> Boolean = { true },
    private val channelListener: DwaChannelListener? = null,
    additionalModules: List<CapabilityModule> = emptyList(),
) : Service(6500) {
  companion object {
    private const val TAG = "DwaService"

    private const val MOCK_APP_PACKAGE = "com.meta.wearable.dat.mockdevice"

    /**
     * These are the TypedBuffer type tags: requests come in, and responses and events go out. Type
     * 3 equals the value DwaHeartbeatEmitter uses, so heartbeats and capability events travel in
     * one event stream.
     */
    private const val MESSAGE_TYPE_DWA_REQUEST = 1
    private const val MESSAGE_TYPE_DWA_RESPONSE = 2
    private const val MESSAGE_TYPE_DWA_EVENT = 3
  }

  // Each module gets sendCapabilityEvent as its outbound path, so its events only leave while
  // activeChannel is set.
  private val moduleRegistry = CapabilityModuleRegistry(
      createCapabilityModules(
          sendCapabilityEvent = ::sendCapabilityEvent,
          sessionStateObserver = sessionStateObserver,
          isPermissionGranted = isPermissionGranted,
          additionalModules = additionalModules,
      ),
  )

  // The router dispatches through the registry's handler map, and it checks permissions with the
  // same isPermissionGranted predicate that the modules receive.
  private val capabilityRouter =
      CapabilityRouter(
          handlers = moduleRegistry.createHandlerMap(),
          permissionBridgeClient = PermissionBridgeClientImpl(isPermissionGranted),
      ).apply { setConnectedAppPackage(MOCK_APP_PACKAGE) }

  // The channel passed to [onConnected]. Held so [onDisconnected] can safely ignore stale
  // invocations when a new app instance has already connected.
  @Volatile private var activeChannel: RemoteChannel? = null

  // A newer connection simply replaces activeChannel without closing the previous one. That older
  // channel's later disconnect is filtered out in onDisconnected.
  override fun onConnected(channel: RemoteChannel) {
    BLog.d(TAG, "New connection. Channel id=${channel.id}")
    activeChannel = channel
    channelListener?.bindChannel(channel)
    log(true, WearablesSDKMockServiceEventType.SERVICE_CONNECT)
  }

  override fun onDisconnected(channel: RemoteChannel) {
    BLog.d(TAG, "Channel disconnected. Channel id=${channel.id}")

    // For example, app A connects, then app B connects, then A's disconnect arrives. A is no
    // longer activeChannel, so B's binding and all module state survive.
    if (activeChannel != channel) {
      BLog.d(TAG, "Ignoring stale channel disconnect")
      return
    }

    // Clearing the channel first makes sendCapabilityEvent drop events at once, before the
    // listener is unbound and routes and modules are reset.
    activeChannel = null
    channelListener?.bindChannel(null)
    capabilityRouter.deactivateAll()
    moduleRegistry.onDisconnect()

    log(true, WearablesSDKMockServiceEventType.SERVICE_DISCONNECT)
  }

  override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) {
    // Only requests are accepted. Any other type is answered with Error.UnknownType rather than a
    // DwaApiResponse.
    if (buffer.type != MESSAGE_TYPE_DWA_REQUEST) {
      BLog.d(TAG, "Unsupported message type: ${buffer.type}")
      channel.trySend(Error.UnknownType)
      log(
          false,
          WearablesSDKMockServiceEventType.HANDLE_MESSAGE,
          errorMessage = "Unsupported message type: ${buffer.type}",
      )
      return
    }

    val request =
        try {
          DwaRequest.parseFrom(buffer.bytes)
        } catch (e: Exception) {
          BLog.e(TAG, "Failed to parse DwaRequest", e)
          sendResponse(
              channel,
              DwaApiResponse.newBuilder()
                  .setRequestMessageId("")
                  .setStatus(ResponseStatus.RESPONSE_STATUS_ERROR)
                  .setError(
                      ErrorInfo.newBuilder()
                          .setCode(ErrorCode.ERROR_CODE_INVALID_REQUEST)
                          .setMessage("Invalid DWA request payload")
                          .setRecoverable(false)
                          .build(),
                  )
                  .build(),
          )
          return
        }

    // Each parsed request gets exactly one reply, whatever response the router returns.
    val response = capabilityRouter.route(request)
    sendResponse(channel, response)
  }

  private fun sendResponse(channel: RemoteChannel, response: DwaApiResponse) {
    channel.trySend(TypedBuffer(MESSAGE_TYPE_DWA_RESPONSE, response.toByteArray()))
  }

  internal fun sendCapabilityEvent(capability: Capability, capabilityEventPayload: ByteArray) {
    // Events raised while no channel is connected are dropped, not queued.
    val activeChannel = this.activeChannel ?: return
    val event =
        DwaEvent.newBuilder()
            .setCapability(capability)
            .setCapabilityEventPayload(ByteString.copyFrom(capabilityEventPayload))
            .build()

    activeChannel.trySend(TypedBuffer(MESSAGE_TYPE_DWA_EVENT, event.toByteArray()))
  }
}
