package com.meta.wearable.dat.mockdevice.api.captouch

/** The touch pad on the mock glasses' arm. */
interface MockCaptouchKit {
  /** A tap toggles pause of the running session. */
  fun tap()
}
