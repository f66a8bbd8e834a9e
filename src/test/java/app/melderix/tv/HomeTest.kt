package app.melderix.tv

import android.app.AlertDialog
import android.os.Looper
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.melderix.common.Progress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest : WithPhone() {
    private fun rows(h: HomeActivity) = h.findViewById<RecyclerView>(R.id.rows).let { rv ->
        (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    private fun rowTitles(h: HomeActivity) = rows(h).map { it.findViewById<TextView>(R.id.rowTitle).text.toString() }
    private fun cards(h: HomeActivity, row: Int) = rows(h)[row].findViewById<RecyclerView>(R.id.rowList).let { l ->
        (0 until l.childCount).map { l.getChildAt(it).findViewById<TextView>(R.id.cardTitle).text.toString() }
    }
    private fun focusedCard(h: HomeActivity) = h.currentFocus!!.findViewById<TextView>(R.id.cardTitle).text.toString()

    @Test fun startLoadsTheRowsAndTheHeroFollowsFocus() {
        val h = home()
        assertEquals(listOf("Recently Added", "4K Ultra HD", "TV Shows", "Drama"), rowTitles(h).take(4))
        assertEquals(listOf("Blade Runner", "Dark", "Casablanca", "Arrival"), cards(h, 0))
        assertEquals("Blade Runner", text(h, R.id.heroTitle))
        // The backdrop comes from the phone into the hidden image, which then fades in.
        Rig.until { h.findViewById<ImageView>(R.id.heroB).run { drawable != null && alpha == 1f } }
        Rig.press(KEYCODE_DPAD_DOWN)
        Rig.pump(300)
        assertEquals("Arrival", text(h, R.id.heroTitle))
        assertEquals("Drama, Sci-Fi", text(h, R.id.heroMeta))
        assertEquals(listOf("2016", "1h 56m", "★ 7.9", "4K", "HDR"), Rig.texts(h.findViewById(R.id.heroChips)))
    }

    @Test fun withoutAPhoneTheAddressIsAskedFor() {
        val h = Rig.open(HomeActivity::class.java)
        Rig.until { "Can't find your phone" in Rig.screen() }
        for (host in listOf("127.0.0.9", "127.0.0.1")) {
            h.findViewById<View>(R.id.manual).performClick()
            Rig.pump(50)
            (Rig.focused() as EditText).setText(host)
            (Rig.dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            Rig.until { "No answer from 127.0.0.9" in Rig.screen() || h.findViewById<View>(R.id.rows).isShown }
        }
        Rig.until { rowTitles(h).isNotEmpty() }
        assertEquals("Recently Added", rowTitles(h)[0])
    }

    @Test fun eachTabHasItsRows() {
        val h = home()
        h.findViewById<View>(R.id.tabMovies).performClick()
        Rig.pump(200)
        assertEquals(listOf("New on your phone", "4K Ultra HD", "Drama", "All Movies A to Z"), rowTitles(h))
        h.findViewById<View>(R.id.tabShows).performClick()
        Rig.pump(200)
        assertEquals(listOf("TV Shows"), rowTitles(h))
        h.findViewById<View>(R.id.tabList).performClick()
        Rig.pump(200)
        assertEquals(listOf("My List is empty: open a title and choose + My List"), rowTitles(h))
    }

    @Test fun upAndDownGoRowToRowAndBackClimbsOut() {
        val h = home()
        Rig.press(KEYCODE_DPAD_DOWN)
        Rig.press(KEYCODE_DPAD_RIGHT)
        assertEquals("Blade Runner", focusedCard(h))
        Rig.press(KEYCODE_DPAD_DOWN)
        assertEquals("Dark", focusedCard(h))
        Rig.press(KEYCODE_DPAD_UP)
        assertEquals("Blade Runner", focusedCard(h))
        Rig.press(KEYCODE_DPAD_UP)
        Rig.press(KEYCODE_DPAD_UP)
        assertEquals(R.id.tabHome, h.currentFocus!!.id)
        Rig.press(KEYCODE_DPAD_RIGHT)
        Rig.press(KEYCODE_DPAD_CENTER)
        Rig.pump(300)
        assertEquals("New on your phone", rowTitles(h)[0])
        Rig.press(KEYCODE_BACK)
        assertEquals(R.id.tabMovies, h.currentFocus!!.id)
        Rig.press(KEYCODE_BACK)
        Rig.pump(300)
        assertEquals("Recently Added", rowTitles(h)[0])
        Rig.press(KEYCODE_BACK)
        assertEquals(R.id.tabHome, h.currentFocus!!.id)
        Rig.press(KEYCODE_BACK)
        assertNull(Rig.front())
    }

    @Test fun settingsRefreshesTheLibraryAndTellsAbout() {
        val h = home()
        File(dir, "dune.mkv").writeBytes(ByteArray(10))
        h.findViewById<View>(R.id.tabSettings).performClick()
        Rig.press(KEYCODE_DPAD_CENTER)
        Rig.until { text(h, R.id.heroTitle) == "dune" }
        h.findViewById<View>(R.id.tabSettings).performClick()
        Rig.press(KEYCODE_DPAD_DOWN)
        Rig.press(KEYCODE_DPAD_DOWN)
        Rig.press(KEYCODE_DPAD_CENTER)
        assertTrue(Rig.screen().any { "Test phone at 127.0.0.1:8765" in it && "7 videos shared" in it })
    }

    @Test fun theOverlayPromptShowsOnce() {
        ShadowSettings.setCanDrawOverlays(false)
        Rig.open(HomeActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("Start movies from your phone", Rig.screen()[0])
        Rig.dialog()!!.dismiss()
        Rig.close()
        Rig.open(HomeActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(Rig.dialog())
    }

    @Test fun continueWatchingComesFromThePhoneNewestFirst() {
        Rig.phone("/api/progress?id=${Rig.id("casablanca.mp4")}&pos=600000&dur=6120000&t=1000&done=0")
        Rig.phone("/api/progress?id=${Rig.id("arrival.mkv")}&pos=900000&dur=6960000&t=2000&done=0")
        val h = home()
        assertEquals("Continue Watching", rowTitles(h)[0])
        assertEquals(listOf("Arrival\n1h 41m left", "Casablanca\n1h 32m left"), cards(h, 0))
        // Watching on elsewhere keeps the same cards, which are refreshed in place on the way back.
        Progress.save(Rig.id("arrival.mkv"), 3_000_000, 6_960_000)
        h.findViewById<View>(R.id.tabSearch).performClick()
        Rig.press(KEYCODE_BACK)
        Rig.pump(300)
        assertEquals("Arrival\n1h 6m left", cards(h, 0)[0])
    }

    @Test fun backFromATitleRefreshesTheRowsInPlace() {
        val h = home()
        Rig.press(KEYCODE_DPAD_CENTER)
        val detail = Rig.front() as DetailActivity
        assertEquals("Blade Runner", text(detail, R.id.title))
        detail.findViewById<View>(R.id.myList).performClick()
        Rig.press(KEYCODE_BACK)
        Rig.pump(300)
        assertEquals(h, Rig.front())
        assertEquals(listOf("My List", "Recently Added"), rowTitles(h).take(2))
        assertEquals(listOf("Blade Runner"), cards(h, 0))
    }
}
