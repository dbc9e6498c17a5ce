package com.lansator.askjohn.glasses

/** Splits an answer into pieces that TextToSpeech can speak. */
object TtsChunker {
  fun chunk(text: String): List<String> = listOf(text.trim()).filter { it.isNotEmpty() }
}
