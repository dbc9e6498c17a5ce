/*
 * Runs one scripted pass over the mock glasses' services, in order. The session is started, paused
 * and resumed by doffing and donning, tapped and stopped. A DWA stream stop is answered and a
 * heartbeat read. The app manager is initialised with a device-state subscription, and the
 * streaming app is started and stopped. Then the camera permission and the build version are
 * queried. Each service has its own Phone, whose receive skips anything not of the awaited type,
 * so unrelated arrivals such as heartbeats or errors never stall the script.
 */
package com.meta.wearable.dat.mockdevice

import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.google.protobuf.MessageLite
import com.lorletix.snappmanager.CompanionDeviceAppIDOuterClass.CompanionDeviceAppID
import com.lorletix.snappmanager.CompanionDeviceAppLifecycle.CompanionDeviceStartApp
import com.lorletix.snappmanager.CompanionDeviceAppLifecycle.CompanionDeviceStartAppResponse
import com.lorletix.snappmanager.CompanionDeviceInitOuterClass.CompanionDeviceInit
import com.lorletix.snappmanager.CompanionDeviceInitOuterClass.CompanionDeviceInitResponse
import com.lorletix.snappmanager.CompanionDeviceInitOuterClass.CompanionDeviceSubscriptions
import com.lorletix.snappmanager.CompanionDeviceMessageTypeOuterClass.CompanionDeviceMessageType
import com.meta.coreux.session.experimental.proto.ExperimentalMessageType
import com.meta.coreux.session.experimental.proto.SessionInput
import com.meta.coreux.session.proto.DeviceState
import com.meta.coreux.session.proto.MessageType
import com.meta.coreux.session.proto.SessionPause
import com.meta.coreux.session.proto.SessionResume
import com.meta.coreux.session.proto.SessionStartRequest
import com.meta.coreux.session.proto.SessionStartResponse
import com.meta.coreux.session.proto.SessionStopRequest
import com.meta.coreux.session.proto.SessionStopResponse
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedDevice
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaEvent
import com.meta.wearable.dat.dwa.protos.DwaRequest
import com.meta.wearable.dat.dwa.protos.StreamRequest
import com.meta.wearable.dat.mockdevice.internal.MockGlassesServicesImpl
import com.meta.wearable.dat.mockdevice.internal.devicestate.DeviceStateTracker
import com.meta.wearable.dat.mockdevice.internal.peerbuildinfo.PeerBuildInfoService
import com.meta.wearable.dat.mockdevice.internal.permissions.PermissionsService
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Pairs the mock glasses and talks to each of their services from the phone side, printing what
 * comes back. Run with `mvn -q -B test -Dtest=MockGlassesExample`.
 */
@RunWith(RobolectricTestRunner::class)
class MockGlassesExample {
  /** The phone's end of a channel to one glasses service. */
  private class Phone(link: FakeLinkedDevice, id: Int) : Service(id) {
    /**
     * Holds buffers and channel errors alike; receive discards what it is not waiting for.
     */
    private val inbox = LinkedBlockingQueue<Any>()
    val channel: RemoteChannel = link.simulatedWearableConnection.connect(id, this)

    override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) = inbox.put(buffer)

    override fun onError(channel: RemoteChannel, error: Error) = inbox.put(error)

    fun send(type: Int, message: MessageLite) = channel.send(TypedBuffer(type, message.toByteArray()))

