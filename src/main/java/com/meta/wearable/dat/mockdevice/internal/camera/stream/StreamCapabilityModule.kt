package com.meta.wearable.dat.mockdevice.internal.camera.stream

import com.meta.wearable.dat.dwa.core.CapabilityModule
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaRequest
import com.meta.wearable.dat.dwa.protos.ResponseStatus
import com.meta.wearable.dat.mockdevice.internal.session.SessionStateObserver

/** The DWA stream capability of the mock glasses. */
internal class StreamCapabilityModule(
    private val sessionStateObserver: SessionStateObserver,
    private val isPermissionGranted: (String) -> Boolean,
    private val sendEvent: (ByteArray) -> Unit,
) : CapabilityModule {
  override val capability: Capability = Capability.CAPABILITY_STREAM

  override fun handleRequest(request: DwaRequest): DwaApiResponse =
      DwaApiResponse.newBuilder().setStatus(ResponseStatus.RESPONSE_STATUS_SUCCESS).build()
}
