/*
 * Simulates the glasses' app-manager endpoint. It reads each incoming typed buffer's type number
 * and sends it to the init, start or stop handler. Each handler parses a protobuf payload and
 * answers on the same channel. Init and start/stop for the two streaming app IDs always succeed.
 * Other app IDs get SNAPP_UNSUPPORTED_APP, and other message types get Error.UnknownType. Failures
 * are also reported through the analytics log. No per-channel state is kept, so every message is
 * handled on its own.
 */
package com.meta.wearable.dat.mockdevice.internal.appmanager

import com.facebook.debug.log.BLog
import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKMockServiceEventType
import com.meta.wearable.dat.core.internal.types.DatErrorAnalytics
import com.meta.wearable.dat.mockdevice.internal.MockDeviceError
import com.meta.wearable.dat.mockdevice.internal.devicestate.DeviceStateHelpers
import com.meta.wearable.dat.mockdevice.internal.transport.log
import com.meta.wearable.dat.mockdevice.internal.transport.trySend
import com.lorletix.snappmanager.CompanionDeviceAppIDOuterClass.CompanionDeviceAppID
import com.lorletix.snappmanager.CompanionDeviceAppLifecycle.CompanionDeviceStartApp
import com.lorletix.snappmanager.CompanionDeviceAppLifecycle.CompanionDeviceStartAppResponse
import com.lorletix.snappmanager.CompanionDeviceErrorCodeOuterClass.CompanionDeviceErrorCode
import com.lorletix.snappmanager.CompanionDeviceInitOuterClass.CompanionDeviceInit
import com.lorletix.snappmanager.CompanionDeviceInitOuterClass.CompanionDeviceInitResponse
import com.lorletix.snappmanager.CompanionDeviceInitOuterClass.CompanionDeviceSubscriptions
import com.lorletix.snappmanager.CompanionDeviceMessageTypeOuterClass.CompanionDeviceMessageType

class SmartglassesAppmanagerService : Service(28) {
  private companion object {
    private const val TAG = "SGAppmanagerMockService"
  }

  /**
   * Connect and disconnect only log and record analytics events. No setup or teardown is tied to
   * them.
   */
  override fun onConnected(channel: RemoteChannel) {
    BLog.d(TAG, "New connection. Channel id=${channel.id}")
    log(true, WearablesSDKMockServiceEventType.SERVICE_CONNECT)
  }

  override fun onDisconnected(channel: RemoteChannel) {
    BLog.d(TAG, "Channel disconnected. Channel id=${channel.id}")
    log(true, WearablesSDKMockServiceEventType.SERVICE_DISCONNECT)
  }

