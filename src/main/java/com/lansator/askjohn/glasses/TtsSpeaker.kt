package com.lansator.askjohn.glasses

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

/**
 * Speaks text through android.speech.tts.TextToSpeech. Each speak call's onDone runs once, when
 * its last chunk has been spoken (or at once when the engine refuses it); what is asked before the
 * engine's init waits for it. [stop] drops what is queued and its onDone.
 */
class TtsSpeaker(context: Context) {
  private var ready = false
  private var next = 0
  private val waiting = mutableListOf<Pair<List<String>, () -> Unit>>()
  private val pending = HashMap<String, () -> Unit>()
  private val tts = TextToSpeech(context) { onInit() }

  init {
    tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
      override fun onStart(utteranceId: String) {}
      override fun onDone(utteranceId: String) = finished(utteranceId)
      @Deprecated("Deprecated in Java")
      override fun onError(utteranceId: String) = finished(utteranceId)
    })
  }

  fun speakOne(text: String, onDone: () -> Unit) = speak(listOf(text), onDone)

  @Synchronized
  fun speak(chunks: List<String>, onDone: () -> Unit) {
    if (!ready) {
      waiting += chunks to onDone
      return
    }
    val id = "utterance-${next++}"
    pending[id] = onDone
    var result = TextToSpeech.SUCCESS
    chunks.forEachIndexed { i, c -> result = tts.speak(c, TextToSpeech.QUEUE_ADD, null, if (i == chunks.lastIndex) id else null) }
    if (chunks.isEmpty() || result != TextToSpeech.SUCCESS) finished(id)
  }

  @Synchronized
  fun stop() {
    waiting.clear()
    pending.clear()
    tts.stop()
  }

  // Whatever the status: after a failed init the engine refuses each speak, which ends it at once.
  @Synchronized
  private fun onInit() {
    ready = true
    waiting.toList().also { waiting.clear() }.forEach { (chunks, onDone) -> speak(chunks, onDone) }
  }

  @Synchronized
  private fun finished(id: String) {
    pending.remove(id)?.invoke()
  }
}
