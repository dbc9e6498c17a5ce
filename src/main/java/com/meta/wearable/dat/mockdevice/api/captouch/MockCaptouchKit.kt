package com.meta.wearable.dat.mockdevice.api.captouch

import com.meta.coreux.session.experimental.proto.SessionInput

/** The touch pad on the mock glasses' arm, and the glasses' own stop. */
interface MockCaptouchKit {
  /** A tap: goes out as session input and toggles pause of the running session. */
  fun tap()

  /** A gesture: goes out as session input; a tap also toggles pause. */
  fun gesture(gesture: SessionInput.Gesture)

  /** The glasses end the running session themselves (SESSION_STOP). */
  fun stop()
}
