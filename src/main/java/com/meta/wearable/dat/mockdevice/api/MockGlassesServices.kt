package com.meta.wearable.dat.mockdevice.api

import com.meta.wearable.dat.mockdevice.api.camera.MockCameraKit
import com.meta.wearable.dat.mockdevice.api.captouch.MockCaptouchKit

/** The mock glasses once paired: their camera and captouch controls. */
interface MockGlassesServices {
  val camera: MockCameraKit
  val captouch: MockCaptouchKit
}
