package app.melderix.tv

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.melderix.common.Api
import app.melderix.common.PlayerActivity
import app.melderix.common.Progress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The detail screens and search. */
@RunWith(RobolectricTestRunner::class)
class TitleTest : WithPhone() {
    private val arrival = Rig.id("arrival.mkv")

    private fun detail(extra: Intent.() -> Unit) =
        Rig.open(DetailActivity::class.java, Intent(Rig.app, DetailActivity::class.java).apply(extra))

    @Test fun movieDetailOffersResumeAndKeepsMyListOnThePhone() {
        connect()
        Progress.save(arrival, 125_000, 6_960_000)
        val d = detail { putExtra("id", arrival) }
        assertEquals("Arrival", text(d, R.id.title))
        assertEquals("Drama  ·  Sci-Fi", text(d, R.id.genres))
        assertEquals("2016   ·   1h 56m   ·   ★ 7.9   ·   4K HDR", text(d, R.id.meta))
        assertEquals("arrival.mkv   ·   2 KB   ·   3840×2160", text(d, R.id.fileInfo))
        assertEquals("▶  Resume from 2:05", text(d, R.id.play))
        assertTrue(d.findViewById<View>(R.id.restart).isShown)
        assertEquals("+  My List", text(d, R.id.myList))
        d.findViewById<View>(R.id.myList).performClick()
        assertEquals("✓  My List", text(d, R.id.myList))
        Rig.until { Rig.phone("/api/library").contains("\"mylist\":[$arrival]") }
        d.findViewById<View>(R.id.restart).performClick()
        Rig.pump(50)
        assertTrue((Rig.front() as PlayerActivity).intent.getBooleanExtra("restart", false))
    }

    @Test fun showDetailListsEpisodesBySeasonAndPlaysOnToTheEnd() {
        connect()
        val d = detail { putExtra("show", "Dark") }
        assertEquals("Dark", text(d, R.id.title))
        assertEquals("2017   ·   2 seasons   ·   3 episodes", text(d, R.id.meta))
        assertEquals("From Test phone", text(d, R.id.fileInfo))
        assertEquals("▶  Play S1:E1", text(d, R.id.play))
        Rig.pump(100)
        val eps = d.findViewById<RecyclerView>(R.id.episodes)
        assertEquals(listOf("Season 1", "1. Secrets", "Season 2", "1. Beginnings"),
            Rig.texts(eps).filter { it.startsWith("Season") || it.startsWith("1.") })
        val lies = eps.getChildAt(2)
        lies.requestFocus()
        assertEquals("2. Lies", Rig.texts(lies)[0])
        assertEquals("A town with a cave.", text(d, R.id.overview))
        eps.getChildAt(1).requestFocus()
        assertEquals("A boy vanishes.", text(d, R.id.overview))
        lies.performClick()
        Rig.pump(50)
        assertArrayEquals(longArrayOf(Rig.id("dark-b.mkv"), Rig.id("dark-a.mkv")),
            Rig.front()!!.intent.getLongArrayExtra("ids"))
    }

    @Test fun searchFindsTitlesAndOpensThem() {
        val h = home()
        h.findViewById<View>(R.id.tabSearch).performClick()
        Rig.pump(50)
        val s = Rig.front() as SearchActivity
        assertEquals("Type a title to search your phone's library", text(s, R.id.resultsTitle))
        Rig.type("BLADE")
        assertEquals("Results for \"BLADE\"", text(s, R.id.resultsTitle))
        val results = s.findViewById<RecyclerView>(R.id.results)
        assertEquals(listOf("Blade Runner"), Rig.texts(results))
        results.getChildAt(0).performClick()
        Rig.pump(50)
        assertEquals("Blade Runner", text(Rig.front()!!, R.id.title))
        Rig.press(android.view.KeyEvent.KEYCODE_BACK)
        Rig.type("zz")
        assertEquals("Nothing matches \"BLADEzz\"", text(s, R.id.resultsTitle))
    }
}
