package com.lansator.askjohn.glasses

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File

/**
 * Encodes frames to an H.264 MP4 file: each Bitmap becomes YUV 4:2:0 input to a MediaCodec
 * video/avc encoder, whose output MediaMuxer writes to [file]. The encoder and the file start with
 * the first frame, whose size (rounded down to even) holds for the rest; times count from it.
 */
class Mp4Encoder(private val file: File) {
  private var codec: MediaCodec? = null
  private lateinit var muxer: MediaMuxer
  private var track = -1
  private var width = 0
  private var height = 0
  private var firstUs = 0L
  private var finished = false
  private val info = MediaCodec.BufferInfo()

  @Synchronized
  fun encodeFrame(frame: VideoFrame) {
    if (finished) return
    val c = codec ?: start(frame)
    val i = c.dequeueInputBuffer(TIMEOUT_US)
    if (i < 0) return // no free input buffer in time: the frame is dropped
    val planes = yuv(frame.bitmap)
    val image = c.getInputImage(i)
    if (image != null) {
      // The codec's own layout (planar or semi-planar), through each plane's strides.
      image.planes.forEachIndexed { p, plane ->
        val w = if (p == 0) width else width / 2
        for (k in planes[p].indices) {
          plane.buffer.put(k / w * plane.rowStride + k % w * plane.pixelStride, planes[p][k])
        }
      }
    } else {
      c.getInputBuffer(i)!!.run { clear(); planes.forEach { put(it) } }
    }
    c.queueInputBuffer(i, 0, width * height * 3 / 2, frame.presentationTimeUs - firstUs, 0)
    drain(end = false)
  }

  /** Ends the stream and closes the file; nothing is written when no frame came. */
  @Synchronized
  fun finish() {
    if (finished) return
    finished = true
    val c = codec ?: return
    val i = c.dequeueInputBuffer(TIMEOUT_US)
    if (i >= 0) c.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    drain(end = true)
    c.stop()
    c.release()
    muxer.stop()
    muxer.release()
  }

  private fun start(frame: VideoFrame): MediaCodec {
    width = frame.bitmap.width and 1.inv()
    height = frame.bitmap.height and 1.inv()
    firstUs = frame.presentationTimeUs
    val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
      setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
      setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4)
      setInteger(MediaFormat.KEY_FRAME_RATE, 30)
      setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
    }
    val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    c.start()
    codec = c
    muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    return c
  }

  /** Y, U and V planes (BT.601, limited range; chroma from each 2x2 block's top-left pixel). */
  private fun yuv(bitmap: Bitmap): List<ByteArray> {
    val px = IntArray(width * height).also { bitmap.getPixels(it, 0, width, 0, 0, width, height) }
    val y = ByteArray(width * height)
    val u = ByteArray(y.size / 4)
    val v = ByteArray(y.size / 4)
    for (k in px.indices) {
      val r = px[k] shr 16 and 255
      val g = px[k] shr 8 and 255
      val b = px[k] and 255
      y[k] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
      val row = k / width
      val col = k % width
      if (row % 2 == 0 && col % 2 == 0) {
        val c = row / 2 * (width / 2) + col / 2
        u[c] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
        v[c] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
      }
    }
    return listOf(y, u, v)
  }

  /** Moves the encoder's output into the muxer; at the end, waits for the end of stream. */
  private fun drain(end: Boolean) {
    val c = codec ?: return
    while (true) {
      val o = c.dequeueOutputBuffer(info, if (end) TIMEOUT_US else 0)
      if (o == MediaCodec.INFO_TRY_AGAIN_LATER) return
      if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
        track = muxer.addTrack(c.outputFormat)
        muxer.start()
      } else if (o >= 0) {
        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
          muxer.writeSampleData(track, c.getOutputBuffer(o)!!, info)
        }
        c.releaseOutputBuffer(o, false)
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
      }
    }
  }

  private companion object {
    const val TIMEOUT_US = 100_000L
  }
}
