/*
 * Checks TtsChunker.chunk on two inputs. Text splits after each sentence end, with whitespace and
 * newlines trimmed, and blank text gives no chunks. A long run of words breaks only between words,
 * while one overlong word is cut to fit.
 */
package com.lansator.askjohn.glasses

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TtsChunkerTest {
    @Test
    fun sentenceBoundaries() {
        assertEquals(
            listOf("Torque to 3.5 Nm.", "Check the seal!", "Done?"),
            TtsChunker.chunk("  Torque to 3.5 Nm.  Check the seal!\nDone?  "),
        )
        assertEquals(emptyList<String>(), TtsChunker.chunk(" \n "))
    }

    @Test
    fun longSentenceSplitBetweenWordsAndLongWordCut() {
        val words = (1..120).map { "word$it" }
        val long = "x".repeat(450)
        val chunks = TtsChunker.chunk(words.joinToString(" ") + " $long")
        assertTrue(chunks.all { it.isNotBlank() && it.length <= TtsChunker.MAX_CHARS })
        assertEquals(words.joinToString(" "), chunks.dropLast(3).joinToString(" "))
        // The 450-character word comes out as 200, 200 and 50.
        assertEquals(listOf(200, 200, 50), chunks.takeLast(3).map { it.length })
    }
}
