package com.meta.wearable.dat.mockdevice.internal.permissions

import com.meta.wearable.dat.dwa.gateway.routing.PermissionBridgeClient

/** The DWA router's view of the glasses' permissions: every app gets what the predicate grants. */
internal class PermissionBridgeClientImpl(private val isPermissionGranted: (String) -> Boolean) :
    PermissionBridgeClient {
  override fun isPermissionGranted(appPackage: String, permission: String): Boolean =
      isPermissionGranted(permission)
}
