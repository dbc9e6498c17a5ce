// Stand-in for the DataX transport's RemoteChannel (outside code): the peer as a service sees it.
// Whatever is sent on it reaches the service at the other end.
package com.facebook.wearable.datax

abstract class RemoteChannel(val id: Int, val handle: Long) {
  abstract fun send(buffer: TypedBuffer)

  abstract fun send(error: Error)

  /** Closes the channel; both ends get onDisconnected. */
  abstract fun close()
}
