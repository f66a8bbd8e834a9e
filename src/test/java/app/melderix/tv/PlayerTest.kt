package app.melderix.tv

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import app.melderix.common.Api
import app.melderix.common.PlayerActivity
import app.melderix.common.Progress
import app.melderix.common.R as PR
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The player under Robolectric's media player, started from a detail screen. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest : WithPhone() {
    private val players = ArrayList<MediaPlayer>()
    private val player get() = players.last()

    @Before fun catchPlayers() = ShadowMediaPlayer.setCreateListener { p, _ -> players += p }

    private fun stream(file: String, info: MediaInfo) = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Api.stream(Rig.id(file))), info)

    private fun play(extra: String, value: Any): PlayerActivity {
        connect()
        val i = Intent(Rig.app, DetailActivity::class.java)
        if (value is Long) i.putExtra(extra, value) else i.putExtra(extra, value as String)
        Rig.open(DetailActivity::class.java, i).findViewById<View>(R.id.play).performClick()
        Rig.until { players.isNotEmpty() && player.isPlaying || Rig.front()?.findViewById<View>(PR.id.error)?.isShown == true }
        return Rig.front() as PlayerActivity
    }

    @Test fun resumesAtTheSavedPlaceAndTheRemoteSkips() {
        val id = Rig.id("arrival.mkv")
        connect()
        Progress.save(id, 600_000, 6_960_000)
        stream("arrival.mkv", MediaInfo(6_960_000, 0))
        val p = play("id", id)
        assertEquals("Arrival", text(p, PR.id.playTitle))
        assertEquals(600_000.0, player.currentPosition.toDouble(), 2000.0)
        Rig.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(player.isPlaying)
        val at = player.currentPosition
        Rig.press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(at + 10_000, player.currentPosition)
        assertEquals("+10s", text(p, PR.id.seekDelta))
        // Held, a key skips faster.
        Rig.press(KeyEvent.KEYCODE_DPAD_LEFT, repeat = 10)
        assertEquals(at - 20_000, player.currentPosition)
        Rig.press(KeyEvent.KEYCODE_5)
        assertEquals(3_480_000, player.currentPosition)
        assertEquals("58:00 / 1:56:00", text(p, PR.id.seekTime))
        Rig.press(KeyEvent.KEYCODE_BACK)
        assertTrue(Rig.front() is DetailActivity)
        assertEquals(3_480_000L, Progress.resumeAt(id))
    }

    @Test fun theEndOfAnEpisodeMarksItWatchedAndPlaysTheNext() {
        for (f in listOf("dark-c.mkv", "dark-b.mkv", "dark-a.mkv")) stream(f, MediaInfo(5_000, 0))
        val p = play("show", "Dark")
        assertEquals("S1:E1  ·  Secrets", text(p, PR.id.playSub))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(Progress.watched(Rig.id("dark-c.mkv")))
        assertEquals(2, players.size)
        assertEquals(DataSource.toDataSource(Api.stream(Rig.id("dark-b.mkv"))), shadowOf(player).dataSource)
        assertEquals("S1:E2  ·  Lies", text(p, PR.id.playSub))
    }

    @Test fun aFailingStreamShowsTheErrorAndRetryRecovers() {
        stream("casablanca.mp4", MediaInfo(6_120_000, 0).apply { scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004) })
        val p = play("id", Rig.id("casablanca.mp4"))
        Rig.pump(50)
        assertTrue(p.findViewById<View>(PR.id.error).isShown)
        assertEquals("Can't play this video", text(p, PR.id.errorTitle))
        stream("casablanca.mp4", MediaInfo(6_120_000, 0))
        p.findViewById<View>(PR.id.errorRetry).performClick()
        Rig.until { player.isPlaying }
        assertFalse(p.findViewById<View>(PR.id.error).isShown)
    }
}
