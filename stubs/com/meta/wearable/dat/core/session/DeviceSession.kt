// Stand-in for the glasses SDK's device session (outside code, not served by any registry).
package com.meta.wearable.dat.core.session

import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedDevice
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class DeviceSessionState {
  IDLE,
  STARTING,
  STARTED,
  PAUSED,
  STOPPING,
  STOPPED,
}

class DeviceSession(val device: FakeLinkedDevice) {
  private val mutableState = MutableStateFlow(DeviceSessionState.IDLE)
  val state: StateFlow<DeviceSessionState> = mutableState

  fun start() {
    mutableState.value = DeviceSessionState.STARTED
  }

  fun stop() {
    mutableState.value = DeviceSessionState.STOPPED
  }
}
