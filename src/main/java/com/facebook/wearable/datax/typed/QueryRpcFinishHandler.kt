/*
 * Ends a query's channel flow when its RPC finishes: it sets the shared finished flag, then closes
 * the flow normally on Ok or with the error otherwise.
 */
package com.facebook.wearable.datax.typed

import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.ProtocolException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

internal class QueryRpcFinishHandler(private val finished: Ref.BooleanRef, private val channelFlow: ProducerScope<*>) :
    (ProtocolException) -> Unit {
  override fun invoke(error: ProtocolException) {
    finished.element = true
    if (error.error == Error.Ok) {
      channelFlow.close()
    } else {
      // The flow's collector then receives this ProtocolException as the failure.
      channelFlow.close(error)
    }
  }
}
