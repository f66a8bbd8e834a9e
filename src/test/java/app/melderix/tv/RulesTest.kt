package app.melderix.tv

import app.melderix.common.Format
import app.melderix.common.Progress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: resume and completion thresholds, the newer-wins merge, formatting. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before fun fresh() = Rig.fresh()

    @Test fun resumeOnlyPastAMinuteAndBefore94Percent() {
        Progress.save(1, 60_000, 1_000_000)
        assertEquals(0L, Progress.resumeAt(1))
        Progress.save(1, 60_001, 1_000_000)
        assertEquals(60_001L, Progress.resumeAt(1))
        Progress.save(1, 939_999, 1_000_000)
        assertFalse(Progress.watched(1))
        Progress.save(1, 940_000, 1_000_000)
        assertEquals(0L, Progress.resumeAt(1))
        assertTrue(Progress.watched(1))
    }

    @Test fun theNewerEntryWinsAMerge() {
        Progress.merge(2, 100_000, 1_000_000, t = 50, done = false)
        Progress.merge(2, 200_000, 1_000_000, t = 40, done = false)
        assertEquals(100_000L, Progress.resumeAt(2))
        Progress.merge(2, 300_000, 1_000_000, t = 60, done = false)
        assertEquals(300_000L, Progress.resumeAt(2))
    }

    @Test fun formatEdges() {
        assertNull(Format.size(0))
        assertEquals("1.5 GB", Format.size(1_610_612_736))
        assertEquals("700 MB", Format.size(700L shl 20))
        assertEquals("1:02:03", Format.clock(3_723_000))
        assertEquals("12:03", Format.clock(723_000))
        assertEquals("1h 32m", Format.duration(5_520_000))
        assertEquals("45m", Format.duration(2_700_000))
    }
}