    /** The bytes of the next buffer of [type] (others are skipped). */
    fun receive(type: Int): ByteBuffer {
      while (true) {
        // poll returns null after 5 s of silence, and error then throws IllegalStateException;
        // errors and other types are dropped.
        val buffer = inbox.poll(5, TimeUnit.SECONDS) ?: error("No reply of type $type")
        if (buffer is TypedBuffer && buffer.type == type) return buffer.bytes!!
      }
    }
  }

  @Test
  fun pairAndAskEachService() {
    val link = FakeLinkedDevice()
    val wearer = DeviceStateTracker()
    // deviceStateObserver is named because the permission-check parameter before it is left at its
    // default.
    val glasses =
        MockGlassesServicesImpl(link, RuntimeEnvironment.getApplication(), "1.4.2", deviceStateObserver = wearer)

    // Service 7009 takes the session messages, whose types are their enums' ordinals.
    val session = Phone(link, 7009)
    // Unlike the tests, the start request also carries an app id.
    session.send(MessageType.SESSION_START_REQUEST.ordinal,
        SessionStartRequest.newBuilder().setAppId("example").setSessionId("s1").build())
    val started = SessionStartResponse.parseFrom(session.receive(MessageType.SESSION_START_RESPONSE.ordinal))
    println("session start: ${started.status} for ${started.sessionId}")
    // Doffing and donning the wearer pause and resume the live session, each reported with the
    // session id.
    wearer.doff()
    println("doffed: SESSION_PAUSE for ${SessionPause.parseFrom(session.receive(MessageType.SESSION_PAUSE.ordinal)).sessionId}")
    wearer.don()
    println("donned: SESSION_RESUME for ${SessionResume.parseFrom(session.receive(MessageType.SESSION_RESUME.ordinal)).sessionId}")
    // A tap arrives as SESSION_INPUT and then pauses the session, so the stop below ends a paused
    // session.
    glasses.captouch.tap()
    val input = SessionInput.parseFrom(session.receive(ExperimentalMessageType.SESSION_INPUT.ordinal))
    println("tapped: SESSION_INPUT ${input.gesture}, then SESSION_PAUSE for " +
        SessionPause.parseFrom(session.receive(MessageType.SESSION_PAUSE.ordinal)).sessionId)
    // The phone-side stop is answered with SESSION_STOP_RESPONSE naming the session.
    session.send(MessageType.SESSION_STOP_REQUEST.ordinal, SessionStopRequest.newBuilder().setSessionId("s1").build())
    println("session stop: SESSION_STOP_RESPONSE for " +
        SessionStopResponse.parseFrom(session.receive(MessageType.SESSION_STOP_RESPONSE.ordinal)).sessionId)

    val dwa = Phone(link, 6500)
    // A stop sent with no stream started; the response's status is printed whatever it is.
    val payload = StreamRequest.newBuilder().setAction(StreamRequest.Action.ACTION_STOP).build().toByteString()
    dwa.send(1, DwaRequest.newBuilder().setMessageId("m1").setCapability(Capability.CAPABILITY_STREAM).setPayload(payload).build())
    // The response comes back as type 2 on the same channel as the type-1 request.
    val response = DwaApiResponse.parseFrom(dwa.receive(2))
    println("DWA response: ${response.status} for ${response.requestMessageId}")
    // The first type-3 DwaEvent is read for its heartbeat's sequence number, signal quality and
    // battery level.
    val heartbeat = DwaEvent.parseFrom(dwa.receive(3)).heartbeat
    println("DWA heartbeat: #${heartbeat.sequenceNumber} ${heartbeat.signalQuality}, battery ${heartbeat.batteryLevel}")

    // Service 28 carries app-manager messages, typed by enum number.
    val apps = Phone(link, 28)
    apps.send(CompanionDeviceMessageType.RECV_INIT_CHANNEL.number,
        CompanionDeviceInit.newBuilder().addSubscriptions(CompanionDeviceSubscriptions.DEVICE_STATE).build())
    val init = CompanionDeviceInitResponse.parseFrom(apps.receive(CompanionDeviceMessageType.RESP_INIT_CHANNEL.number))
    // Subscribing to DEVICE_STATE in the init makes the glasses send the current state right after
    // the init response.
    val state = DeviceState.parseFrom(apps.receive(CompanionDeviceMessageType.SEND_STATE_DEVICE_STATE_START.number))
    println("app manager init: ${init.errorCode}; device state: ${state.donState}, ${state.hingeState}, battery ${state.batteryLevel}")
    apps.send(CompanionDeviceMessageType.RECV_START_SNAPP.number,
        CompanionDeviceStartApp.newBuilder().setAppID(CompanionDeviceAppID.WARP_STREAMING_SDK).build())
    val app = CompanionDeviceStartAppResponse.parseFrom(apps.receive(CompanionDeviceMessageType.RESP_START_SNAPP.number))
    println("start streaming app: ${app.errorCode}")
    // Stopping reuses the start message and its response type.
    apps.send(CompanionDeviceMessageType.RECV_STOP_SNAPP.number,
        CompanionDeviceStartApp.newBuilder().setAppID(CompanionDeviceAppID.WARP_STREAMING_SDK).build())
    println("stop streaming app: " +
        CompanionDeviceStartAppResponse.parseFrom(apps.receive(CompanionDeviceMessageType.RESP_STOP_SNAPP.number)).errorCode)

    val permissions = Phone(link, PermissionsService.SERVICE_ID)
    // The permission name goes as UTF-8 bytes; the answer's first byte is 1 when granted.
    permissions.channel.send(TypedBuffer(PermissionsService.MESSAGE_TYPE_QUERY, "android.permission.CAMERA".toByteArray()))
    println("camera permission granted: ${permissions.receive(PermissionsService.MESSAGE_TYPE_ANSWER).get() == 1.toByte()}")
    val buildInfo = Phone(link, PeerBuildInfoService.SERVICE_ID)
    buildInfo.channel.send(TypedBuffer(PeerBuildInfoService.MESSAGE_TYPE_QUERY))
    // The answer is the version passed to the constructor, decoded as UTF-8.
    println("firmware: ${Charsets.UTF_8.decode(buildInfo.receive(PeerBuildInfoService.MESSAGE_TYPE_ANSWER))}")
    // Unlinking tears the pairing down once the walk-through is done.
    link.unlink()
  }
}
