package com.meta.wearable.dat.mockdevice.internal.permissions

import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.meta.wearable.dat.mockdevice.internal.transport.trySend
import java.nio.charset.StandardCharsets

/**
 * Answers whether the glasses grant a permission. A query carries the permission name in UTF-8;
 * the answer carries one byte, 1 when [isPermissionGranted] holds.
 */
internal class PermissionsService(private val isPermissionGranted: (String) -> Boolean) : Service(SERVICE_ID) {
  override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) {
    if (buffer.type != MESSAGE_TYPE_QUERY) {
      channel.trySend(Error.UnknownType)
      return
    }
    val permission = StandardCharsets.UTF_8.decode(buffer.bytes).toString()
    val granted: Byte = if (isPermissionGranted(permission)) 1 else 0
    channel.trySend(TypedBuffer(MESSAGE_TYPE_ANSWER, granted))
  }

  companion object {
    const val SERVICE_ID = 7010
    const val MESSAGE_TYPE_QUERY = 1
    const val MESSAGE_TYPE_ANSWER = 2

    /** Permissions every app holds without a grant. */
    val STANDARD_PERMISSIONS: Set<String> = setOf("android.permission.INTERNET", "android.permission.BLUETOOTH_CONNECT")
  }
}
