package com.lansator.askjohn.glasses

/** What a recognised phrase asks for during a capture. */
sealed class VoiceCommand {
  object StepDone : VoiceCommand()
  object NextStep : VoiceCommand()
  object CaptureNote : VoiceCommand()
  data class Ask(val question: String) : VoiceCommand()
  object EndSession : VoiceCommand()
  object StopSpeaking : VoiceCommand()
  data class Start(val installType: String) : VoiceCommand()
  object Unknown : VoiceCommand()
}
