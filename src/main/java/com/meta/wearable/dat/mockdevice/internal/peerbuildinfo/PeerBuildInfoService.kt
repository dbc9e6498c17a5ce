/*
 * Replies on service 7011: a type-1 query gets a type-2 buffer holding the firmware version, and
 * any other type gets an unknown-type error. The query's own bytes are never read.
 */
package com.meta.wearable.dat.mockdevice.internal.peerbuildinfo

import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.meta.wearable.dat.mockdevice.internal.transport.trySend

/** Answers a build-info query with the glasses' firmware version in UTF-8. */
internal class PeerBuildInfoService(private val firmwareVersion: String) : Service(SERVICE_ID) {
  override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) {
    if (buffer.type != MESSAGE_TYPE_QUERY) {
      channel.trySend(Error.UnknownType)
      return
    }
    // toByteArray with no charset encodes as UTF-8.
    channel.trySend(TypedBuffer(MESSAGE_TYPE_ANSWER, firmwareVersion.toByteArray()))
  }

  companion object {
    const val SERVICE_ID = 7011
    const val MESSAGE_TYPE_QUERY = 1
    const val MESSAGE_TYPE_ANSWER = 2
  }
}
