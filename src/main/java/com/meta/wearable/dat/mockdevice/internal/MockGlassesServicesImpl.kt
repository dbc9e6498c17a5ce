/*
 * Builds the mock glasses side of a fake wearable link and makes it live at construction. One
 * RemoteSessionService and one wrapped permission predicate are created first and shared by the
 * DWA, media-streaming, permissions and captouch pieces, so they all see the same session and the
 * same grant decisions. The init block then registers every service on the simulated connection of
 * fakeLinkedDevice, so nothing else needs to be called before the link answers requests.
 */
package com.meta.wearable.dat.mockdevice.internal

import android.content.Context
import com.facebook.wearable.datax.Service
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedDevice
import com.meta.wearable.dat.mockdevice.api.MockGlassesServices
import com.meta.wearable.dat.mockdevice.api.camera.MockCameraKit
import com.meta.wearable.dat.mockdevice.api.captouch.MockCaptouchKit
import com.meta.wearable.dat.mockdevice.internal.appmanager.SmartglassesAppmanagerService
import com.meta.wearable.dat.mockdevice.internal.camera.MockCameraKitImpl
import com.meta.wearable.dat.mockdevice.internal.camera.mediastream.MediaStreamingWarpService
import com.meta.wearable.dat.mockdevice.internal.captouch.MockCaptouchKitImpl
import com.meta.wearable.dat.mockdevice.internal.devicestate.DeviceStateTracker
import com.meta.wearable.dat.mockdevice.internal.dwa.DwaHeartbeatEmitter
import com.meta.wearable.dat.mockdevice.internal.dwa.DwaService
import com.meta.wearable.dat.mockdevice.internal.peerbuildinfo.PeerBuildInfoService
import com.meta.wearable.dat.mockdevice.internal.permissions.PermissionsService
import com.meta.wearable.dat.mockdevice.internal.session.RemoteSessionService

/**
 * Registers the mock glasses services on the simulated wearable connection of [fakeLinkedDevice]
 * and exposes the mock camera and captouch kits.
 */
class MockGlassesServicesImpl(
    fakeLinkedDevice: FakeLinkedDevice,
    appContext: Context,
    firmwareVersion: String,
    isPermissionGranted: (String) -> Boolean = { true },
    deviceStateObserver: DeviceStateTracker = DeviceStateTracker(),
) : MockGlassesServices {
  // The DWA service, the media-streaming service, the captouch kit and the registration list all
  // get this one instance, so session state is shared across them.
  internal val remoteSessionService = RemoteSessionService(deviceStateObserver)
  internal val heartbeatEmitter = DwaHeartbeatEmitter()
  // A permission counts as granted if it is in PermissionsService.STANDARD_PERMISSIONS, even when
  // the caller's predicate returns false; with the default predicate, every permission is granted.
  internal val isPermissionEffectivelyGranted: (String) -> Boolean = { permission ->
    computeIsPermissionEffectivelyGranted(permission, isPermissionGranted)
  }
  private val dwaService =
      DwaService(remoteSessionService, isPermissionEffectivelyGranted, heartbeatEmitter, listOf())
  private val mediaStreamingWarpService =
      MediaStreamingWarpService(appContext, remoteSessionService, isPermissionEffectivelyGranted)

  // The camera kit drives the same mediaStreamingWarpService instance that is registered below.
  override val camera: MockCameraKit = MockCameraKitImpl(mediaStreamingWarpService)
  override val captouch: MockCaptouchKit = MockCaptouchKitImpl(remoteSessionService)

  // The property initializers above run first because they are declared first, so every service in
  // the list already exists when registration happens.
  init {
    // The app manager, permissions and build-info services are created only here and are not kept
    // as fields.
    val services =
        mutableListOf<Service>(
            SmartglassesAppmanagerService(),
            remoteSessionService,
            dwaService,
            mediaStreamingWarpService,
            PermissionsService(isPermissionEffectivelyGranted),
            PeerBuildInfoService(firmwareVersion),
        )

    for (service in services) {
      fakeLinkedDevice.simulatedWearableConnection.register(service)
    }
  }
}
