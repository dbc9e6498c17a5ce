package com.lansator.askjohn.glasses

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Mp4EncoderTest {
    private val dir = RuntimeEnvironment.getApplication().cacheDir

    private fun frame(color: Int, us: Long) =
        VideoFrame(Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }, us)

    // The host's codec copies its input (I420 here) to the output, and its muxer writes raw samples.
    @Test
    fun framesReachTheFileAsYuvSamplesInOrder() {
        val file = File(dir, "capture.mp4")
        val encoder = Mp4Encoder(file)
        encoder.encodeFrame(frame(Color.RED, 5_000_000))
        encoder.encodeFrame(frame(Color.BLUE, 5_033_333))
        encoder.finish()
        val bytes = file.readBytes().map { it.toInt() and 255 }
        assertEquals(2 * 192, bytes.size)
        // Red: Y 82, U 90, V 240 (16x8 luma, then 8x4 U, then 8x4 V); then blue's Y 41, U 240, V 110.
        assertEquals(listOf(82, 90, 240, 41, 240, 110), listOf(0, 128, 160, 192, 320, 352).map { bytes[it] })
        assertEquals(listOf(82), bytes.subList(0, 128).distinct())

        val none = File(dir, "none.mp4")
        Mp4Encoder(none).finish()
        assertFalse(none.exists())
    }
}
