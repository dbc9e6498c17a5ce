package com.meta.wearable.dat.mockdevice.internal.camera.mediastream

import android.content.Context
import com.facebook.wearable.datax.Service
import com.meta.wearable.dat.mockdevice.internal.session.SessionStateObserver

/** The mock glasses' camera stream. */
internal class MediaStreamingWarpService(
    private val appContext: Context,
    private val sessionStateObserver: SessionStateObserver,
    private val isPermissionGranted: (String) -> Boolean,
) : Service(SERVICE_ID) {
  companion object {
    const val SERVICE_ID = 7020
    /** Phone to glasses: a MediaStreamStartRequest. */
    const val MESSAGE_TYPE_START = 1
    /** Phone to glasses: stop sending frames (no payload). */
    const val MESSAGE_TYPE_STOP = 2
    /** Glasses to phone: a MediaFrame, or the last piece of one sent in chunks. */
    const val MESSAGE_TYPE_FRAME = 3
    /** Glasses to phone: a chunk of a MediaFrame. */
    const val MESSAGE_TYPE_FRAME_CHUNK = 4
  }
}
