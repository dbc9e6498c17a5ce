package com.lansator.askjohn.glasses

import android.graphics.Bitmap

/** One decoded camera frame, with its presentation time in microseconds. */
data class VideoFrame(val bitmap: Bitmap, val presentationTimeUs: Long)
