/*
 * Tests MwdatGlassesDevice and SessionManager against mock glasses on a fake link, with a
 * DeviceStateTracker driving don and doff. Each test pairs glasses as needed and starts a
 * SessionManager whose callbacks record frames and pause, resume and stop events. It then polls
 * those records with waitFor while draining the main looper. A camera built into this file sends
 * malformed and split frames to test decoding.
 */
package com.lansator.askjohn.glasses

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.google.protobuf.ByteString
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedDevice
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.mockdevice.internal.MockGlassesServicesImpl
import com.meta.wearable.dat.mockdevice.internal.camera.mediastream.MediaFrame
import com.meta.wearable.dat.mockdevice.internal.devicestate.DeviceStateTracker
import com.meta.wearable.dat.mockdevice.internal.session.SessionState
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlassesDeviceTest {
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
    private val activity: ComponentActivity = controller.get()
    // Built before the activity starts, as its result launcher requires.
    private val device = MwdatGlassesDevice(activity).also { controller.start().resume() }
    private val tracker = DeviceStateTracker()
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Copy-on-write lists, because they are filled from the Default-dispatcher scope and read by
     * the test thread.
     */
    private val frames = CopyOnWriteArrayList<VideoFrame>()
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var manager: SessionManager

    @After
    fun unlink() {
        scope.cancel()
        // Unlinks every fake device still linked so that no glasses carry over into the next test.
        FakeLinkedDevice.linked.forEach { it.unlink() }
    }

    /**
     * Puts mock glasses with firmware 1.0 on the link; their permission predicate returns granted
     * for every permission, and the shared tracker drives their don state.
     */
    private fun pair(granted: Boolean = true, link: FakeLinkedDevice = FakeLinkedDevice()) =
        MockGlassesServicesImpl(link, activity, "1.0", { granted }, tracker)

    /**
     * Builds a fresh SessionManager on each call and returns the Result of its start.
     */
    private fun start(): Result<Unit> = runBlocking {
        manager = SessionManager(device, scope, { frames += it }, { events += "paused" }, { events += "resumed" },
            { events += "stopped" })
        manager.start()
    }

    /**
     * Polls every 10 ms for up to 5 seconds, idling the main looper on each pass so main-thread
     * work can finish; the failure message names what was awaited.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun registrationGoesThroughTheCompanionApp() = runBlocking {
        device.initialize()
        assertFalse(device.isRegistered.first())
        device.startRegistration(activity)
        // Registration launches the companion app's register action, and after it the device
        // reports registered.
        assertEquals(Wearables.ACTION_REGISTER, shadowOf(activity).nextStartedActivity.action)
        assertTrue(device.isRegistered.first())
    }

    @Test
    fun cameraPermissionIsAskedOfTheGlassesThenOfTheGrantScreen() {
        // Runs on the main dispatcher, which waitFor drives by idling the main looper.
        fun ensure() = CoroutineScope(Dispatchers.Main).async { device.ensureCameraPermission(activity) }
        val link = FakeLinkedDevice()
        pair(granted = true, link = link)
        val granted = ensure()
        waitFor("the glasses' answer") { granted.isCompleted }
        assertTrue(granted.getCompleted())
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // The first glasses are unlinked before glasses that refuse are paired.
        link.unlink()
        pair(granted = false)
        // The grant screen decides the result: cancelled gives false and OK gives true.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            val asked = ensure()
            var screen: Intent? = null
            waitFor("the grant screen") { shadowOf(activity).nextStartedActivityForResult?.intent?.also { screen = it } != null }
            assertEquals(Wearables.ACTION_REQUEST_PERMISSION, screen!!.action)
            shadowOf(activity).receiveResult(screen, result, null)
            waitFor("the grant result") { asked.isCompleted }
            assertEquals(result == Activity.RESULT_OK, asked.getCompleted())
        }
    }

    @Test
    fun noLinkedGlassesFailsTheStart() {
        assertTrue(start().isFailure)
    }

    @Test
    fun framesFromTheMockCameraArriveAsBitmapsUntilTheAppStops() {
        val glasses = pair()
        assertTrue(start().isSuccess)
        waitFor("two frames") { frames.size >= 2 }
        val (a, b) = frames
        assertEquals(640, a.bitmap.width)
        assertEquals(480, a.bitmap.height)
        // The mock camera's picture is a pattern, not one colour.
        assertTrue((0 until 640).map { a.bitmap.getPixel(it, 0) }.toSet().size > 1)
        assertTrue(b.presentationTimeUs > a.presentationTimeUs)
        runBlocking { manager.stop() }
        // Stopping the manager also stops the session on the glasses.
        waitFor("the glasses' session to stop") { glasses.remoteSessionService.sessionState.value == SessionState.STOPPED }
    }

    @Test
    fun doffingPausesAndDonningResumes() {
        pair()
        start()
        waitFor("a frame") { frames.isNotEmpty() }
        tracker.doff()
        // The lists must match exactly, so a doff pauses without stopping.
        waitFor("onPaused") { events == listOf("paused") }
        tracker.don()
        waitFor("onResumed") { events == listOf("paused", "resumed") }
    }

    @Test
    fun theGlassesStoppingOrRefusingTheSessionStopsTheStream() {
        val glasses = pair()
        start()
        waitFor("a frame") { frames.isNotEmpty() }
        glasses.remoteSessionService.stop()
        waitFor("onStopped") { events == listOf("stopped") }

        // Doffed glasses refuse the next session: start still succeeds, and onStopped follows.
        tracker.doff()
        assertTrue(start().isSuccess)
        waitFor("onStopped after a refused start") { events == listOf("stopped", "stopped") }
    }

    @Test
    fun aDroppedLinkClosesTheStreamAndStopsTheSession() = runBlocking<Unit> {
        val link = FakeLinkedDevice()
        pair(link = link)
        val session = device.createSession().getOrThrow()
        val camera = session.addCamera().getOrThrow()
        // Drives the session and camera directly; unlinking mid-stream must close the camera and
        // stop the session within 5 seconds.
        withTimeout(5_000) {
            session.start()
            camera.start()
            camera.state.first { it == CameraStreamState.STREAMING }
            link.unlink()
            camera.state.first { it == CameraStreamState.CLOSED }
            session.state.first { it == DeviceState.STOPPED }
        }
    }

    @Test
    fun i420FramesTurnIntoPixelsAndShortOrEmptyFramesAreDropped() {
        val link = FakeLinkedDevice()
        pair(link = link)
        // Frames then come from this camera, since every frame checked below is 4 pixels wide.
        link.simulatedWearableConnection.register(OneColourCamera())
        start()
        waitFor("three frames") { frames.size >= 3 }
        for (frame in frames) {
            // Of each three frames sent, with pts n, n+1 and n+2, only the third is complete, so
            // every kept timestamp is 2 mod 3.
            assertEquals(2L, frame.presentationTimeUs % 3)
            assertEquals(4, frame.bitmap.width)
            // Y 128, U 64, V 192 in BT.601 limited range.
            assertEquals(0xFFE96701.toInt(), frame.bitmap.getPixel(3, 3))
        }
    }

    /**
     * Glasses camera for the rules: on start it sends, every 10 ms, a 4x4 frame too short for its
     * size, one of no width, and a 4x4 frame of one colour in two chunks, until the link closes.
     */
    private class OneColourCamera : Service(7020) {
        /**
         * Only a type-1 message starts the stream, and other types get no reply.
         */
        override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) {
            if (buffer.type != 1) return
            // A daemon thread, so a stream that never ends does not hold up the JVM.
            thread(isDaemon = true) {
                var n = 0L
                // The loop has no exit of its own; it stops when a send throws, and runCatching
                // swallows that exception.
                runCatching {
                    while (true) {
                        // A 4x4 I420 frame needs 24 bytes, 16 for luma and 4 each for U and V, but
                        // this one has 10.
                        channel.send(TypedBuffer(3, *frame(4, n++, ByteArray(10))))
                        channel.send(TypedBuffer(3, *frame(0, n++, ByteArray(24))))
                        val good = frame(4, n++, ByteArray(16) { 128.toByte() } + ByteArray(4) { 64 } + ByteArray(4) { 192.toByte() })
                        // The good frame's serialized bytes go as a type-4 chunk of the first 10,
                        // then the rest as type 3, so the receiver must join them.
                        channel.send(TypedBuffer(4, *good.copyOfRange(0, 10)))
                        channel.send(TypedBuffer(3, *good.copyOfRange(10, good.size)))
                        Thread.sleep(10)
                    }
                }
            }
        }

        /**
         * Height is fixed at 4, and the frame is serialized as a MediaFrame protobuf.
         */
        private fun frame(width: Int, pts: Long, i420: ByteArray) = MediaFrame.newBuilder().setWidth(width).setHeight(4)
            .setPresentationTimeUs(pts).setI420(ByteString.copyFrom(i420)).build().toByteArray()
    }
}
