package com.lansator.askjohn.glasses

import android.content.Context
import android.speech.tts.TextToSpeech

/** Speaks text through android.speech.tts.TextToSpeech. */
class TtsSpeaker(context: Context) {
  private val tts = TextToSpeech(context) {}

  fun speakOne(text: String, onDone: () -> Unit) = speak(listOf(text), onDone)

  fun speak(chunks: List<String>, onDone: () -> Unit) {
    chunks.forEach { tts.speak(it, TextToSpeech.QUEUE_ADD, null, it) }
    onDone()
  }

  fun stop() {
    tts.stop()
  }
}
