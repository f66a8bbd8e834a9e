/*
 * Shows the detail screen for either a single film or a whole series, chosen from the intent
 * extras in onCreate. bindHeader fills the static header once and, for a series, attaches an
 * episode list. bindButtons runs on every resume so the play, restart and My List controls reflect
 * the latest Progress and MyList state. The media and show fields hold what was loaded, and
 * whenever show is set it takes priority over media.
 */
package app.melderix.tv

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.melderix.common.Api
import app.melderix.common.Format
import app.melderix.common.Images
import app.melderix.common.Media
import app.melderix.common.MyList
import app.melderix.common.PlayerActivity
import app.melderix.common.Progress
import app.melderix.common.Show

/**
 * Single film, or a whole series — either way this screen knows, and renders accordingly.
 */
class DetailActivity : Activity() {

    private var media: Media? = null
    private var show: Show? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Progress and Images are set up here, before anything below reads positions or loads
        // artwork.
        Progress.init(this)
        Images.init(this)
        setContentView(R.layout.activity_detail)

        // A missing id extra falls back to -1, which the check below treats as "no film".
        val id = intent.getLongExtra("id", -1L)
        val showKey = intent.getStringExtra("show")
        media = if (id >= 0L) Api.byId(id) else null
        // A series is found by matching its key against every show Api returns, so an unknown key
        // leaves show null.
        show = showKey?.let { k -> Api.shows().firstOrNull { it.key == k } }
        // With neither a film nor a series there is nothing to show, so the screen closes before
        // any view is bound.
        if (media == null && show == null) return finish()

