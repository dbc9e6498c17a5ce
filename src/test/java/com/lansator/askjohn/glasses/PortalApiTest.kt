/*
 * Runs PortalApi against a portal server started in-process. One test makes every call once and
 * checks the events the portal recorded. The other checks how portal errors and a dead server come
 * back.
 */
package com.lansator.askjohn.glasses

import com.lansator.askjohn.portal.PortalStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PortalApiTest {
  private val portal = PortalStandIn()
  /**
   * The portal picks its own port, and the API reaches it over loopback HTTP.
   */
  private val api = PortalApi("http://127.0.0.1:${portal.port}")

  @After fun stop() = portal.stop()

  @Test fun eachCallArrivesAtThePortalInOrder() = runBlocking {
    val created = api.createSession("heat-pump", "North yard crew").getOrThrow()
    assertEquals("Heat pump install", created.installTypeName)
    // heat-pump's steps come back in order, hp-1 to hp-3.
    assertEquals(listOf("hp-1", "hp-2", "hp-3"), created.steps.map { it.stepId })
    assertEquals("Run refrigerant lines", created.steps[1].name)
    val sid = created.sessionId
    api.postMark(sid, "hp-1", 0.0, 4.5).getOrThrow()
    api.postMark(sid, "hp-2", 4.5, 9.25).getOrThrow()
    api.postNote(sid, "Capture moment at 7.0s").getOrThrow()
    val first = api.ask("How long do I hold the nitrogen pressure test?", null).getOrThrow()
    assertTrue(first.answer, first.answer.startsWith("Pressure test: "))
    // Passing the first thread id on the next ask returns the same id, so both questions stay in
    // one thread.
    assertEquals(first.threadId, api.ask("How high above ground do I mount the charger?", first.threadId).getOrThrow().threadId)
    val video = File.createTempFile("capture", ".mp4").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
    api.uploadVideo(sid, video).getOrThrow()
    api.closeSession(sid).getOrThrow()

    val events = portal.state().getJSONArray("events")
    val seen = (0 until events.length()).map { events.getJSONObject(it) }
    // One event per call, in call order.
    assertEquals(listOf("session", "mark", "mark", "note", "ask", "ask", "video", "close"), seen.map { it.getString("type") })
    assertEquals("North yard crew", seen[0].getString("ownerLabel"))
    assertEquals(listOf("hp-2", 4.5, 9.25), seen[2].let { listOf(it.getString("stepId"), it.getDouble("startSec"), it.getDouble("endSec")) })
    assertEquals("Capture moment at 7.0s", seen[3].getString("text"))
    assertTrue(seen[5].getString("answer").startsWith("Mount charger: "))
    // The 3000 uploaded bytes reach the portal unchanged.
    assertArrayEquals(video.readBytes(), portal.video(sid))
  }

  @Test fun failuresCarryTheirMessage() = runBlocking {
    // Portal errors come back as failed Results carrying the portal's message.
    assertEquals("Unknown install type: boiler", api.createSession("boiler", "x").exceptionOrNull()?.message)
    assertEquals("Unknown session: 42", api.postNote(42, "n").exceptionOrNull()?.message)
    portal.stop()
    val down = api.ask("Anything?", null).exceptionOrNull()
    // Once the server stops, the connection error itself is the failure.
    assertTrue("$down", down is java.net.ConnectException)
  }
}