  /**
   * Any exception thrown while parsing the payload or sending the reply is caught here, so a
   * malformed message or a closed channel cannot escape into the connection's receive path.
   */
  override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) {
    try {
      handleMessage(channel, buffer)
    } catch (e: Exception) {
      // Channel may have been closed - log but don't propagate
      BLog.e(TAG, "Error handling message on channel ${channel.id} (likely closed): ${e.message}")
    }
  }

  private fun handleMessage(channel: RemoteChannel, buffer: TypedBuffer) {
    // For a number that is not in the enum, forNumber returns null, and null falls through to the
    // else branch below.
    val type = CompanionDeviceMessageType.forNumber(buffer.type)
    BLog.d(TAG, "Received message with type=$type")
    when (type) {
      CompanionDeviceMessageType.RECV_INIT_CHANNEL -> handleInitChannel(channel, buffer)
      CompanionDeviceMessageType.RECV_START_SNAPP -> handleStartSnapp(channel, buffer)
      CompanionDeviceMessageType.RECV_STOP_SNAPP -> handleStopSnapp(channel, buffer)
      else -> {
        val message = "Unsupported message type=$type"
        BLog.d(TAG, message)
        // An unsupported type gets only a generic Error.UnknownType reply, not a typed response,
        // and is recorded as a failed HANDLE_MESSAGE event.
        channel.trySend(Error.UnknownType)
        log(
            false,
            WearablesSDKMockServiceEventType.HANDLE_MESSAGE,
            DatErrorAnalytics.fromDatError(
                    MockDeviceError.APP_MANAGEMENT_UNSUPPORTED_MESSAGE_TYPE)
                .withInternalError(message),
            message)
      }
    }
  }

  private fun handleInitChannel(channel: RemoteChannel, buffer: TypedBuffer) {
    val init = CompanionDeviceInit.parseFrom(buffer.bytes)
    BLog.d(TAG, "Init channel with subscriptions: ${init.subscriptionsList}")

    // always success
    val response =
        CompanionDeviceInitResponse.newBuilder()
            .setErrorCode(CompanionDeviceErrorCode.SNAPP_SUCCESS)
            .build()

    // The init response is sent before any device state, so the client sees RESP_INIT_CHANNEL
    // first.
    channel.trySend(
        TypedBuffer(
            CompanionDeviceMessageType.RESP_INIT_CHANNEL.number, response.toByteArray()))

    BLog.d(TAG, "Channel initialized successfully")

    // Device state is pushed only when the client asked for it. For example, an init with an empty
    // subscription list gets just the response.
    if (CompanionDeviceSubscriptions.DEVICE_STATE in init.subscriptionsList) {
      // send fake device state upon successful channel init if we have the proper subscription
      val state = DeviceStateHelpers.fakeDeviceState()
      channel.send(
          TypedBuffer(
              CompanionDeviceMessageType.SEND_STATE_DEVICE_STATE_START.number,
              state.toByteArray()))
      BLog.d(TAG, "Sent fake device state")
    }
  }

  private fun handleStartSnapp(channel: RemoteChannel, buffer: TypedBuffer) {
    val app = CompanionDeviceStartApp.parseFrom(buffer.bytes)
    BLog.d(TAG, "Start SNAPP request for appID=${app.appID}")
    // Both STREAMING_SDK and WARP_STREAMING_SDK are accepted with the same success reply, and no
    // app is actually launched.
    when (app.appID) {
      CompanionDeviceAppID.STREAMING_SDK,
      CompanionDeviceAppID.WARP_STREAMING_SDK -> {
        // always success
        val response =
            CompanionDeviceStartAppResponse.newBuilder()
                .setErrorCode(CompanionDeviceErrorCode.SNAPP_SUCCESS)
                .build()

        channel.send(
            TypedBuffer(
                CompanionDeviceMessageType.RESP_START_SNAPP.number, response.toByteArray()))

        BLog.d(TAG, "StreamingSDK started successfully")
      }
      else -> {
        // A rejected app still gets a RESP_START_SNAPP reply, carrying SNAPP_UNSUPPORTED_APP, so
        // the caller always receives an answer.
        val message = "Unsupported appID=${app.appID}"
        BLog.d(TAG, message)
        val response =
            CompanionDeviceStartAppResponse.newBuilder()
                .setErrorCode(CompanionDeviceErrorCode.SNAPP_UNSUPPORTED_APP)
                .build()
        channel.send(
            TypedBuffer(
                CompanionDeviceMessageType.RESP_START_SNAPP.number, response.toByteArray()))
        log(
            false,
            WearablesSDKMockServiceEventType.HANDLE_MESSAGE,
            DatErrorAnalytics.fromDatError(
                    MockDeviceError.APP_MANAGEMENT_UNSUPPORTED_APP_ID)
                .withInternalError(message),
            message)
      }
    }
  }

  /**
   * The stop payload is parsed with the start-app message type, so only its appID field is read.
   */
  private fun handleStopSnapp(channel: RemoteChannel, buffer: TypedBuffer) {
    // TODO: Distinguish between START_SNAPP and STOP_SNAPP
    val app = CompanionDeviceStartApp.parseFrom(buffer.bytes)
    BLog.d(TAG, "Stop SNAPP request for appID=${app.appID}")
    when (app.appID) {
      // Stop acknowledges both streaming app IDs, as start does. Any other ID gets
      // SNAPP_UNSUPPORTED_APP.
      CompanionDeviceAppID.STREAMING_SDK,
      CompanionDeviceAppID.WARP_STREAMING_SDK -> {
        // always success
        val response =
            CompanionDeviceStartAppResponse.newBuilder()
                .setErrorCode(CompanionDeviceErrorCode.SNAPP_SUCCESS)
                .build()

        // The body is built with the start-response builder, but the buffer is tagged
        // RESP_STOP_SNAPP so the client can tell it apart from a start reply.
        channel.send(
            TypedBuffer(
                CompanionDeviceMessageType.RESP_STOP_SNAPP.number, response.toByteArray()))

        BLog.d(TAG, "StreamingSDK stopped successfully")
      }
      else -> {
        val message = "Unsupported appID=${app.appID}"
        BLog.d(TAG, message)
        val response =
            CompanionDeviceStartAppResponse.newBuilder()
                .setErrorCode(CompanionDeviceErrorCode.SNAPP_UNSUPPORTED_APP)
                .build()
        channel.send(
            TypedBuffer(
                CompanionDeviceMessageType.RESP_STOP_SNAPP.number, response.toByteArray()))
        // As with start, a rejected stop is logged as a failed HANDLE_MESSAGE event with
        // APP_MANAGEMENT_UNSUPPORTED_APP_ID.
        log(
            false,
            WearablesSDKMockServiceEventType.HANDLE_MESSAGE,
            DatErrorAnalytics.fromDatError(
                    MockDeviceError.APP_MANAGEMENT_UNSUPPORTED_APP_ID)
                .withInternalError(message),
            message)
      }
    }
  }
}
