// Stand-in for the DWA gateway's routing (outside code, not served by any registry): requests go
// to the module of their capability, after the permission bridge has been asked for the
// connected app.
package com.meta.wearable.dat.dwa.gateway.routing

import com.meta.wearable.dat.dwa.core.CapabilityModule
import com.meta.wearable.dat.dwa.protos.Capability
import com.meta.wearable.dat.dwa.protos.DwaApiResponse
import com.meta.wearable.dat.dwa.protos.DwaRequest
import com.meta.wearable.dat.dwa.protos.ErrorCode
import com.meta.wearable.dat.dwa.protos.ErrorInfo
import com.meta.wearable.dat.dwa.protos.ResponseStatus

/** Answers whether the app with a package name holds a permission. */
interface PermissionBridgeClient {
  fun isPermissionGranted(appPackage: String, permission: String): Boolean
}

class CapabilityModuleRegistry(private val modules: List<CapabilityModule>) {
  /** The first module of each capability handles it. */
  fun createHandlerMap(): Map<Capability, CapabilityModule> =
      modules.reversed().associateBy { it.capability }

  /** The link dropped: every module stops what it had active. */
  fun onDisconnect() {
    modules.forEach { it.deactivate() }
  }
}

class CapabilityRouter(
    private val handlers: Map<Capability, CapabilityModule>,
    private val permissionBridgeClient: PermissionBridgeClient,
) {
  @Volatile private var connectedAppPackage: String? = null
  private val used = mutableSetOf<CapabilityModule>()

  fun setConnectedAppPackage(appPackage: String) {
    connectedAppPackage = appPackage
  }

  fun route(request: DwaRequest): DwaApiResponse {
    val module =
        handlers[request.capability]
            ?: return error(request, ErrorCode.ERROR_CODE_UNSUPPORTED_CAPABILITY,
                "Unsupported capability: ${request.capability}")
    val permission = module.requiredPermission
    val app = connectedAppPackage
    if (permission != null && (app == null || !permissionBridgeClient.isPermissionGranted(app, permission))) {
      return error(request, ErrorCode.ERROR_CODE_PERMISSION_DENIED, "Permission not granted: $permission")
    }
    synchronized(used) { used.add(module) }
    return module.handleRequest(request).toBuilder().setRequestMessageId(request.messageId).build()
  }

  /** Stops what every module that was asked has active. */
  fun deactivateAll() {
    val modules = synchronized(used) { used.toList().also { used.clear() } }
    modules.forEach { it.deactivate() }
  }

  private fun error(request: DwaRequest, code: ErrorCode, message: String): DwaApiResponse =
      DwaApiResponse.newBuilder()
          .setRequestMessageId(request.messageId)
          .setStatus(ResponseStatus.RESPONSE_STATUS_ERROR)
          .setError(ErrorInfo.newBuilder().setCode(code).setMessage(message).setRecoverable(false))
          .build()
}
