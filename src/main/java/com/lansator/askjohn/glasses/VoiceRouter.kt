package com.lansator.askjohn.glasses

/**
 * Maps a recognised phrase to a [VoiceCommand]: the phrases the app's prompts teach ("step done",
 * "next step", "capture moment", "end session", "stop", "start <install>") in any case, with filler
 * words and punctuation ignored; a phrase opening with a question word, or ending in "?", is a
 * question for the portal.
 */
object VoiceRouter {
  private val FILLERS = setOf("um", "uh", "er", "erm", "hmm", "ok", "okay", "please", "so", "now", "the", "a")
  private val QUESTION_WORDS = setOf(
    "what", "how", "why", "where", "when", "which", "who", "is", "are", "can", "could", "should", "do", "does",
  )

  fun parse(raw: String): VoiceCommand {
    val words = raw.lowercase().split(Regex("[^a-z0-9'-]+")).filter { it.isNotEmpty() && it !in FILLERS }
    return when {
      words.isEmpty() -> VoiceCommand.Unknown
      words == listOf("step", "done") -> VoiceCommand.StepDone
      words == listOf("next", "step") -> VoiceCommand.NextStep
      words == listOf("capture", "moment") || words == listOf("capture", "this", "moment") -> VoiceCommand.CaptureNote
      words == listOf("end", "session") -> VoiceCommand.EndSession
      words == listOf("stop") -> VoiceCommand.StopSpeaking
      words[0] == "start" && words.size > 1 -> VoiceCommand.Start(words.drop(1).joinToString(" "))
      words[0] in QUESTION_WORDS || raw.trim().endsWith("?") -> VoiceCommand.Ask(raw.trim())
      else -> VoiceCommand.Unknown
    }
  }
}
