// Stand-in for the DataX transport's TypedBuffer (outside code): a message type and its bytes.
package com.facebook.wearable.datax

import java.nio.ByteBuffer

class TypedBuffer(val type: Int, private val data: ByteArray) {
  /** A fresh read-only view of the bytes each time, so every reader starts at the beginning. */
  val bytes: ByteBuffer?
    get() = ByteBuffer.wrap(data).asReadOnlyBuffer()

  companion object {
    operator fun invoke(type: Int, vararg bytes: Byte): TypedBuffer = TypedBuffer(type, bytes)
  }
}
