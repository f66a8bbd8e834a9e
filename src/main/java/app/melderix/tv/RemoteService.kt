package app.melderix.tv

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import app.melderix.common.Api
import app.melderix.common.PlayerActivity
import app.melderix.common.Progress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/** Takes the phone's Play on TV: `GET /play?ids=ID,ID…` on [PORT] starts the player on that queue. */
class RemoteService : Service() {

    companion object {
        const val PORT = 8766

        fun start(ctx: Context) {
            ctx.startService(Intent(ctx, RemoteService::class.java))
        }
    }

    private var server: ServerSocket? = null
    private val main = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (server == null) {
            Progress.init(this)
            val s = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
            server = s
            thread(name = "play-on-tv", isDaemon = true) {
                while (!s.isClosed) runCatching { s.accept().use(::answer) }
            }
        }
        return START_STICKY
    }

    private fun answer(c: Socket) {
        c.soTimeout = 5000
        val line = c.getInputStream().bufferedReader().readLine().orEmpty().split(' ')
        val target = line.getOrNull(1).orEmpty()
        val ids = if (line[0] == "GET" && target.startsWith("/play?")) {
            target.substringAfter('?').split('&').firstOrNull { it.startsWith("ids=") }
                ?.removePrefix("ids=")?.split(',')?.map { it.trim().toLongOrNull() }
                ?.takeIf { null !in it }?.filterNotNull()
        } else null
        val status = if (ids == null) "400 Bad Request" else "200 OK"
        c.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        c.getOutputStream().flush()
        if (ids == null) return
        // Started at boot the library is not loaded yet: find the phone first, so the player knows what it plays.
        if (Api.items.isEmpty() && Api.findPhone(this) != null) Api.loadLibrary()
        main.post { PlayerActivity.start(this, ids.toLongArray(), 0) }
    }

    override fun onDestroy() {
        super.onDestroy()
        server?.close()
        server = null
    }
}
