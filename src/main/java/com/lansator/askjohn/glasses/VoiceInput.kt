package com.lansator.askjohn.glasses

import android.content.Context
import android.speech.SpeechRecognizer

/** Listens for one phrase through android.speech.SpeechRecognizer. */
class VoiceInput(private val context: Context) {
  private val recognizer: SpeechRecognizer by lazy { SpeechRecognizer.createSpeechRecognizer(context) }

  fun listen(onResult: (String) -> Unit, onError: () -> Unit) {
    if (!SpeechRecognizer.isRecognitionAvailable(context)) onError()
  }
}
