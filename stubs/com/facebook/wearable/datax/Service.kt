// Stand-in for the DataX transport's Service (outside code, not served by any registry): one end
// of the typed-buffer link, identified by its service id. Subclasses override the callbacks; a
// plain Service takes them as lambdas.
package com.facebook.wearable.datax

open class Service(val id: Int) {
  private var connected: ((RemoteChannel) -> Unit)? = null
  private var disconnected: ((RemoteChannel) -> Unit)? = null
  private var received: ((RemoteChannel, TypedBuffer) -> Unit)? = null

  fun setOnConnected(callback: (RemoteChannel) -> Unit) { connected = callback }

  fun setOnDisconnected(callback: (RemoteChannel) -> Unit) { disconnected = callback }

  fun setOnReceived(callback: (RemoteChannel, TypedBuffer) -> Unit) { received = callback }

  open fun onConnected(channel: RemoteChannel) { connected?.invoke(channel) }

  open fun onDisconnected(channel: RemoteChannel) { disconnected?.invoke(channel) }

  open fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) { received?.invoke(channel, buffer) }

  /** An [Error] that the peer sent instead of a buffer. */
  open fun onError(channel: RemoteChannel, error: Error) {}

  /** Called when the service is taken off its link. */
  open fun onUnregister() {}
}
