/*
 * Each listen posts its work to the main looper, so it can be called from any thread. One
 * recogniser is created on first use and reused. Each call replaces its listener, so only the
 * latest call's callbacks are heard.
 */
package com.lansator.askjohn.glasses

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Listens for one phrase through android.speech.SpeechRecognizer (on the main thread, as it
 * requires): [listen] gives the best recognised text, or calls onError when nothing was recognised
 * or no recogniser is available.
 */
class VoiceInput(private val context: Context) {
  private val main = Handler(Looper.getMainLooper())
  /**
   * Created lazily on the main thread and kept for the life of this object.
   */
  private var recognizer: SpeechRecognizer? = null

  fun listen(onResult: (String) -> Unit, onError: () -> Unit) {
    main.post {
      // Calls onError and leaves the posted block without creating a recogniser.
      if (!SpeechRecognizer.isRecognitionAvailable(context)) return@post onError()
      val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
      r.setRecognitionListener(object : RecognitionListener {
        override fun onResults(results: Bundle) {
          // Only the top hypothesis is used; an empty list or blank text counts as an error.
          val best = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
          if (best.isNullOrBlank()) onError() else onResult(best)
        }
        // Every recogniser error code maps to onError; the code itself is dropped.
        override fun onError(error: Int) = onError()
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onPartialResults(partialResults: Bundle?) {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
      })
      // No language extra is given, so the recogniser's default language applies.
      r.startListening(
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
      )
    }
  }
}
