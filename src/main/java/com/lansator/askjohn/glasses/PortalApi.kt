/*
 * Each public call builds its body, JSON or the raw video bytes, and passes a parser for the
 * reply. The call goes through call, which opens an HttpURLConnection to baseUrl plus the path,
 * writes the body, reads the reply and hands it to that parser. Every exception, from the network,
 * the HTTP status or a missing JSON field, comes back as a failed Result rather than being thrown.
 */
package com.lansator.askjohn.glasses

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The portal's JSON-over-HTTP API at [baseUrl]. Each call runs on the IO dispatcher; an HTTP error
 * fails with the portal's message, a refused connection with its own.
 */
class PortalApi(private val baseUrl: String) {
  data class CreatedSession(val sessionId: Int, val installTypeName: String, val steps: List<StepInfo>)

  data class AskResult(val threadId: String, val answer: String)

  suspend fun createSession(installTypeId: String, ownerLabel: String): Result<CreatedSession> =
      post("/sessions", JSONObject().put("installTypeId", installTypeId).put("ownerLabel", ownerLabel)) { r ->
        val steps = r.getJSONArray("steps")
        /**
         * Steps keep the reply's array order; a missing field throws JSONException, which
         * runCatching turns into a failure.
         */
        val list = List(steps.length()) { i ->
          val s = steps.getJSONObject(i)
          StepInfo(s.getString("stepId"), s.getString("name"), s.getString("standard"))
        }
        CreatedSession(r.getInt("sessionId"), r.getString("installTypeName"), list)
      }

  suspend fun postMark(sessionId: Int, stepId: String, startSec: Double, endSec: Double): Result<Unit> =
      post("/sessions/$sessionId/marks",
          JSONObject().put("stepId", stepId).put("startSec", startSec).put("endSec", endSec)) {}

  suspend fun postNote(sessionId: Int, text: String): Result<Unit> =
      post("/sessions/$sessionId/notes", JSONObject().put("text", text)) {}

  /**
   * org.json's put with a null value leaves the key out, so a first question goes without
   * threadId.
   */
  suspend fun ask(question: String, threadId: String?): Result<AskResult> =
      post("/ask", JSONObject().put("question", question).put("threadId", threadId)) { r ->
        AskResult(r.getString("threadId"), r.getString("answer"))
      }

  suspend fun uploadVideo(sessionId: Int, file: File): Result<Unit> =
      withContext(Dispatchers.IO) { call("PUT", "/sessions/$sessionId/video", file.readBytes(), "video/mp4") {} }

  suspend fun closeSession(sessionId: Int): Result<Unit> =
      post("/sessions/$sessionId/close", JSONObject()) {}

  private suspend fun <T> post(path: String, body: JSONObject, parse: (JSONObject) -> T): Result<T> =
      withContext(Dispatchers.IO) { call("POST", path, body.toString().toByteArray(), "application/json", parse) }

  private fun <T> call(method: String, path: String, body: ByteArray, type: String, parse: (JSONObject) -> T) =
      runCatching {
        val c = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
          c.requestMethod = method
          c.doOutput = true
          c.setRequestProperty("Content-Type", type)
          // Fixed-length mode sends Content-Length and streams without buffering; the bytes
          // written must match body.size.
          c.setFixedLengthStreamingMode(body.size)
          c.outputStream.use { it.write(body) }
          val code = c.responseCode
          // The error stream can be null, giving "". A 404 with {"error":"no session"} fails with
          // "no session"; a 500 with an HTML page fails with "HTTP 500".
          val text = (if (code < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) }.orEmpty()
          if (code >= 400) {
            throw IOException(runCatching { JSONObject(text).getString("error") }.getOrElse { "HTTP $code" })
          }
          // Every successful reply, including those of the Unit calls, is parsed as a JSON object
          // before the parser runs.
          parse(JSONObject(text))
        } finally {
          // Runs after success, HTTP error and parse error alike.
          c.disconnect()
        }
      }
}
