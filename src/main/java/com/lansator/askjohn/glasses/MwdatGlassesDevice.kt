/*
 * Adapts the Wearables SDK to the app's GlassesDevice interface, so the rest of the app works with
 * its own session, camera, state and frame types. Setup, registration and the camera permission go
 * straight to the SDK; the permission request links an activity-result callback to a suspending
 * call through a shared CompletableDeferred. createSession wraps an SDK session in an inner
 * handle, whose addCamera wraps an SDK camera in another handle. Both handles turn SDK results
 * into Kotlin Result and SDK states into app enums. Camera frames are filtered down to raw planar
 * frames and converted to ARGB bitmaps as they are collected.
 */
package com.lansator.askjohn.glasses

import android.app.Activity
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.meta.wearable.dat.camera.Camera
import com.meta.wearable.dat.camera.addCamera
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.StreamState
import com.meta.wearable.dat.camera.types.VideoQuality
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DatError
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionError
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull

class MwdatGlassesDevice(private val activity: ComponentActivity) : GlassesDevice {

    /**
     * Holds the deferred for the pending permission request; ensureCameraPermission sets it and
     * the launcher callback completes it and then clears it.
     */
    private var permissionResult: CompletableDeferred<DatResult<PermissionStatus, PermissionError>>? = null
    private var permissionLauncher: ActivityResultLauncher<Permission>? = null

    /**
     * Activity-result launchers must be registered before the activity is started, so this object
     * has to be built early in the activity's lifecycle, for example in onCreate.
     */
    init {
        permissionLauncher = activity.registerForActivityResult(
            Wearables.RequestPermissionContract()
        ) { result ->
            permissionResult?.complete(result)
            permissionResult = null
        }
    }

    override suspend fun initialize() {
        Wearables.initialize(activity.applicationContext)
    }

    override suspend fun startRegistration(activity: Activity) {
        Wearables.startRegistration(activity)
    }

    override val isRegistered: Flow<Boolean> get() =
        Wearables.registrationState.map { it == RegistrationState.REGISTERED }

    override suspend fun ensureCameraPermission(activity: Activity): Boolean {
        // A failed status check gives null here, which is handled like "not granted" and leads to
        // a permission request.
        val current = Wearables.checkPermissionStatus(Permission.CAMERA).getOrNull()
        if (current == PermissionStatus.Granted) return true

        val deferred = CompletableDeferred<DatResult<PermissionStatus, PermissionError>>()
        permissionResult = deferred
        // If there is no launcher, the method returns false without waiting. Otherwise launch
        // returns at once, and await below suspends until the callback in init completes this
        // deferred.
        permissionLauncher?.launch(Permission.CAMERA) ?: return false
        return deferred.await().getOrNull() == PermissionStatus.Granted
    }

