package com.meta.wearable.dat.mockdevice.internal.captouch

import com.meta.coreux.session.experimental.proto.SessionInput
import com.meta.wearable.dat.mockdevice.api.captouch.MockCaptouchKit
import com.meta.wearable.dat.mockdevice.internal.session.RemoteSessionService

internal class MockCaptouchKitImpl(private val remoteSessionService: RemoteSessionService) : MockCaptouchKit {
  override fun tap() {
    remoteSessionService.sendSessionInput(
        SessionInput.Source.SOURCE_CAPTOUCH,
        SessionInput.Gesture.GESTURE_TAP,
        SessionInput.Actuator.ACTUATOR_TOUCHPAD,
    )
    remoteSessionService.togglePause()
  }
}
