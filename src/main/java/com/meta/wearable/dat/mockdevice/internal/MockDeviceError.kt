/*
 * Each constant carries the text exposed as DatError.description; the prefix of each text names
 * the service that reports it.
 */
package com.meta.wearable.dat.mockdevice.internal

import com.meta.wearable.dat.core.types.DatError

/** The errors the mock glasses services report. */
enum class MockDeviceError(override val description: String) : DatError {
  APP_MANAGEMENT_UNSUPPORTED_MESSAGE_TYPE("App manager: unsupported message type"),
  APP_MANAGEMENT_UNSUPPORTED_APP_ID("App manager: unsupported app id"),
  REMOTE_SESSION_DEVICE_NOT_READY("Session: the glasses are not worn"),
  REMOTE_SESSION_ID_MISMATCH("Session: session id mismatch"),
  REMOTE_SESSION_UNSUPPORTED_MESSAGE_TYPE("Session: unsupported message type"),
}
