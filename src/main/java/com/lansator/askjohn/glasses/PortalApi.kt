package com.lansator.askjohn.glasses

import java.io.File

/** The portal's JSON-over-HTTP API at [baseUrl]. */
class PortalApi(private val baseUrl: String) {
  data class CreatedSession(val sessionId: Int, val installTypeName: String, val steps: List<StepInfo>)

  data class AskResult(val threadId: String, val answer: String)

  suspend fun createSession(installTypeId: String, ownerLabel: String): Result<CreatedSession> =
      Result.failure(IllegalStateException("No portal at $baseUrl"))

  suspend fun postMark(sessionId: Int, stepId: String, startSec: Double, endSec: Double): Result<Unit> =
      Result.failure(IllegalStateException("No portal at $baseUrl"))

  suspend fun postNote(sessionId: Int, text: String): Result<Unit> =
      Result.failure(IllegalStateException("No portal at $baseUrl"))

  suspend fun ask(question: String, threadId: String?): Result<AskResult> =
      Result.failure(IllegalStateException("No portal at $baseUrl"))

  suspend fun uploadVideo(sessionId: Int, file: File): Result<Unit> =
      Result.failure(IllegalStateException("No portal at $baseUrl"))

  suspend fun closeSession(sessionId: Int): Result<Unit> =
      Result.failure(IllegalStateException("No portal at $baseUrl"))
}
