// Stand-in for the DataX transport's protocol error codes (outside code).
package com.facebook.wearable.datax

enum class Error {
  Ok,
  UnknownType,
}

class ProtocolException(val error: Error) : Exception("DataX protocol error: $error")
