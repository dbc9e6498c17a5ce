/*
 * Checks how StepEngine times steps from a start in milliseconds and reports each mark in seconds.
 */
package com.lansator.askjohn.glasses

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StepEngineTest {
    private val a = StepInfo("a", "Mount", "Level within 2 mm.")
    private val b = StepInfo("b", "Wire", "Torque to 3 Nm.")

    @Test
    fun marksShareBoundariesUntilTheLastStep() {
        val engine = StepEngine(listOf(a, b))
        // Before start, marks and times are null.
        assertNull(engine.markDone(5_000, 0.0))
        assertNull(engine.secondsAt(5_000))
        engine.start(10_000)
        // 9_000 is before the 10_000 start, yet it gives 0.0 rather than a negative time.
        assertEquals(0.0, engine.secondsAt(9_000)!!, 0.0)
        // 12_500 minus 10_000 is 2500 ms, so step a runs from 0.0 to 2.5 s and b is next.
        assertEquals(StepEngine.MarkResult("a", 0.0, 2.5, b), engine.markDone(12_500, 0.0))
        assertEquals(StepEngine.MarkResult("b", 2.5, 6.0, null), engine.markDone(16_000, 2.5))
        assertTrue(engine.isFinished)
        assertNull(engine.markDone(17_000, 6.0))
    }

    @Test
    fun restartGoesBackToTheFirstStep() {
        val engine = StepEngine(listOf(a, b))
        engine.start(0)
        engine.markDone(1_000, 0.0)
        engine.start(50_000)
        assertEquals(a, engine.current())
        assertFalse(engine.isFinished)
        // Restarted at 50_000, the time at 51_500 is 1.5 s.
        assertEquals(1.5, engine.secondsAt(51_500)!!, 0.0)
    }
}
