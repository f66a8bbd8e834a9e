package app.melderix.tv

import android.view.KeyEvent
import android.view.View
import app.melderix.common.Api
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.media.MediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import java.net.HttpURLConnection
import java.net.URL

/**
 * The host's stand-in, not a test: Robolectric plays the Android TV and this class plays the user with the
 * remote. It starts HomeActivity as the launcher does, lets the app run in real time (Rig opens what it
 * starts), sends the keys of -Dkeys one by one to the window in front and prints that screen after each.
 * Keys, comma separated: up, down, left, right, ok, back, 0-9, text:WORDS (typed into the focused field),
 * wait:MS. Run: mvn -q test -Dtest=TvHost -Dkeys="wait:3000,down,ok"
 */
@RunWith(RobolectricTestRunner::class)
class TvHost {
    @Test fun run() {
        // The device's part for the player: a stream that answers plays for its item's length, one that doesn't fails.
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            val item = Api.items.firstOrNull { DataSource.toDataSource(Api.stream(it.id)) == ds }
            val ok = item != null && runCatching {
                (URL(Api.stream(item.id)).openConnection() as HttpURLConnection).run {
                    setRequestProperty("Range", "bytes=0-0")
                    connectTimeout = 2000
                    (responseCode in 200..299).also { disconnect() }
                }
            }.getOrDefault(false)
            MediaInfo(if (ok) item!!.durationMs.toInt() else 60_000, 0).apply {
                if (!ok) scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO)
            }
        }
        Rig.open(HomeActivity::class.java)
        show("start", 2500)
        for (key in System.getProperty("keys").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            if (Rig.front() == null) break
            when {
                key.startsWith("wait:") -> Rig.pump(key.removePrefix("wait:").toLong())
                key.startsWith("text:") -> Rig.type(key.removePrefix("text:"))
                else -> Rig.press(KEYS[key] ?: KeyEvent.keyCodeFromString("KEYCODE_" + key.uppercase()))
            }
            show(key, 700)
        }
        Rig.close()
    }

    private fun show(key: String, ms: Long) {
        Rig.pump(ms)
        val front = Rig.front() ?: return println("[$key] the app has closed")
        val where = Rig.dialog()?.let { "dialog over ${front.javaClass.simpleName}" } ?: front.javaClass.simpleName
        val f = Rig.focused()
        val name = f?.let { v -> if (v.id == View.NO_ID) v.javaClass.simpleName else v.resources.getResourceEntryName(v.id) }
        val label = (f as? android.widget.TextView)?.text ?: f?.let { Rig.texts(it).joinToString(" ") }
        println("[$key] $where\n  texts: ${Rig.screen().joinToString(" | ") { it.replace("\n", " ") }}\n  focus: $name ${(label ?: "").toString().replace("\n", " ")}\n")
    }

    private companion object {
        val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
        )
    }
}
