package com.meta.wearable.dat.mockdevice.internal.transport

import com.facebook.debug.log.BLog
import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.TypedBuffer

private const val TAG = "MockDeviceChannel"

/** Sends [error], logging instead of throwing if the channel is already closed. */
internal fun RemoteChannel.trySend(error: Error) {
  try {
    send(error)
  } catch (e: Exception) {
    // Any send failure lands here, not only a closed channel; it is logged and dropped, so callers
    // never learn of it.
    BLog.e(TAG, "Failed to send error on channel ${id} (likely closed): ${e.message}")
  }
}

/** Sends [buffer], logging instead of throwing if the channel is already closed. */
internal fun RemoteChannel.trySend(buffer: TypedBuffer) {
  try {
    send(buffer)
  } catch (e: Exception) {
    // As above, every failure is only logged.
    BLog.e(TAG, "Failed to send on channel ${id} (likely closed): ${e.message}")
  }
}
