package com.meta.wearable.dat.mockdevice.internal.session

import kotlinx.coroutines.flow.StateFlow

/** Lifecycle of a session on the mock glasses. */
enum class SessionState {
  STOPPED,
  RUNNING,
  PAUSED,
}

/** Whatever follows the session state of the mock glasses. */
interface SessionStateObserver {
  val sessionState: StateFlow<SessionState>
}
