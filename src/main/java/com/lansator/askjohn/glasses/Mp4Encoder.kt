package com.lansator.askjohn.glasses

import java.io.File

/** Encodes frames to an H.264 MP4 file. */
class Mp4Encoder(private val file: File) {
  fun encodeFrame(frame: VideoFrame) {}

  fun finish() {}
}
