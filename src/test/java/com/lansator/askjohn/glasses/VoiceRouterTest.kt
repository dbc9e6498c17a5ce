/*
 * Checks VoiceRouter.parse against sample speech. Commands match regardless of case, leading
 * fillers, extra words such as "the" or "please" and punctuation. Questions become Ask with their
 * text kept, and bare or reordered command words become Unknown.
 */
package com.lansator.askjohn.glasses

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceRouterTest {
    @Test
    fun phrasesWithCaseFillersAndPunctuation() {
        assertSame(VoiceCommand.StepDone, VoiceRouter.parse("Step done."))
        assertSame(VoiceCommand.NextStep, VoiceRouter.parse("Um, NEXT step please"))
        assertSame(VoiceCommand.CaptureNote, VoiceRouter.parse("capture the moment"))
        assertSame(VoiceCommand.EndSession, VoiceRouter.parse("okay, end the session"))
        assertSame(VoiceCommand.StopSpeaking, VoiceRouter.parse(" Stop! "))
        // Start carries its subject lowercased, with the article dropped.
        assertEquals(VoiceCommand.Start("solar panel"), VoiceRouter.parse("Start the Solar Panel"))
    }

    @Test
    fun questionsAndUnknown() {
        assertEquals(VoiceCommand.Ask("Uh, what torque does the bolt need"), VoiceRouter.parse("Uh, what torque does the bolt need"))
        assertEquals(VoiceCommand.Ask("Bolt torque?"), VoiceRouter.parse(" Bolt torque? "))
        for (raw in listOf("", "um", "start", "done step", "stop the step", "banana")) {
            // The raw phrase is the failure message, naming which input misparsed.
            assertSame(raw, VoiceCommand.Unknown, VoiceRouter.parse(raw))
        }
    }
}
