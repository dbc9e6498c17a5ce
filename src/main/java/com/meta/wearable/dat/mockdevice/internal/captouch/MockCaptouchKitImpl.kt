/*
 * Turns captouch actions into calls on RemoteSessionService: each gesture goes out as touchpad
 * input from the captouch source.
 */
package com.meta.wearable.dat.mockdevice.internal.captouch

import com.meta.coreux.session.experimental.proto.SessionInput
import com.meta.wearable.dat.mockdevice.api.captouch.MockCaptouchKit
import com.meta.wearable.dat.mockdevice.internal.session.RemoteSessionService

internal class MockCaptouchKitImpl(private val remoteSessionService: RemoteSessionService) : MockCaptouchKit {
  override fun tap() = gesture(SessionInput.Gesture.GESTURE_TAP)

  override fun gesture(gesture: SessionInput.Gesture) {
    remoteSessionService.sendSessionInput(
        SessionInput.Source.SOURCE_CAPTOUCH,
        gesture,
        SessionInput.Actuator.ACTUATOR_TOUCHPAD,
    )
    // The input is sent first, then only a tap toggles pause; other gestures leave the session
    // state alone.
    if (gesture == SessionInput.Gesture.GESTURE_TAP) remoteSessionService.togglePause()
  }

  override fun stop() = remoteSessionService.stop()
}
