package app.melderix.common

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.Executors

/** The phone that shares the library: its address, its library and the calls the TV makes to it. */
object Api {
    const val PORT = 8765

    @Volatile var base: String? = null
        private set
    @Volatile var phoneName = "your phone"
        private set
    @Volatile var items: List<Media> = emptyList()
        private set

    private val sender = Executors.newSingleThreadExecutor()

    fun movies() = items.filter { !it.isEpisode }

    /** Episodes grouped by show, each show in season and episode order. */
    fun shows(): List<Show> = items.filter { it.isEpisode }.groupBy { it.showKey }
        .map { (k, eps) -> Show(k, eps.sortedWith(compareBy({ it.season ?: 0 }, { it.episode ?: 0 }))) }

    fun byId(id: Long) = items.firstOrNull { it.id == id }

    fun thumb(id: Long, w: Int) = "$base/api/thumb?id=$id&w=$w"

    fun tmdb(path: String, size: String) = "$base/api/tmdb/$size/${path.removePrefix("/")}"

    fun stream(id: Long) = "$base/api/stream?id=$id"

    /** The remembered phone, when it answers; null when there is none or it is away. */
    fun findPhone(ctx: Context): String? {
        val host = prefs(ctx).getString("phone", null) ?: return null
        return if (answers(host)) "http://$host:$PORT".also { base = it } else null
    }

    /** The address the user typed: used and remembered when a phone answers there. */
    fun useManual(ctx: Context, host: String): Boolean {
        val h = host.trim()
        if (h.isEmpty() || !answers(h)) return false
        base = "http://$h:$PORT"
        prefs(ctx).edit().putString("phone", h).apply()
        return true
    }

    /** Loads the library, merging the phone's progress and My List; [force] makes the phone rescan. */
    fun loadLibrary(force: Boolean = false): Boolean {
        val json = try {
            JSONObject(get("/api/library" + if (force) "?rescan=1" else ""))
        } catch (e: Exception) {
            return false
        }
        val list = json.optJSONArray("items") ?: JSONArray()
        items = (0 until list.length()).map { media(list.getJSONObject(it)) }
        phoneName = json.optString("name").ifEmpty { phoneName }
        val progress = json.optJSONArray("progress") ?: JSONArray()
        for (i in 0 until progress.length()) progress.getJSONObject(i).run {
            Progress.merge(getLong("id"), optLong("pos"), optLong("dur"), optLong("t"), optBoolean("done"))
        }
        val mine = json.optJSONArray("mylist") ?: JSONArray()
        MyList.ids = (0 until mine.length()).map { mine.getLong(it) }.toSet()
        return true
    }

    /** Tells the phone something, off the main thread; a failure is dropped and the next merge settles it. */
    fun send(path: String) {
        sender.execute { runCatching { get(path) } }
    }

    private fun get(path: String): String {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.connectTimeout = 3000
        c.readTimeout = 30_000
        try {
            if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode}")
            return c.inputStream.bufferedReader().readText()
        } finally {
            c.disconnect()
        }
    }

    private fun answers(host: String) = runCatching {
        Socket().use { it.connect(InetSocketAddress(host, PORT), 2000) }
    }.isSuccess

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("melderix", Context.MODE_PRIVATE)

    private fun media(o: JSONObject): Media {
        fun str(k: String) = if (o.isNull(k)) null else o.optString(k).ifEmpty { null }
        fun int(k: String) = if (o.isNull(k)) null else o.optInt(k)
        val genres = o.optJSONArray("genres") ?: JSONArray()
        return Media(
            id = o.getLong("id"),
            title = o.optString("title"),
            year = int("year"),
            genres = (0 until genres.length()).map { genres.getString(it) },
            overview = str("overview"),
            rating = o.optDouble("rating", 0.0),
            backdrop = str("backdrop"),
            added = o.optLong("added"),
            file = o.optString("file"),
            size = o.optLong("size"),
            width = o.optInt("width"),
            height = o.optInt("height"),
            durationMs = o.optLong("durationMs"),
            hdr = o.optBoolean("hdr"),
            showKey = str("showKey") ?: "",
            season = int("season"),
            episode = int("episode"),
            episodeTitle = str("episodeTitle"),
            episodeOverview = str("episodeOverview"),
        )
    }
}
