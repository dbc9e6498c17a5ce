/*
 * Drives the mock glasses from the phone's side over a fake pairing link and checks what their
 * services send back. Each test opens Phone ends on service ids. A Phone queues replies and
 * channel errors alike, so tests can assert the order of arrivals with next and skip stray events
 * with await. Glasses state is changed through the shared DeviceStateTracker, the captouch and the
 * cameraGranted flag, and each change is checked by the message it causes.
 */
package com.meta.wearable.dat.mockdevice

import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.facebook.wearable.datax.typed.ChunkedServiceHandler
import com.google.protobuf.MessageLite
import com.lorletix.snappmanager.CompanionDeviceAppIDOuterClass.CompanionDeviceAppID
import com.lorletix.snappmanager.CompanionDeviceAppLifecycle.CompanionDeviceStartApp
import com.lorletix.snappmanager.CompanionDeviceAppLifecycle.CompanionDeviceStartAppResponse
import com.lorletix.snappmanager.CompanionDeviceErrorCodeOuterClass.CompanionDeviceErrorCode
import com.lorletix.snappmanager.CompanionDeviceInitOuterClass.CompanionDeviceInit
import com.lorletix.snappmanager.CompanionDeviceInitOuterClass.CompanionDeviceInitResponse
import com.lorletix.snappmanager.CompanionDeviceInitOuterClass.CompanionDeviceSubscriptions
import com.lorletix.snappmanager.CompanionDeviceMessageTypeOuterClass.CompanionDeviceMessageType as AppType
import com.meta.coreux.session.experimental.proto.ExperimentalMessageType
import com.meta.coreux.session.experimental.proto.SessionInput
import com.meta.coreux.session.proto.DeviceState
import com.meta.coreux.session.proto.DeviceStateSubscribeRequest
import com.meta.coreux.session.proto.DeviceStateUpdate
import com.meta.coreux.session.proto.MessageType.*
import com.meta.coreux.session.proto.SessionPauseRequest
import com.meta.coreux.session.proto.SessionResumeRequest
import com.meta.coreux.session.proto.SessionStartRequest
import com.meta.coreux.session.proto.SessionStartResponse
import com.meta.coreux.session.proto.SessionStopRequest
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedDevice
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.Capability.*
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaEvent
import com.meta.wearable.dat.dwa.protos.DwaRequest
import com.meta.wearable.dat.dwa.protos.ErrorCode.*
import com.meta.wearable.dat.dwa.protos.StreamEvent
import com.meta.wearable.dat.dwa.protos.StreamRequest
import com.meta.wearable.dat.dwa.protos.StreamRequest.Action
import com.meta.wearable.dat.mockdevice.internal.MockGlassesServicesImpl
import com.meta.wearable.dat.mockdevice.internal.camera.mediastream.MediaFrame
import com.meta.wearable.dat.mockdevice.internal.camera.mediastream.MediaStreamStartRequest
import com.meta.wearable.dat.mockdevice.internal.camera.mediastream.MediaStreamingWarpService as Media
import com.meta.wearable.dat.mockdevice.internal.devicestate.DeviceStateHelpers
import com.meta.wearable.dat.mockdevice.internal.devicestate.DeviceStateTracker
import com.meta.wearable.dat.mockdevice.internal.peerbuildinfo.PeerBuildInfoService
import com.meta.wearable.dat.mockdevice.internal.permissions.PermissionsService
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MockGlassesServicesTest {
  private val link = FakeLinkedDevice()
  private val device = DeviceStateTracker()
  /**
   * Read by the permission lambda given to the glasses, so a test can change the camera grant
   * mid-run; volatile so the change is seen on whichever thread checks it.
   */
  @Volatile private var cameraGranted = true
  /**
   * The version string is what the build-info service answers, checked in the permissions test.
   */
  private val glasses =
      MockGlassesServicesImpl(link, RuntimeEnvironment.getApplication(), "1.2.3", { cameraGranted }, device)

  @After fun unlink() = link.unlink()

  /**
   * Sends a start request and parses the very next arrival, which must be the start response.
   */
  private fun Phone.startSession(id: String): SessionStartResponse {
    send(SESSION_START_REQUEST.ordinal, SessionStartRequest.newBuilder().setSessionId(id).build())
    return SessionStartResponse.parseFrom(next(SESSION_START_RESPONSE.ordinal))
  }

  /**
   * Wraps a StreamRequest with the action in a DwaRequest sent as type 1. Returns the first type-2
   * buffer, skipping type-3 events that arrive in between.
   */
  private fun Phone.dwa(id: String, capability: Capability, action: Action): DwaApiResponse {
    val payload = StreamRequest.newBuilder().setAction(action).build().toByteString()
    send(1, DwaRequest.newBuilder().setMessageId(id).setCapability(capability).setPayload(payload).build())
    return DwaApiResponse.parseFrom(await(2))
  }

  @Test
  fun sessionRequests() {
    for (id in listOf(28, 7009, 6500, Media.SERVICE_ID, PermissionsService.SERVICE_ID, PeerBuildInfoService.SERVICE_ID)) {
      assertTrue(link.simulatedWearableConnection.isRegistered(id))
    }
    val phone = Phone(link, 7009)
    assertEquals(SessionStartResponse.Status.SUCCESS, phone.startSession("s1").status)
    // A stop for another session and a second pause are ignored: the next reply is the next request's.
    phone.send(SESSION_STOP_REQUEST.ordinal, SessionStopRequest.newBuilder().setSessionId("x").build())
    val pause = SessionPauseRequest.newBuilder().setSessionId("s1").build()
    phone.send(SESSION_PAUSE_REQUEST.ordinal, pause)
    phone.next(SESSION_PAUSE_RESPONSE.ordinal)
    phone.send(SESSION_PAUSE_REQUEST.ordinal, pause)
    val resume = SessionResumeRequest.newBuilder().setSessionId("s1").build()
    phone.send(SESSION_RESUME_REQUEST.ordinal, resume)
    phone.next(SESSION_RESUME_RESPONSE.ordinal)
    phone.send(SESSION_RESUME_REQUEST.ordinal, resume)
    // Type 99 is no session message: no buffer comes back, only an UnknownType error through
    // onError. Because it is the next arrival, the duplicate pause and resume and the foreign stop
    // got no reply.
    phone.send(99, resume)
    assertEquals(Error.UnknownType, phone.next())
    phone.send(SESSION_STOP_REQUEST.ordinal, SessionStopRequest.newBuilder().setSessionId("s1").build())
    phone.next(SESSION_STOP_RESPONSE.ordinal)
    // With no session left, doffing sends nothing, and a start is refused while the glasses are off.
    device.doff()
    assertEquals(SessionStartResponse.Status.ERROR_DEVICE_UNAVAILABLE, phone.startSession("s2").status)
  }

  @Test
  fun glassesPauseResumeInputAndStop() {
    val phone = Phone(link, 7009)
    phone.startSession("s1")
    // Power has no method pair like doff/don, so it is made from two lambdas to fit the same (off,
    // on) loop.
    val power = { device.setPoweredOn(false) } to { device.setPoweredOn(true) }
    // Doffing, folding and powering off must each pause the live session, and undoing each must
    // resume it, in that order with nothing in between.
    for ((off, on) in listOf(device::doff to device::don, device::fold to device::unfold, power)) {
      off()
      phone.next(SESSION_PAUSE.ordinal)
      on()
      phone.next(SESSION_RESUME.ordinal)
    }
    // A tap arrives as SESSION_INPUT with GESTURE_TAP and is followed by a SESSION_PAUSE.
    glasses.captouch.tap()
    val input = SessionInput.parseFrom(phone.next(ExperimentalMessageType.SESSION_INPUT.ordinal))
    assertEquals(SessionInput.Gesture.GESTURE_TAP, input.gesture)
    phone.next(SESSION_PAUSE.ordinal)
    // A forward swipe is forwarded as input but pauses nothing: the arrival after it must already
    // be the SESSION_STOP from stop().
    glasses.captouch.gesture(SessionInput.Gesture.GESTURE_SWIPE_FORWARD)
    phone.next(ExperimentalMessageType.SESSION_INPUT.ordinal)
    glasses.captouch.stop()
    phone.next(SESSION_STOP.ordinal)
    // Subscribed: the state now, then each change.
    phone.send(DEVICE_STATE_SUBSCRIBE_REQUEST.ordinal, DeviceStateSubscribeRequest.getDefaultInstance())
    val now = DeviceStateUpdate.parseFrom(phone.next(DEVICE_STATE_UPDATE.ordinal)).deviceState
    assertEquals(DeviceState.DonState.DON_STATE_DONNED, now.donState)
    device.setBatteryLevel(40)
    assertEquals(40, DeviceStateUpdate.parseFrom(phone.next(DEVICE_STATE_UPDATE.ordinal)).deviceState.batteryLevel)
  }

  @Test
  fun dwaRoutingEventsAndHeartbeats() {
    glasses.heartbeatEmitter.setInterval(20)
    // A session is started on its own channel first, and that channel is left unread; the DWA
    // channel works alongside it.
    Phone(link, 7009).startSession("s1")
    val phone = Phone(link, 6500)
    val start = phone.dwa("m1", CAPABILITY_STREAM, Action.ACTION_START)
    assertEquals("m1" to ERROR_CODE_UNSPECIFIED, start.requestMessageId to start.error.code)
    device.doff()
    // Doffing pauses the stream, reported as a type-3 DwaEvent whose payload is a StreamEvent;
    // heartbeats also come as type 3, hence the capability filter.
    val event = phone.await(3) { DwaEvent.parseFrom(it).capability == CAPABILITY_STREAM }
    assertEquals(StreamEvent.State.STATE_PAUSED, StreamEvent.parseFrom(DwaEvent.parseFrom(event).capabilityEventPayload).state)
    val unsupported = phone.dwa("m2", CAPABILITY_UNSPECIFIED, Action.ACTION_START)
    assertEquals("m2" to ERROR_CODE_UNSUPPORTED_CAPABILITY, unsupported.requestMessageId to unsupported.error.code)
    val badAction = phone.dwa("m3", CAPABILITY_STREAM, Action.ACTION_UNSPECIFIED)
    assertEquals(ERROR_CODE_INVALID_REQUEST, badAction.error.code)
    // Bytes sent straight as a type-1 request, which the glasses reject as invalid, are still
    // answered with a type-2 response.
    phone.channel.send(TypedBuffer(1, byteArrayOf(0x0A, 0x05)))
    assertEquals(ERROR_CODE_INVALID_REQUEST, DwaApiResponse.parseFrom(phone.await(2)).error.code)
    // Type 7 draws UnknownType rather than a response. Draining up to that error clears the
    // earlier heartbeats, so the reads below start after it.
    phone.channel.send(TypedBuffer(7, byteArrayOf()))
    while (phone.next() != Error.UnknownType) {}
    // Heartbeats count up; once the link drops, no more sends are tried on the closed channel.
    fun beat() = DwaEvent.parseFrom(phone.await(3) { DwaEvent.parseFrom(it).hasHeartbeat() }).heartbeat.sequenceNumber
    // The left call runs first, so two successive heartbeats must carry consecutive numbers, e.g.
    // 4 then 5.
    assertEquals(beat() + 1, beat())
    link.simulatedWearableConnection.disconnect()
    // Sleeps 150 ms and counts the log lines under the MockDeviceChannel tag; equal counts over
    // two calls mean the second interval logged no failed send.
    fun failedSends() = Thread.sleep(150).let { ShadowLog.getLogsForTag("MockDeviceChannel").size }
    assertEquals(failedSends(), failedSends())
  }

  @Test
  fun appManager() {
    val phone = Phone(link, 28)
    // A default init has no subscriptions, so nothing but the init response follows it.
    phone.send(AppType.RECV_INIT_CHANNEL.number, CompanionDeviceInit.getDefaultInstance())
    val init = CompanionDeviceInitResponse.parseFrom(phone.next(AppType.RESP_INIT_CHANNEL.number))
    assertEquals(CompanionDeviceErrorCode.SNAPP_SUCCESS, init.errorCode)
    // Each app is started, then stopped, and stop reuses the start message and response types.
    // Both answers carry the same code: success for the streaming app, SNAPP_UNSUPPORTED_APP for
    // the unknown one.
    for ((app, code) in listOf(
        CompanionDeviceAppID.WARP_STREAMING_SDK to CompanionDeviceErrorCode.SNAPP_SUCCESS,
        CompanionDeviceAppID.APP_ID_UNKNOWN to CompanionDeviceErrorCode.SNAPP_UNSUPPORTED_APP)) {
      for ((request, response) in listOf(
          AppType.RECV_START_SNAPP to AppType.RESP_START_SNAPP, AppType.RECV_STOP_SNAPP to AppType.RESP_STOP_SNAPP)) {
        phone.send(request.number, CompanionDeviceStartApp.newBuilder().setAppID(app).build())
        assertEquals(code, CompanionDeviceStartAppResponse.parseFrom(phone.next(response.number)).errorCode)
      }
    }
    // Re-initialising with a DEVICE_STATE subscription adds, right after its response, a state
    // message equal to the helper's fake state.
    phone.send(AppType.RECV_INIT_CHANNEL.number,
        CompanionDeviceInit.newBuilder().addSubscriptions(CompanionDeviceSubscriptions.DEVICE_STATE).build())
    phone.next(AppType.RESP_INIT_CHANNEL.number)
    assertEquals(DeviceStateHelpers.fakeDeviceState(),
        DeviceState.parseFrom(phone.next(AppType.SEND_STATE_DEVICE_STATE_START.number)))
    phone.send(AppType.MESSAGE_TYPE_UNKNOWN.number, CompanionDeviceInit.getDefaultInstance())
    assertEquals(Error.UnknownType, phone.next())
  }

  @Test
  fun permissionsBuildInfoAndFramesOnlyWhileRunningAndPermitted() {
    // The camera is refused from the start, so both the permission answer and the DWA start see
    // the refusal.
    cameraGranted = false
    val permissions = Phone(link, PermissionsService.SERVICE_ID)
    // Each query names the permission in UTF-8; the answer's first byte is 1 if granted and 0 if
    // not.
    for ((permission, answer) in listOf("android.permission.CAMERA" to 0, "android.permission.INTERNET" to 1)) {
      permissions.channel.send(TypedBuffer(PermissionsService.MESSAGE_TYPE_QUERY, permission.toByteArray()))
      assertEquals(answer, permissions.next(PermissionsService.MESSAGE_TYPE_ANSWER).get().toInt())
    }
    val buildInfo = Phone(link, PeerBuildInfoService.SERVICE_ID)
    buildInfo.channel.send(TypedBuffer(PeerBuildInfoService.MESSAGE_TYPE_QUERY))
    assertEquals("1.2.3", Charsets.UTF_8.decode(buildInfo.next(PeerBuildInfoService.MESSAGE_TYPE_ANSWER)).toString())

    val session = Phone(link, 7009)
    session.startSession("s1")
    val denied = Phone(link, 6500).dwa("m1", CAPABILITY_STREAM, Action.ACTION_START)
    assertEquals(ERROR_CODE_PERMISSION_DENIED, denied.error.code)
    // The phone's side of the stream, as the program joins it: chunks reassembled by ChunkedServiceHandler.
    val frames = LinkedBlockingQueue<MediaFrame>()
    // A bare Service plays the phone; the handler joins FRAME_CHUNK pieces and passes each
    // completed FRAME message to the handler below.
    val phone = Service(Media.SERVICE_ID)
    ChunkedServiceHandler(phone, setOf(Media.MESSAGE_TYPE_FRAME_CHUNK)).handle(Media.MESSAGE_TYPE_FRAME) {
      object : ChunkedServiceHandler.MessageHandler {
        override fun handle(channel: RemoteChannel, data: ByteBuffer) {
          frames.put(MediaFrame.parseFrom(data))
        }
      }
    }
    val channel = link.simulatedWearableConnection.connect(Media.SERVICE_ID, phone)
    // Each I420 frame has a full-size luma plane and two quarter-size chroma planes: 320 × 240 × 3
    // / 2 = 115200 bytes.
    val request = MediaStreamStartRequest.newBuilder().setWidth(320).setHeight(240).setFrameRate(50).build()
    channel.send(TypedBuffer(Media.MESSAGE_TYPE_START, request.toByteArray()))
    // Waits 100 ms, drops frames already queued from before the change, then reports whether none
    // arrives in the next 300 ms.
    fun quiet(): Boolean {
      Thread.sleep(100)
      frames.clear()
      return frames.poll(300, TimeUnit.MILLISECONDS) == null
    }
    assertTrue(quiet())
    // Frames start once the camera is granted, without a new start request.
    cameraGranted = true
    val first = frames.poll(5, TimeUnit.SECONDS)!!
    assertEquals(320 * 240 * 3 / 2, first.i420.size())
    assertNotEquals(first.i420, frames.poll(5, TimeUnit.SECONDS)!!.i420)
    // Doffing pauses the session, read here from the session channel, and the stream goes quiet
    // until the don.
    device.doff()
    session.next(SESSION_PAUSE.ordinal)
    assertTrue(quiet())
    device.don()
    assertTrue(frames.poll(5, TimeUnit.SECONDS) != null)
    channel.send(TypedBuffer(Media.MESSAGE_TYPE_STOP))
    assertTrue(quiet())
  }
}

