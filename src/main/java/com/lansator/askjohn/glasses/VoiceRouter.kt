package com.lansator.askjohn.glasses

/** Maps a recognised phrase to a [VoiceCommand]. */
object VoiceRouter {
  fun parse(raw: String): VoiceCommand {
    val s = raw.trim().lowercase()
    return when (s) {
      "step done" -> VoiceCommand.StepDone
      "next step" -> VoiceCommand.NextStep
      "end session" -> VoiceCommand.EndSession
      "stop" -> VoiceCommand.StopSpeaking
      else -> VoiceCommand.Unknown
    }
  }
}
