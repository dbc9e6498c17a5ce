// Stand-in for the companion SDK's fake linked device (outside code, not served by any registry):
// an in-process link between the phone and a simulated pair of glasses. The glasses register
// their services on simulatedWearableConnection; the phone opens a channel to one of them with
// connect(). Each end of a channel delivers to its service on a thread of its own, in order, so a
// service may send from any thread or coroutine.
package com.meta.wearable.acdc.sdk.fake.api

import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class FakeLinkedDevice {
  val simulatedWearableConnection = SimulatedWearableConnection()

  init {
    linked.add(this)
  }

  /**
   * Takes the glasses off the phone: every channel drops, their services stop, and the device is no
   * longer linked.
   */
  fun unlink() {
    linked.remove(this)
    simulatedWearableConnection.unregisterAll()
  }

  companion object {
    /** The glasses linked to this phone, oldest first. */
    val linked = CopyOnWriteArrayList<FakeLinkedDevice>()
  }
}

class SimulatedWearableConnection {
  private val services = ConcurrentHashMap<Int, Service>()
  private val channels = CopyOnWriteArrayList<Link>()
  private val channelIds = AtomicInteger(1)

  /** Glasses side: offers [service] on the link under its id. */
  fun register(service: Service) {
    services[service.id] = service
  }

  /** Glasses side: withdraws every service; their channels drop. */
  fun unregisterAll() {
    disconnect()
    services.values.forEach { it.onUnregister() }
    services.clear()
  }

  fun isRegistered(serviceId: Int): Boolean = services.containsKey(serviceId)

  /**
   * Phone side: opens a channel from [phone] to the glasses service [serviceId] and returns the
   * channel [phone] sends on. Both services get onConnected.
   */
  fun connect(serviceId: Int, phone: Service): RemoteChannel {
    val glasses = services[serviceId] ?: error("No service $serviceId on the link")
    val link = Link(channelIds.getAndIncrement(), glasses, phone)
    channels.add(link)
    link.open()
    return link.toGlasses
  }

  /** The link drops: every channel closes and both ends get onDisconnected. */
  fun disconnect() {
    channels.forEach { it.close() }
  }

  private inner class Link(id: Int, val glasses: Service, val phone: Service) {
    @Volatile private var open = true
    private val glassesInbox = inbox("glasses-${glasses.id}-$id")
    private val phoneInbox = inbox("phone-${glasses.id}-$id")

    /** The channel the glasses service sends on: it reaches the phone. */
    val toPhone: RemoteChannel = End(id, phoneInbox, phone) { toGlasses }
    /** The channel the phone sends on: it reaches the glasses service. */
    val toGlasses: RemoteChannel = End(id, glassesInbox, glasses) { toPhone }

    fun open() {
      glassesInbox.execute { glasses.onConnected(toPhone) }
      phoneInbox.execute { phone.onConnected(toGlasses) }
    }

    fun close() {
      if (!open) return
      open = false
      channels.remove(this)
      glassesInbox.execute { glasses.onDisconnected(toPhone) }
      phoneInbox.execute { phone.onDisconnected(toGlasses) }
      glassesInbox.shutdown()
      phoneInbox.shutdown()
    }

    private inner class End(
        id: Int,
        private val peerInbox: ExecutorService,
        private val peer: Service,
        private val seenByPeer: () -> RemoteChannel,
    ) : RemoteChannel(id, handles.getAndIncrement()) {
      override fun send(buffer: TypedBuffer) = deliver { peer.onReceived(seenByPeer(), buffer) }

      override fun send(error: Error) = deliver { peer.onError(seenByPeer(), error) }

      override fun close() = this@Link.close()

      private fun deliver(action: () -> Unit) {
        check(open) { "Channel $id is closed" }
        peerInbox.execute(action)
      }
    }
  }

  private companion object {
    val handles = AtomicLong(1)

    fun inbox(name: String): ExecutorService =
        Executors.newSingleThreadExecutor { r -> Thread(r, "link-$name").apply { isDaemon = true } }
  }
}
