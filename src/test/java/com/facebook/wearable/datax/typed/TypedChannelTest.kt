/*
 * Tests the datax typed helpers against stub channels that have no transport.
 * ChunkedServiceHandler is wired into a bare Service and fed buffers through its onConnected,
 * onReceived and onDisconnected calls, so joining, conflicts, unknown types and disposal are
 * checked per channel. QueryRpcFinishHandler is run inside a channelFlow to see how the error it
 * is given ends the flow.
 */
package com.facebook.wearable.datax.typed

import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.ProtocolException
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TypedChannelTest {
  /**
   * Each stub's handle also serves as its int id, and every send and close is dropped, so results
   * are read only through the handler's callbacks.
   */
  private class Channel(handle: Long) : RemoteChannel(handle.toInt(), handle) {
    override fun send(buffer: TypedBuffer) {}
    override fun send(error: Error) {}
    override fun close() {}
  }

  /**
   * Consumes the buffer's remaining bytes and decodes them as UTF-8.
   */
  private fun ByteBuffer.text(): String = ByteArray(remaining()).also { get(it) }.decodeToString()

  @Test
  fun chunksAreJoinedPerChannelAndDispatched() {
    val service = Service(1)
    // Types 10 and 11 are chunk types; the factory below is registered for type 20, which either
    // ends a chunk sequence or stands alone.
    val handler = ChunkedServiceHandler(service, setOf(10, 11))
    val got = mutableListOf<String>()
    val disposed = mutableListOf<Long>()
    handler.handle(20) { ch ->
      object : ChunkedServiceHandler.MessageHandler {
        override fun handle(channel: RemoteChannel, data: ByteBuffer) { got += "${channel.handle}:${data.text()}" }
        override fun dispose() { disposed += ch.handle }
      }
    }
    val conflicts = mutableListOf<Pair<Int, Int>>()
    handler.onBufferConflict = { _, expected, actual -> conflicts += expected to actual }
    val unknown = mutableListOf<Int>()
    handler.onUnknownMessage = { _, type, _ -> unknown += type }
    val a = Channel(1)
    val b = Channel(2)
    service.onConnected(a)
    service.onConnected(b)

    // Chunks of two channels interleave; each channel joins its own.
    service.onReceived(a, TypedBuffer(10, "he".toByteArray()))
    service.onReceived(b, TypedBuffer(10, "wo".toByteArray()))
    service.onReceived(a, TypedBuffer(10, "ll".toByteArray()))
    // This type-20 buffer closes a's sequence: he + ll + o gives hello, while b's wo stays pending
    // until b's own type 20.
    service.onReceived(a, TypedBuffer(20, "o".toByteArray()))
    service.onReceived(b, TypedBuffer(20, "rld".toByteArray()))
    // A plain message passes as it is.
    service.onReceived(a, TypedBuffer(20, "plain".toByteArray()))
    assertEquals(listOf("1:hello", "2:world", "1:plain"), got)

    // Another chunk type mid-sequence drops the sequence and that chunk.
    service.onReceived(a, TypedBuffer(10, "x".toByteArray()))
    service.onReceived(a, TypedBuffer(11, "y".toByteArray()))
    service.onReceived(a, TypedBuffer(20, "z".toByteArray()))
    assertEquals(listOf(10 to 11), conflicts)
    // z arrives on its own, so neither x nor y was kept.
    assertEquals("1:z", got.last())

    service.onReceived(a, TypedBuffer(30, "?".toByteArray()))
    assertEquals(listOf(30), unknown)

    // After a disconnect the channel's handler is disposed and its buffers are dropped.
    service.onDisconnected(a)
    assertEquals(listOf(1L), disposed)
    service.onReceived(a, TypedBuffer(20, "late".toByteArray()))
    // Still four: hello, world, plain and z, because late reached no handler.
    assertEquals(4, got.size)
  }

  @Test
  fun finishHandlerEndsTheFlowNormallyOnlyOnOk() = runBlocking {
    fun flowEndingWith(error: Error, finished: Ref.BooleanRef) = channelFlow<Int> {
      send(1)
      QueryRpcFinishHandler(finished, this).invoke(ProtocolException(error))
      // awaitClose keeps the flow open, so only the finish handler can end it.
      awaitClose()
    }
    val ok = Ref.BooleanRef()
    assertEquals(listOf(1), flowEndingWith(Error.Ok, ok).toList())
    assertTrue(ok.element)

    val failed = Ref.BooleanRef()
    // A non-Ok error makes collection throw the same ProtocolException, and finished is set either
    // way.
    val thrown = runCatching { flowEndingWith(Error.UnknownType, failed).toList() }.exceptionOrNull()
    assertEquals(Error.UnknownType, (thrown as ProtocolException).error)
    assertTrue(failed.element)
  }
}