/** The phone's end of a channel to one glasses service: what arrives, in order. */
private class Phone(link: FakeLinkedDevice, id: Int) : Service(id) {
  /**
   * Replies and errors share one queue in arrival order, so an error's position among replies can
   * be asserted.
   */
  val inbox = LinkedBlockingQueue<Any>()
  val channel: RemoteChannel = link.simulatedWearableConnection.connect(id, this)

  override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) = inbox.put(buffer)

  override fun onError(channel: RemoteChannel, error: Error) = inbox.put(error)

  fun send(type: Int, message: MessageLite) = channel.send(TypedBuffer(type, message.toByteArray()))

  fun next(): Any = inbox.poll(5, TimeUnit.SECONDS) ?: fail("Nothing arrived")

  /** The next buffer, which must be of [type]. */
  fun next(type: Int): ByteBuffer = (next() as TypedBuffer).also { assertEquals(type, it.type) }.bytes!!

  /** The first buffer of [type] that [where] accepts; others are skipped. */
  fun await(type: Int, where: (ByteBuffer) -> Boolean = { true }): ByteBuffer {
    // The 5 s deadline matters while non-matching arrivals such as heartbeats keep coming; if
    // nothing arrives, next() fails on its own.
    val end = System.nanoTime() + 5_000_000_000
    while (System.nanoTime() < end) {
      val buffer = next() as? TypedBuffer ?: continue
      if (buffer.type == type && where(buffer.bytes!!)) return buffer.bytes!!
    }
    return fail("No buffer of type $type arrived") as Nothing
  }
}
