/*
 * Writes one log line per mock-service event under a shared tag, at debug level on success and
 * warning level on failure.
 */
package com.meta.wearable.dat.mockdevice.internal.transport

import com.facebook.debug.log.BLog
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKMockServiceEventType
import com.meta.wearable.dat.core.internal.types.DatErrorAnalytics

private const val TAG = "MockDeviceAnalytics"

/** Logs one mock-service analytics event; a failed one with its error. */
internal fun log(
    success: Boolean,
    eventType: WearablesSDKMockServiceEventType,
    errorAnalytics: DatErrorAnalytics? = null,
    errorMessage: String? = null,
) {
  if (success) {
    BLog.d(TAG, "$eventType succeeded")
  } else {
    // Shows the internal error when there is one, else errorMessage; a missing description prints
    // as null.
    BLog.w(TAG, "$eventType failed: ${errorAnalytics?.error?.description} ${errorAnalytics?.internalError ?: errorMessage}")
  }
}
