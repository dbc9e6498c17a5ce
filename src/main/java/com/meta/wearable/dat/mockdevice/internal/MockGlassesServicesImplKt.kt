package com.meta.wearable.dat.mockdevice.internal

import com.meta.wearable.dat.mockdevice.internal.permissions.PermissionsService

/** No-op. */
fun attachMockAirshipProvider() {}

/**
 * A permission is "effectively granted" if it is one of the standard permissions of
 * [PermissionsService] or if [isPermissionGranted] reports it as granted.
 */
internal fun computeIsPermissionEffectivelyGranted(
    permission: String,
    isPermissionGranted: (String) -> Boolean,
): Boolean = permission in PermissionsService.STANDARD_PERMISSIONS || isPermissionGranted(permission)
