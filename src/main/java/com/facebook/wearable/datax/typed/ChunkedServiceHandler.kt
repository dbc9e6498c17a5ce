package com.facebook.wearable.datax.typed

import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import java.nio.ByteBuffer

/**
 * Handles chunked (fragmented) wire protocols on a [Service].
 *
 * Some protocol messages are split into chunks on the wire.
 * Each chunk carries the same BufferType. This handler reassembles chunks
 * and dispatches complete messages to registered handlers.
 *
 * @param service The DataX service to bind to
 * @param bufferTypeIds BufferTypes that are fragmented on the wire
 */
class ChunkedServiceHandler(
  private val service: Service,
  private val bufferTypeIds: Set<Int> = emptySet(),
) {
  private val handlerFactories = mutableMapOf<Int, (RemoteChannel) -> MessageHandler>()
  /**
   * Keyed by channel handle. An entry exists only between connect and disconnect, so buffers on a
   * channel without an entry are dropped.
   */
  private val channelStates = mutableMapOf<Long, ChannelState>()

  /** Called when a chunk arrives with a BufferType that doesn't match the active sequence. */
  var onBufferConflict: ((channel: RemoteChannel, expected: Int, got: Int) -> Unit)? = null

  /** Called for messages with no registered handler. */
  var onUnknownMessage: ((channel: RemoteChannel, bufferType: Int, data: ByteBuffer) -> Unit)? = null

  private class ChannelState {
    val handlers = mutableMapOf<Int, MessageHandler>()
    val chunks = mutableListOf<ByteArray>()
    var chunkedSize = 0
    var activeBufferType = 0
  }

  /** Interface for per-channel message handlers. Automatically disposed on disconnect. */
  interface MessageHandler {
    fun handle(channel: RemoteChannel, data: ByteBuffer)

    /** Called when the channel disconnects. */
    fun dispose() {}
  }

  /**
   * Register a handler for a specific BufferType.
   * Handlers are created per-channel via [factory] and stored alongside
   * channel state, so they are automatically disposed on disconnect.
   */
  fun handle(typeId: Int, factory: (RemoteChannel) -> MessageHandler) {
    handlerFactories[typeId] = factory
  }

  init {
    service.setOnConnected { channel -> onConnected(channel) }
    service.setOnDisconnected { channel -> onDisconnected(channel) }
    service.setOnReceived { channel, buffer -> onReceived(channel, buffer) }
  }

  private fun onConnected(channel: RemoteChannel) {
    channelStates[channel.handle] = ChannelState()
  }

  private fun onDisconnected(channel: RemoteChannel) {
    // Removing the state also discards any partly buffered chunk sequence.
    channelStates.remove(channel.handle)?.handlers?.values?.forEach { it.dispose() }
  }

  private fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) {
    val bufferType = buffer.type
    val data = buffer.bytes ?: return

    // Chunk types are only buffered here. A message completes when the next buffer of a type
    // outside bufferTypeIds arrives. That buffer becomes the last piece and is dispatched under
    // its own type.
    if (bufferType in bufferTypeIds) {
      val state = channelStates[channel.handle] ?: return

      // A different chunk type in the middle of a sequence discards what was buffered, and this
      // chunk too. The next chunk starts a fresh sequence.
      if (state.chunks.isNotEmpty() && state.activeBufferType != bufferType) {
        state.chunks.clear()
        state.chunkedSize = 0
        onBufferConflict?.invoke(channel, state.activeBufferType, bufferType)
        return
      }

      // Written as a subtraction so the check itself cannot overflow Int. For example, with
      // 2_000_000_000 bytes buffered, a 200_000_000-byte chunk resets the sequence.
      if (data.remaining() > Int.MAX_VALUE - state.chunkedSize) {
        resetChunks(state)
        return
      }

      state.activeBufferType = bufferType
      val chunk = ByteArray(data.remaining())
      data.get(chunk)
      state.chunks.add(chunk)
      state.chunkedSize += chunk.size
      return
    }

    val state = channelStates[channel.handle] ?: return

    val completeData = if (state.chunks.isNotEmpty()) {
      if (data.remaining() > Int.MAX_VALUE - state.chunkedSize) {
        resetChunks(state)
        return
      }
      val lastChunk = ByteArray(data.remaining())
      data.get(lastChunk)

      // One allocation sized from the running total. flip() sets position 0 and the limit to the
      // bytes written, so handlers read exactly the joined message.
      val fullData = ByteBuffer.allocateDirect(state.chunkedSize + lastChunk.size)
      for (chunk in state.chunks) {
        fullData.put(chunk)
      }
      fullData.put(lastChunk)
      fullData.flip()

      state.chunks.clear()
      state.chunkedSize = 0
      state.activeBufferType = 0
      fullData
    } else {
      data
    }

    val factory = handlerFactories[bufferType]
    if (factory == null) {
      onUnknownMessage?.invoke(channel, bufferType, completeData)
      return
    }

    // Created on the first message of this type on the channel, then reused until disconnect
    // disposes it.
    val handler = state.handlers.getOrPut(bufferType) { factory(channel) }
    handler.handle(channel, completeData)
  }

  private fun resetChunks(state: ChannelState) {
    state.chunks.clear()
    state.chunkedSize = 0
    state.activeBufferType = 0
  }
}
