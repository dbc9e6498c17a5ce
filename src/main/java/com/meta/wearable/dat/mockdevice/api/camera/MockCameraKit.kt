package com.meta.wearable.dat.mockdevice.api.camera

/** The mock glasses' camera. */
interface MockCameraKit
