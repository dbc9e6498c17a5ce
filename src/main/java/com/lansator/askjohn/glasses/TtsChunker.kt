package com.lansator.askjohn.glasses

/**
 * Splits an answer into pieces that TextToSpeech can speak: one piece per sentence, a sentence
 * longer than [MAX_CHARS] split between words (a longer word cut), and no empty piece.
 */
object TtsChunker {
  const val MAX_CHARS = 200

  fun chunk(text: String): List<String> {
    val out = mutableListOf<String>()
    for (sentence in text.split(Regex("(?<=[.!?])\\s+"))) {
      var cur = ""
      for (word in sentence.split(Regex("\\s+")).flatMap { it.chunked(MAX_CHARS) }) {
        if (cur.isEmpty()) cur = word
        else if (cur.length + 1 + word.length <= MAX_CHARS) cur += " $word"
        else {
          out += cur
          cur = word
        }
      }
      if (cur.isNotEmpty()) out += cur
    }
    return out
  }
}