    override suspend fun createSession(): Result<SessionHandle> {
        return try {
            // getOrElse returns early from createSession with the SDK failure, and an exception
            // thrown by the SDK call is caught below, so callers get a Result in both cases.
            val sdkSession = toKotlinResult(Wearables.createSession(AutoDeviceSelector()))
                .getOrElse { return Result.failure(it) }
            Result.success(SessionHandleImpl(sdkSession))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // ---------- mapping helpers ----------

    private fun toAppFrame(sdkFrame: com.meta.wearable.dat.camera.types.VideoFrame): VideoFrame? {
        // Compressed, codec-config or zero-sized frames give null, and mapNotNull in
        // CameraHandleImpl drops them from the flow.
        if (sdkFrame.isCompressed || sdkFrame.isCodecConfig || sdkFrame.width <= 0 || sdkFrame.height <= 0) {
            return null
        }
        val width = sdkFrame.width
        val height = sdkFrame.height
        // A planar frame has a full-size Y plane plus two quarter-size chroma planes; at 640x480
        // that is 307200 + 76800 + 76800 = 460800 bytes.
        val expectedSize = width * height * 3 / 2
        // duplicate shares the bytes but has its own position, so reading here leaves the SDK
        // buffer's position unchanged.
        val buffer = sdkFrame.buffer.duplicate()
        if (buffer.remaining() < expectedSize) return null
        val i420 = ByteArray(expectedSize)
        buffer.get(i420)

        return VideoFrame(
            bitmap = i420ToBitmap(i420, width, height),
            presentationTimeUs = sdkFrame.presentationTimeUs,
        )
    }

    private fun i420ToBitmap(i420: ByteArray, width: Int, height: Int): Bitmap {
        val ySize = width * height
        val uOffset = ySize
        // At 640x480 the U plane starts at 307200 and the V plane at 384000.
        val vOffset = uOffset + ySize / 4
        val pixels = IntArray(ySize)

        var p = 0
        for (j in 0 until height) {
            // Each chroma sample covers a 2x2 block of pixels. For j=3, i=5 at width 640: uvRow =
            // 1*320 = 320 and uvIndex = 322.
            val uvRow = (j / 2) * (width / 2)
            for (i in 0 until width) {
                val y = (i420[p].toInt() and 0xFF) - 16

                val uvIndex = uvRow + (i / 2)
                val u = (i420[uOffset + uvIndex].toInt() and 0xFF) - 128
                val v = (i420[vOffset + uvIndex].toInt() and 0xFF) - 128

                // The coefficients are fixed-point values scaled by 256. Adding 128 before
                // shifting right by 8 rounds to the nearest integer, and the coerceIn calls below
                // clamp any overshoot into 0..255.
                var r = (y * 298 + v * 409 + 128) shr 8
                var g = (y * 298 - u * 100 - v * 208 + 128) shr 8
                var b = (y * 298 + u * 516 + 128) shr 8

                r = r.coerceIn(0, 255)
                g = g.coerceIn(0, 255)
                b = b.coerceIn(0, 255)

                // Packs the pixel as opaque ARGB to match Bitmap.Config.ARGB_8888.
                pixels[p] = 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
                p++
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun <T, E : DatError> toKotlinResult(result: DatResult<T, E>): Result<T> {
        return result.fold(
            onSuccess = { Result.success(it) },
            onFailure = { _, throwable ->
                Result.failure(throwable ?: Exception("MWDAT failure"))
            }
        )
    }

    /**
     * The when is exhaustive, so a new SDK state stops compilation until it is mapped.
     */
    private fun mapSessionState(s: DeviceSessionState): DeviceState = when (s) {
        DeviceSessionState.IDLE -> DeviceState.IDLE
        DeviceSessionState.STARTING -> DeviceState.STARTING
        DeviceSessionState.STARTED -> DeviceState.STARTED
        DeviceSessionState.PAUSED -> DeviceState.PAUSED
        DeviceSessionState.STOPPING -> DeviceState.STOPPING
        DeviceSessionState.STOPPED -> DeviceState.STOPPED
    }

    private fun mapStreamState(s: StreamState): CameraStreamState = when (s) {
        StreamState.STARTING -> CameraStreamState.STARTING
        StreamState.STARTED -> CameraStreamState.STARTED
        StreamState.STREAMING -> CameraStreamState.STREAMING
        StreamState.PAUSED -> CameraStreamState.PAUSED
        StreamState.STOPPING -> CameraStreamState.STOPPING
        StreamState.STOPPED -> CameraStreamState.STOPPED
        StreamState.CLOSED -> CameraStreamState.CLOSED
    }

    // ---------- wrapper impls ----------

    private inner class SessionHandleImpl(
        private val sdk: DeviceSession,
    ) : SessionHandle {

        override val state: Flow<DeviceState> =
            sdk.state.map { mapSessionState(it) }

        override suspend fun start() { sdk.start() }
        override suspend fun stop() { sdk.stop() }

        override suspend fun addCamera(): Result<CameraHandle> {
            return try {
                // Every camera added through this handle uses the same fixed stream configuration.
                val config = StreamConfiguration(VideoQuality.MEDIUM, 24, false)
                val camera = toKotlinResult(
                    sdk.addCamera(config)
                ).getOrElse { return Result.failure(it) }
                Result.success(CameraHandleImpl(camera))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
    }

    private inner class CameraHandleImpl(
        private val camera: Camera,
    ) : CameraHandle {

        /**
         * Each collector gets its own mapped view of the SDK stream, and frames are converted only
         * while the flow is being collected.
         */
        override val frames: Flow<VideoFrame> =
            camera.stream.videoStream.mapNotNull { toAppFrame(it) }

        override val state: Flow<CameraStreamState> =
            camera.stream.state.map { mapStreamState(it) }

        override suspend fun start() { camera.stream.start() }
        override suspend fun stop() { camera.stream.stop() }
    }
}
