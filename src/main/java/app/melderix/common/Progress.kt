/*
 * Keeps playback state for each item in a private SharedPreferences file as "pos,dur,t,done"
 * strings keyed by item id. Local saves go through put with push on, which also sends the same
 * values to Api. merge writes incoming values only when their timestamp is newer, and it never
 * pushes them back. init must run before any other call, because prefs is lateinit.
 */
package app.melderix.common

import android.content.Context
import android.content.SharedPreferences

/** Resume positions, stored locally and synced through Api. */
object Progress {
    private const val MIN_RESUME_MS = 60_000L
    private const val COMPLETED = 0.94

    private lateinit var prefs: SharedPreferences
    fun init(ctx: Context) { if (!::prefs.isInitialized) prefs = ctx.getSharedPreferences("progress", Context.MODE_PRIVATE) }

    fun save(id: Long, pos: Long, dur: Long) {
        if (dur <= 0L) return
        // An item counts as done at 94% of its duration: with dur 100000 ms, pos 94000 is done and
        // is stored with position 0.
        val done = pos >= dur * COMPLETED
        put(id, if (done) 0L else pos, dur, System.currentTimeMillis(), done, push = true)
    }

    fun setWatched(id: Long, done: Boolean, dur: Long) =
        put(id, 0L, dur, System.currentTimeMillis(), done, push = true)

    fun merge(id: Long, pos: Long, dur: Long, t: Long, done: Boolean) {
        // The third field is the stored timestamp. A missing or unparsable entry counts as 0, so
        // any positive t wins.
        val cur = prefs.getString(id.toString(), null)?.split(',')?.getOrNull(2)?.toLongOrNull() ?: 0L
        if (t > cur) put(id, pos, dur, t, done, push = false)
    }

    private fun put(id: Long, pos: Long, dur: Long, t: Long, done: Boolean, push: Boolean) {
        prefs.edit().putString(id.toString(), "$pos,$dur,$t,${if (done) 1 else 0}").apply()
        if (push) Api.send("/api/progress?id=$id&pos=$pos&dur=$dur&t=$t&done=${if (done) 1 else 0}")
    }

    fun resumeAt(id: Long): Long {
        val e = prefs.getString(id.toString(), null)?.split(',') ?: return 0
        val pos = e[0].toLong(); val dur = e[1].toLong()
        // Resumes only after one minute and before the done threshold; otherwise playback starts
        // at 0.
        return if (pos > MIN_RESUME_MS && pos < dur * COMPLETED) pos else 0
    }

    fun fraction(id: Long): Float {
        val e = prefs.getString(id.toString(), null)?.split(',') ?: return 0f
        return (e[0].toFloat() / e[1].toFloat()).coerceIn(0f, 1f)
    }

    fun watched(id: Long) = prefs.getString(id.toString(), null)?.split(',')?.getOrNull(3) == "1"

    fun inProgress(items: List<Media>): List<Media> {
        val byId = items.associateBy { it.id }
        return prefs.all.mapNotNull { (k, v) ->
            val e = (v as? String)?.split(',') ?: return@mapNotNull null
            val item = k.toLongOrNull()?.let(byId::get) ?: return@mapNotNull null
            // Entries at or under one minute are dropped. The rest are ordered by stored
            // timestamp, newest first.
            if (e[0].toLong() <= MIN_RESUME_MS) null else item to e[2].toLong()
        }.sortedByDescending { it.second }.map { it.first }
    }
}
