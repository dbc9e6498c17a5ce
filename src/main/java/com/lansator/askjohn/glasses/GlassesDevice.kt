package com.lansator.askjohn.glasses

import android.app.Activity
import kotlinx.coroutines.flow.Flow

/**
 * Manages registration and creates glasses device sessions.
 */
interface GlassesDevice {
  /** `true` when registered. */
  val isRegistered: Flow<Boolean>

  /**
   * This interface enforces no ordering. Callers decide when to call it relative to registration
   * and session creation.
   */
  suspend fun initialize()

  /** Starts registration from the given [activity]. */
  suspend fun startRegistration(activity: Activity)

  /** Ensure the camera permission is granted. */
  suspend fun ensureCameraPermission(activity: Activity): Boolean

  /** Create a new device session. */
  suspend fun createSession(): Result<SessionHandle>
}