        bindHeader()
    }

    override fun onResume() {
        super.onResume()
        // Back from the player: progress may have changed, so rebind the buttons and rows.
        if (media != null || show != null) bindButtons()
        // Films never attach an adapter, so the safe call skips them, while series rows redraw
        // their Watched tags and progress stripes.
        findViewById<RecyclerView>(R.id.episodes).adapter?.notifyDataSetChanged()
    }

    private fun bindHeader() {
        // A series borrows its first episode for artwork, genres, year and rating.
        val m = media ?: show!!.first
        findViewById<ImageView>(R.id.backdrop).let {
            val backdrop = if (show != null) {
                (m.backdrop?.let { p -> Api.tmdb(p, "w1280") }) ?: Api.thumb(m.id, 1280)
            } else m.landscape(1280)
            Images.load(it, backdrop, 1280, Api.thumb(m.id, 1280), wide = true)
        }
        findViewById<TextView>(R.id.title).text = show?.name ?: m.displayTitle
        findViewById<TextView>(R.id.genres).text = m.genres.joinToString("  ·  ")
        findViewById<TextView>(R.id.overview).text = m.overview ?: ""

        // Episodes without a season are left out of the count, so a show numbered only in season 1
        // reports one season and omits the label.
        val seasons = show?.episodes?.mapNotNull { it.season }?.distinct()?.size ?: 0
        findViewById<TextView>(R.id.meta).text = if (show != null) listOfNotNull(
            m.year?.toString(),
            if (seasons > 1) "$seasons seasons" else null,
            show?.let { "${it.episodes.size} episodes" },
            if (m.rating > 0.1) String.format("★ %.1f", m.rating) else null,
        ).joinToString("   ·   ") else m.metaLine()

        findViewById<TextView>(R.id.fileInfo).text = if (show != null) {
            "From ${Api.phoneName}"
        } else {
            buildString {
                // Example: a file of a given size at 1920 wide gives "name · size · 1920×1080",
                // and the resolution is dropped when width is 0.
                append(m.file); append("   ·   "); append(Format.size(m.size))
                if (m.width > 0) append("   ·   ").append("${m.width}×${m.height}")
            }
        }

        if (show != null) {
            val rv = findViewById<RecyclerView>(R.id.episodes)
            rv.visibility = View.VISIBLE
            rv.layoutManager = LinearLayoutManager(this)
            rv.itemAnimator = null
            rv.adapter = EpisodesAdapter(show!!)
        }
    }

    /** The play/resume/list row — the part that changes on the way back from the player. */
    private fun bindButtons() {
        val play = findViewById<TextView>(R.id.play)
        val restart = findViewById<TextView>(R.id.restart)

        show?.let { s ->
            // "Play" becomes "Resume S2:E5" the moment anything in the series has a position.
            val next = s.episodes.firstOrNull { Progress.resumeAt(it.id) > 0 }
                ?: s.episodes.firstOrNull { !Progress.watched(it.id) }
                ?: s.first
            val started = Progress.resumeAt(next.id) > 0
            // A missing season counts as season 1 and a missing episode number stays blank, as in
            // the season rows.
            play.text = if (started) "▶  Resume S${next.season ?: 1}:E${next.episode ?: ""}"
            else "▶  Play S${next.season ?: 1}:E${next.episode ?: ""}"
            play.setOnClickListener {
                PlayerActivity.start(this, queueFrom(s, next), 0)
            }
            restart.visibility = View.GONE
        } ?: run {
            val m = media!!
            val resume = Progress.resumeAt(m.id)
            play.text = if (resume > 0) "▶  Resume from ${Format.clock(resume)}" else "▶  Play"
            play.setOnClickListener { PlayerActivity.start(this, longArrayOf(m.id), 0) }
            // The restart button appears only when there is a position to start over from.
            restart.visibility = if (resume > 0) View.VISIBLE else View.GONE
            restart.setOnClickListener {
                PlayerActivity.start(this, longArrayOf(m.id), startAt = 0, restart = true)
            }
        }

        val list = findViewById<TextView>(R.id.myList)
        // A series is added to My List under its first episode's id.
        val id = (media ?: show!!.first).id
        // The label is rebuilt after each toggle so it always reads MyList's current state.
        fun bindList() {
            list.text = if (MyList.contains(id)) "✓  My List" else "+  My List"
        }
        bindList()
        list.setOnClickListener { MyList.toggle(id); bindList() }

        // Focus returns to the play button every time the buttons are rebound.
        play.requestFocus()
    }

    /** From the tapped episode to the last episode of the show — for continuous watching. */
    private fun queueFrom(s: Show, m: Media): LongArray {
        // Example: episodes with ids 10, 11 and 12 and a tap on 11 give [11, 12]; an id that isn't
        // in the list gives an empty array.
        return s.episodes.dropWhile { it.id != m.id }.map { it.id }.toLongArray()
    }

    private inner class EpisodesAdapter(private val s: Show) :
        RecyclerView.Adapter<EpVH>() {

        // Episodes grouped under a season header.
        private val rows: List<Any> = buildList {
            // -1 never equals a real or null season, so the first episode always gets a header.
            // Headers are emitted whenever the season changes between neighbours, so seasons that
            // appear out of order produce repeated headers.
            var season: Int? = -1
            for (ep in s.episodes) {
                if (ep.season != season) {
                    season = ep.season
                    add("Season ${ep.season ?: 1}")
                }
                add(ep)
            }
        }

        override fun getItemCount() = rows.size
        /**
         * Header rows are type 0 and episodes type 1, which decides the layout inflated below.
         */
        override fun getItemViewType(position: Int) = if (rows[position] is String) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpVH {
            val v = LayoutInflater.from(parent.context).inflate(
                if (viewType == 0) R.layout.item_season else R.layout.item_episode, parent, false
            )
            return EpVH(v)
        }

        override fun onBindViewHolder(h: EpVH, position: Int) {
            val row = rows[position]
            if (row is String) {
                (h.itemView as TextView).text = row
                return
            }
            val ep = row as Media
            h.itemView.findViewById<TextView>(R.id.epTitle).text =
                "${ep.episode ?: ""}. ${ep.episodeTitle ?: ep.title}"

            h.itemView.findViewById<TextView>(R.id.epMeta).text = listOfNotNull(
                if (ep.durationMs > 0) Format.duration(ep.durationMs) else null,
                if (ep.is4k) "4K" else null,
                if (Progress.watched(ep.id)) "Watched" else null,
            ).joinToString("  ·  ")

            Images.load(h.itemView.findViewById(R.id.epImage),
                ep.landscape(256), 256, Api.thumb(ep.id, 256))

            // The progress stripe under the thumbnail; hidden once the episode is watched.
            val frac = Progress.fraction(ep.id)
            val bar = h.itemView.findViewById<View>(R.id.epProgress)
            val fill = h.itemView.findViewById<View>(R.id.epProgressFill)
            bar.visibility = if (frac > 0.01f && !Progress.watched(ep.id)) View.VISIBLE else View.GONE
            // Before layout bar.width can be 0, so the fill width is set after the next layout
            // pass. Example: a 200 px bar at 0.25 gives 50 px.
            fill.post {
                fill.layoutParams = fill.layoutParams.apply {
                    width = (bar.width * frac).toInt()
                }
                fill.requestLayout()
            }

            h.itemView.setOnClickListener {
                PlayerActivity.start(this@DetailActivity, queueFrom(s, ep), 0)
            }
            // Focusing an episode previews its blurb in the header.
            h.itemView.setOnFocusChangeListener { _, has ->
                if (has) findViewById<TextView>(R.id.overview).text =
                    ep.episodeOverview ?: s.first.overview.orEmpty()
            }
        }
    }

    private class EpVH(v: View) : RecyclerView.ViewHolder(v)
}
