package com.lansator.askjohn.glasses

import kotlinx.coroutines.flow.Flow

/** A session on the glasses, and the camera stream added to it. */
interface SessionHandle {
  val state: Flow<DeviceState>

  suspend fun start()

  suspend fun stop()

  suspend fun addCamera(): Result<CameraHandle>
}
