/*
 * Shows both helpers on the fake link. A request's wire bytes travel in fixed-size pieces to a
 * service whose ChunkedServiceHandler rejoins and parses them. Then two queries go to a catalog
 * service, each collected through a channelFlow. The flow's asker Service turns item buffers into
 * strings and hands the ending error to QueryRpcFinishHandler. Outcomes are printed, not asserted.
 */
package com.facebook.wearable.datax.typed

import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.ProtocolException
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.lorletix.snappmanager.AppInstallArtifactType
import com.lorletix.snappmanager.AppInstallRequest
import com.lorletix.snappmanager.AppInstallSessionKey
import com.lorletix.snappmanager.AppInstallTriggerSource
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedDevice
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Test

/**
 * Sends an AppInstallRequest over the link in pieces and joins it with ChunkedServiceHandler, then
 * collects query flows over the link that QueryRpcFinishHandler ends. Run with
 * `mvn -q -B test -Dtest=TypedChannelExample`.
 */
class TypedChannelExample {
  @Test
  fun chunkedRequestAndQueryFlows() = runBlocking {
    val link = FakeLinkedDevice()
    val requests = LinkedBlockingQueue<AppInstallRequest>()
    val installer = Service(40)
    // Pieces come as type 1; the last piece, under type 2, completes the request.
    ChunkedServiceHandler(installer, setOf(1)).handle(2) {
      object : ChunkedServiceHandler.MessageHandler {
        override fun handle(channel: RemoteChannel, data: ByteBuffer) { requests.put(AppInstallRequest.parseFrom(data)) }
      }
    }
    link.simulatedWearableConnection.register(installer)
    val request = AppInstallRequest.newBuilder()
        .setKey(AppInstallSessionKey.newBuilder().setSessionId("install-7"))
        .setArtifactId("field-notes").setVersion("3.2.0").setPayloadSize(52_428_800)
        .setTriggerSource(AppInstallTriggerSource.TRIGGER_SOURCE_USER)
        .setArtifactType(AppInstallArtifactType.ARTIFACT_TYPE_APK).setPackageName("com.example.fieldnotes")
        .build().toByteArray()
    val phone = link.simulatedWearableConnection.connect(40, Service(41))
    // chunked(16) yields 16-byte pieces with a shorter tail: 70 bytes would give four of 16 and
    // one of 6.
    val pieces = request.toList().chunked(16)
    // All pieces but the last go as type 1 and the last as type 2; a request of 16 bytes or fewer
    // goes as one type-2 piece.
    pieces.forEachIndexed { i, piece -> phone.send(TypedBuffer(if (i < pieces.lastIndex) 1 else 2, piece.toByteArray())) }
    // Waits up to 5 s; !! throws if no joined request came.
    val got = requests.poll(5, TimeUnit.SECONDS)!!
    println("joined ${pieces.size} pieces (${request.size} bytes): session ${got.key.sessionId}, ${got.artifactId} " +
        "${got.version}, ${got.payloadSize} bytes, ${got.triggerSource}, ${got.artifactType}, ${got.packageName}")

    // The glasses answer query type 3 with its items and then Ok; any other query with UnknownType.
    val catalog = Service(42)
    catalog.setOnReceived { channel, buffer ->
      if (buffer.type == 3) listOf("heat-pump", "ev-charger").forEach { channel.send(TypedBuffer(4, it.toByteArray())) }
      channel.send(if (buffer.type == 3) Error.Ok else Error.UnknownType)
    }
    link.simulatedWearableConnection.register(catalog)
    // Type 3 is answered and type 9 refused, so both endings reach the finish handler.
    for (type in listOf(3, 9)) {
      val finished = Ref.BooleanRef()
      val query = channelFlow {
        // A fresh asker per query, built inside the flow so its callbacks can send into this
        // producer scope; trySend is used because callbacks cannot suspend.
        val asker = object : Service(43) {
          override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) { trySend(Charsets.UTF_8.decode(buffer.bytes!!).toString()) }
          override fun onError(channel: RemoteChannel, error: Error) =
              QueryRpcFinishHandler(finished, this@channelFlow).invoke(ProtocolException(error))
        }
        link.simulatedWearableConnection.connect(42, asker).send(TypedBuffer(type))
        // Keeps the producer open until its scope is closed, which is left to
        // QueryRpcFinishHandler; without it the flow would end as soon as the query was sent.
        awaitClose()
      }
      // runCatching separates a normal completion, with its items, from the flow failing, and
      // finished is printed either way.
      runCatching { query.toList() }
          .onSuccess { println("query $type: items $it, flow completed, finished=${finished.element}") }
          .onFailure { println("query $type: collector got $it, finished=${finished.element}") }
    }
    link.unlink()
  }
}
