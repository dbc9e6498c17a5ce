/*
 * Implements MockCameraKit with no members of its own, holding the MediaStreamingWarpService it is
 * built with.
 */
package com.meta.wearable.dat.mockdevice.internal.camera

import com.meta.wearable.dat.mockdevice.api.camera.MockCameraKit
import com.meta.wearable.dat.mockdevice.internal.camera.mediastream.MediaStreamingWarpService

internal class MockCameraKitImpl(private val mediaStreamingWarpService: MediaStreamingWarpService) : MockCameraKit
