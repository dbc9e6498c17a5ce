// Stands in for the portal server, which can't be had: a small JSON-over-HTTP server on loopback
// that serves the calls PortalApi makes, with install types and their steps from
// stubs/portal/install-types.json, and shows everything it received in order at GET /state.
package com.lansator.askjohn.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class PortalStandIn(port: Int = 0, dataFile: File = File("stubs/portal/install-types.json")) {
  private class PortalError(val code: Int, message: String) : Exception(message)

  private val types = JSONObject(dataFile.readText())
  private val sessions = mutableMapOf<Int, String>()
  private val videos = mutableMapOf<Int, ByteArray>()
  private val events = mutableListOf<JSONObject>()
  private var threads = 0
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

  val port: Int get() = server.address.port

  init {
    server.createContext("/", ::handle)
    server.start()
  }

  fun stop() = server.stop(0)

  /** Everything received so far, in arrival order, under "events". */
  @Synchronized fun state(): JSONObject = JSONObject().put("events", JSONArray(events.map { JSONObject(it.toString()) }))

  /** The video bytes uploaded for [sessionId]. */
  @Synchronized fun video(sessionId: Int): ByteArray? = videos[sessionId]

  private fun handle(ex: HttpExchange) {
    val (code, reply) = try {
      val body = ex.requestBody.readBytes()
      200 to synchronized(this) { route(ex.requestMethod, ex.requestURI.path.trim('/').split('/'), body) }
    } catch (e: Exception) {
      (if (e is PortalError) e.code else 400) to JSONObject().put("error", e.message ?: e.toString())
    }
    val out = reply.toString().toByteArray()
    ex.responseHeaders.add("Content-Type", "application/json")
    ex.sendResponseHeaders(code, out.size.toLong())
    ex.responseBody.use { it.write(out) }
  }

  private fun route(method: String, p: List<String>, body: ByteArray): JSONObject {
    val b by lazy { JSONObject(String(body)) }
    val call = "$method /${p.joinToString("/")}"
    when (call) {
      "GET /state" -> return state()
      "POST /sessions" -> return create(b)
      "POST /ask" -> return ask(b.getString("question"), b.optString("threadId"))
    }
    if (p.size != 3 || p[0] != "sessions") throw PortalError(404, "No such call: $call")
    val id = p[1].toIntOrNull()?.takeIf { it in sessions } ?: throw PortalError(404, "Unknown session: ${p[1]}")
    val e = JSONObject().put("sessionId", id)
    when ("$method ${p[2]}") {
      "POST marks" -> e.put("type", "mark").put("stepId", b.getString("stepId"))
          .put("startSec", b.getDouble("startSec")).put("endSec", b.getDouble("endSec"))
      "POST notes" -> e.put("type", "note").put("text", b.getString("text"))
      "PUT video" -> e.put("type", "video").put("bytes", body.size).also { videos[id] = body }
      "POST close" -> e.put("type", "close")
      else -> throw PortalError(404, "No such call: $call")
    }
    events += e
    return e
  }

  private fun create(b: JSONObject): JSONObject {
    val typeId = b.getString("installTypeId")
    val type = types.optJSONObject(typeId) ?: throw PortalError(404, "Unknown install type: $typeId")
    val id = sessions.size + 1
    sessions[id] = typeId
    events += JSONObject().put("type", "session").put("sessionId", id)
        .put("installTypeId", typeId).put("ownerLabel", b.getString("ownerLabel"))
    return JSONObject().put("sessionId", id).put("installTypeName", type.getString("name"))
        .put("steps", type.getJSONArray("steps"))
  }

  /** Answers from the standards whose words the question shares most; a thread id carries over. */
  private fun ask(question: String, threadId: String): JSONObject {
    val words = words(question) - STOP_WORDS
    val scored = types.keys().asSequence().flatMap { t ->
      val steps = types.getJSONObject(t).getJSONArray("steps")
      (0 until steps.length()).map { steps.getJSONObject(it) }
    }.map { s -> s to (words(s.getString("standard")) intersect words).size }.filter { it.second > 0 }
    val best = scored.sortedByDescending { it.second }.take(2).toList()
    val answer = if (best.isEmpty()) "No standard covers that question."
        else best.joinToString(" ") { (s, _) -> "${s.getString("name")}: ${s.getString("standard")}" }
    val tid = threadId.ifEmpty { "thread-${++threads}" }
    events += JSONObject().put("type", "ask").put("threadId", tid).put("question", question).put("answer", answer)
    return JSONObject().put("threadId", tid).put("answer", answer)
  }

  private fun words(text: String) = text.lowercase().split(Regex("[^a-z0-9]+")).filter { it.length > 2 }.toSet()

  companion object {
    private val STOP_WORDS = setOf("the", "and", "what", "how", "for", "with", "should", "does", "this", "that", "which")
  }
}

/** Starts the stand-in on loopback at the port given (default 8765, the app's portal_url). */
fun main(args: Array<String>) {
  val portal = PortalStandIn(args.firstOrNull()?.toInt() ?: 8765)
  val host = InetAddress.getLoopbackAddress().hostAddress
  println("Portal stand-in on http://$host:${portal.port} (GET /state shows what it holds)")
}
