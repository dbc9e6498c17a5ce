// Stand-in for the DWA gateway's capability module contract (outside code): the handler of the
// requests of one capability.
package com.meta.wearable.dat.dwa.core

import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaRequest

interface CapabilityModule {
  val capability: Capability

  /** The Android permission a caller needs for this capability, or null. */
  val requiredPermission: String?
    get() = null

  fun handleRequest(request: DwaRequest): DwaApiResponse

  /** Stops whatever the module has active. */
  fun deactivate() {}
}
