/*
 * Builds the capability module list for the mock DWA service: a stream module comes first, and its
 * payloads are tagged CAPABILITY_STREAM before they reach sendCapabilityEvent, followed by any
 * caller-supplied modules in their given order.
 */
package com.meta.wearable.dat.mockdevice.internal.dwa

import com.meta.wearable.dat.dwa.core.CapabilityModule
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.mockdevice.internal.camera.stream.StreamCapabilityModule
import com.meta.wearable.dat.mockdevice.internal.session.SessionStateObserver

internal fun createCapabilityModules(
    sendCapabilityEvent: (Capability, ByteArray) -> Unit,
    sessionStateObserver: SessionStateObserver,
    isPermissionGranted: (String) -> Boolean,
    additionalModules: List<CapabilityModule> = emptyList(),
): List<CapabilityModule> = buildList<CapabilityModule> {
  add(
      StreamCapabilityModule(
          sessionStateObserver = sessionStateObserver,
          isPermissionGranted = isPermissionGranted,
      ) { payload ->
        sendCapabilityEvent(Capability.CAPABILITY_STREAM, payload)
      }
  )
  // Extra modules are appended after the stream module and are not checked for duplicates against
  // it.
  addAll(additionalModules)
}
