package app.melderix.tv

import android.content.Intent
import app.melderix.common.Api
import app.melderix.common.PlayerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** Play on TV: the phone's play command reaches RemoteService, which BootReceiver starts at boot. */
@RunWith(RobolectricTestRunner::class)
class RemoteTest : WithPhone() {
    private fun send(path: String) =
        (URL("http://127.0.0.1:${RemoteService.PORT}$path").openConnection() as HttpURLConnection).responseCode

    @Test fun afterBootThePhonesPlayCommandStartsThePlayer() {
        check(Api.useManual(Rig.app, "127.0.0.1"))
        Rig.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Rig.pump(50)
        assertEquals(setOf(RemoteService::class.java), Rig.services.keys)
        val ids = longArrayOf(Rig.id("dark-b.mkv"), Rig.id("dark-a.mkv"))
        assertEquals(200, send("/play?ids=${ids.joinToString(",")}"))
        Rig.until { Rig.front() is PlayerActivity }
        assertArrayEquals(ids, Rig.front()!!.intent.getLongArrayExtra("ids"))
        assertEquals("Lies", Api.byId(ids[0])!!.episodeTitle)
    }

    @Test fun aRequestItCannotReadStartsNothing() {
        RemoteService.start(Rig.app)
        Rig.pump(50)
        assertEquals(400, send("/play?ids=1,x"))
        assertEquals(400, send("/stop"))
        Rig.pump(200)
        assertNull(Rig.front())
    }
}
