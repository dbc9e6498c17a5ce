package com.meta.wearable.dat.mockdevice.internal.dwa

import com.facebook.debug.log.BLog
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.TypedBuffer
import com.meta.wearable.dat.dwa.protos.DwaEvent
import com.meta.wearable.dat.dwa.protos.HeartbeatEvent
import com.meta.wearable.dat.dwa.protos.SignalQuality
import com.meta.wearable.dat.mockdevice.internal.transport.trySend
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Emits [com.meta.wearable.dat.dwa.protos.HeartbeatEvent] on the shared mock-to-host channel
 * (same `DwaEvent` pipeline as [DwaService.sendCapabilityEvent]).
 *
 * The emitter is stateless beyond cached signal fields; events are not retained for replay. Bind
 * the channel when [DwaService.onConnected] fires and unbind on [DwaService.onDisconnected] so
 * periodic tasks stop when the link drops. [setEnabled] suspends the ticker without unbinding.
 */
internal class DwaHeartbeatEmitter(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : DwaChannelListener {
  companion object {
    private const val TAG = "DAT:MockHeartbeatEmitter"
    private const val DEFAULT_INTERVAL_MS = 1_000L

    /**
     * Must match the event type DwaService uses, so heartbeats share the capability event
     * pipeline.
     */
    private const val MESSAGE_TYPE_DWA_EVENT = 3
  }

  private val lock = Any()
  private val sequenceNumber = AtomicLong(0)

  @Volatile private var channel: RemoteChannel? = null
  @Volatile private var tickerJob: Job? = null

  private var enabled: Boolean = true
  private var intervalMs: Long = DEFAULT_INTERVAL_MS

  private var signalQuality: SignalQuality = SignalQuality.SIGNAL_QUALITY_EXCELLENT
  private var rawSignalStrength: Int = -50
  private var batteryLevel: Int = 100

  /**
   * Binds the host [RemoteChannel] created in [DwaService.onConnected]. Starts the periodic ticker
   * when a channel is present. Call with null when the connection drops to stop heartbeats.
   */
  override fun bindChannel(channel: RemoteChannel?) {
    val oldTicker: Job?
    synchronized(lock) {
      this.channel = channel
      oldTicker = tickerJob
      tickerJob = null
    }
    oldTicker?.cancel()
    if (channel != null) {
      BLog.d(TAG, "Channel bound, starting ticker")
      restartTickerIfEnabled()
    } else {
      BLog.d(TAG, "Channel unbound, ticker stopped")
    }
  }

  /** Sends one heartbeat immediately using cached field values and a fresh monotonic seq + ts. */
  fun injectOnce() {
    // Read the volatile field once so a concurrent unbind cannot null it between the check and the
    // send.
    val activeChannel = channel
    if (activeChannel == null) {
      BLog.d(TAG, "injectOnce skipped (no channel bound)")
      return
    }
    sendHeartbeat(activeChannel)
  }

  /** Enables or disables periodic sends without dropping the channel binding. */
  fun setEnabled(enabled: Boolean) {
    val changed: Boolean
    synchronized(lock) {
      changed = this.enabled != enabled
      this.enabled = enabled
    }
    // A repeated call with the same value leaves the running ticker, and its timing, untouched.
    if (!changed) return
    BLog.d(TAG, "enabled=$enabled")
    restartTickerIfEnabled()
  }

  /** Sets the delay between periodic heartbeats (milliseconds) and restarts the ticker. */
  fun setInterval(milliseconds: Long) {
    // Zero or negative would make delay return at once and spin the loop. For example,
    // setInterval(0) becomes 1 ms.
    val safe = milliseconds.coerceAtLeast(1L)
    synchronized(lock) { intervalMs = safe }
    BLog.d(TAG, "intervalMs=$safe")
    restartTickerIfEnabled()
  }

  /** Updates the [SignalQuality] field used in the next heartbeat. */
  fun setSignalQuality(value: SignalQuality) {
    // Field setters do not restart the ticker. The new value appears at the next tick.
    synchronized(lock) { signalQuality = value }
  }

  /** Updates [raw_signal_strength] (dBm) used in the next heartbeat. */
  fun setRawSignalStrength(value: Int) {
    synchronized(lock) { rawSignalStrength = value }
  }

  /** Updates [battery_level] used in the next heartbeat. */
  fun setBatteryLevel(value: Int) {
    synchronized(lock) { batteryLevel = value }
  }

  /**
   * Cancels the periodic coroutine, releases the channel binding, and cancels the internal scope.
   */
  fun shutdown() {
    bindChannel(null)
    // CoroutineScope.cancel throws when the scope has no Job, which an injected scope may lack.
    // After this, later launches in the scope never run.
    runCatching { scope.cancel() }
  }

  private fun buildHeartbeat(): HeartbeatEvent {
    val quality: SignalQuality
    val rawDbm: Int
    val battery: Int
    // Snapshot all fields under one lock so a heartbeat never mixes values from two updates.
    synchronized(lock) {
      quality = signalQuality
      rawDbm = rawSignalStrength
      battery = batteryLevel
    }
    return HeartbeatEvent.newBuilder()
        .setSequenceNumber(sequenceNumber.getAndIncrement())
        .setSignalQuality(quality)
        .setRawSignalStrength(rawDbm)
        .setBatteryLevel(battery)
        .build()
  }

  private fun restartTickerIfEnabled() {
    val oldTicker: Job?
    synchronized(lock) {
      oldTicker = tickerJob
      tickerJob = null
      if (channel != null && enabled) {
        // The interval is captured at launch; setInterval only takes effect through the restart it
        // triggers.
        val tickInterval = intervalMs
        tickerJob = scope.launch {
          // The first heartbeat goes out immediately, then one every interval.
          tickIfStillRunning()
          while (isActive) {
            delay(tickInterval)
            if (!isActive) break
            tickIfStillRunning()
          }
        }
      }
    }
    // Cancellation is asynchronous; a stale ticker can send one last tick after cancel(). The
    // tickIfStillRunning() check before sendHeartbeat minimizes that window.
    oldTicker?.cancel()
  }

  private fun tickIfStillRunning() {
    // Re-read on every tick because the channel may have been unbound since the ticker launched.
    val activeChannel = channel ?: return
    val shouldSend = synchronized(lock) { enabled }
    if (!shouldSend) return
    sendHeartbeat(activeChannel)
  }

  private fun sendHeartbeat(channel: RemoteChannel) {
    val heartbeat = buildHeartbeat()
    val dwaEvent =
        DwaEvent.newBuilder()
            .setProtocolVersion(1)
            .setTimestampMs(System.currentTimeMillis())
            .setHeartbeat(heartbeat)
            .build()
    channel.trySend(TypedBuffer(MESSAGE_TYPE_DWA_EVENT, dwaEvent.toByteArray()))
  }
}
