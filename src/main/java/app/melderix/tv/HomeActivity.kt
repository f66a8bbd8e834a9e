/*
 * Builds the TV home screen from the library that Api holds. connect, or the manual address
 * dialog, finds the phone and loads the library off the main thread. showLibrary then runs
 * buildRows for the current tab, which fills `rows` with Card values and a signature string, and
 * RowsAdapter nests one horizontal CardsAdapter per row. Focusing a card puts its text and chips
 * in the hero area at once and crossfades its backdrop later through two stacked ImageViews.
 * dispatchKeyEvent and onBackPressed move focus between the tabs and the rows, using the row index
 * kept in each inner list's tag and the column remembered per row id.
 */
package app.melderix.tv

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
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
 * The Android TV home screen: tabs, a featured backdrop and rows of cards.
 *
 * Up and Down move between rows; stepping back into a row returns to the
 * card last focused there.
 */
class HomeActivity : Activity() {

    /**
     * Decides which branch buildRows takes; only selectTab changes it.
     */
    private var tab = Tab.HOME

    /**
     * Holds the four content tabs only, used for the selected state and by currentTabView; Search
     * and Settings are not in it.
     */
    private val tabViews = HashMap<Tab, View>()
    private lateinit var rowsView: RecyclerView
    private lateinit var empty: LinearLayout
    /**
     * heroA and heroB are stacked backdrops; swapHero loads into whichever is hidden and fades the
     * pair, so one image never replaces another abruptly.
     */
    private lateinit var heroA: ImageView
    private lateinit var heroB: ImageView
    private lateinit var heroTitle: TextView
    private lateinit var heroMeta: TextView
    private lateinit var heroOverview: TextView
    private lateinit var heroChips: LinearLayout

    /**
     * Runs the delayed hero swap and the delayed focus calls on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True while heroA is the visible backdrop; swapHero flips it only after a successful
     * crossfade.
     */
    private var frontIsA = true
    /**
     * heroImage of the last card swapHero accepted; it skips reloading the same artwork and lets a
     * late image callback tell it is stale.
     */
    private var shownHero: String? = null
    /**
     * Tab name plus every row id and card key in order; refreshAfterReturn compares it to tell
     * whether the rows changed.
     */
    private var signature = ""
    /**
     * Lets onResume skip its first call, which follows onCreate's own connect.
     */
    private var started = false
    /**
     * Milliseconds of the last library load, set by showLibrary and by the background reload in
     * onResume.
     */
    private var lastLoad = 0L

    /**
     * Rows of the current tab in screen order; the adapters, the focus code and the hero all index
     * into it, so a rebuild must be followed by notifying the adapter.
     */
    private val rows = ArrayList<Row>()
    /**
     * Keyed by Row.id rather than index, so a remembered column survives a rebuild that shifts row
     * positions.
     */
    private val rowCol = HashMap<String, Int>()  // last focused column per row
    private var lastRow = 0                      // last focused row (for re-entry)

    /**
     * A single adapter over `rows`; its contents change only through buildRows plus a notify call.
     */
    private val rowsAdapter = RowsAdapter()
    /**
     * Overwritten on every focus, so during a quick run of focus changes only the last card's
     * backdrop loads.
     */
    private var pendingHero: Card? = null
    /**
     * Kept as one instance so removeCallbacks can cancel the pending swap.
     */
    private val heroRunnable = Runnable { pendingHero?.let { swapHero(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Progress and Images are set up before any row is built or card bound, since both read
        // them.
        Progress.init(this)
        Images.init(this)
        setContentView(R.layout.activity_home)

        rowsView = findViewById(R.id.rows)
        heroA = findViewById(R.id.heroA)
        heroB = findViewById(R.id.heroB)
        heroTitle = findViewById(R.id.heroTitle)
        heroMeta = findViewById(R.id.heroMeta)
        heroOverview = findViewById(R.id.heroOverview)
        heroChips = findViewById(R.id.heroChips)
        empty = findViewById(R.id.empty)

        rowsView.layoutManager = PinnedLayoutManager(this, RecyclerView.VERTICAL)
        // No item animations, so notifyDataSetChanged rebuilds do not animate; up to 24 off-screen
        // rows stay cached and come back without a new CardsAdapter.
        rowsView.itemAnimator = null
        rowsView.setItemViewCacheSize(24)
        rowsView.adapter = rowsAdapter

        tabViews[Tab.HOME] = findViewById(R.id.tabHome)
        tabViews[Tab.MOVIES] = findViewById(R.id.tabMovies)
        tabViews[Tab.SHOWS] = findViewById(R.id.tabShows)
        tabViews[Tab.MYLIST] = findViewById(R.id.tabList)
        // The "tab" tag is how dispatchKeyEvent and onBackPressed recognise the header views.
        tabViews.forEach { (t, v) ->
            v.tag = "tab"
            v.setOnClickListener { selectTab(t) }
        }
        findViewById<View>(R.id.tabSearch).apply {
            tag = "tab"
            setOnClickListener {
                // Search opens only once a library is loaded.
                if (Api.items.isNotEmpty()) startActivity(Intent(this@HomeActivity, SearchActivity::class.java))
            }
        }
        findViewById<View>(R.id.tabSettings).apply {
            tag = "tab"
            setOnClickListener { showSettings() }
        }
        // Home starts selected, matching the initial value of tab.
        tabViews[Tab.HOME]!!.isSelected = true

        findViewById<View>(R.id.retry).setOnClickListener { connect() }
        findViewById<View>(R.id.manual).setOnClickListener { askAddress() }

        // Lets the phone's Play on TV button start a movie here
        try { RemoteService.start(this) } catch (_: Throwable) {}
        // Connecting starts at once; the overlay explanation waits 2500 ms and is dropped if the
        // activity is finishing by then.
        connect()
        handler.postDelayed({ askForOverlay(false) }, 2500)
    }

    /**
     * The condition that askForOverlay and the extra settings entry depend on.
     */
    private fun canStartFromPhone(): Boolean = Settings.canDrawOverlays(this)

    /** Starting a movie from the phone while another app is in front needs
     *  "Display over other apps". This is explained once on its own, and
     *  again whenever it is asked for from settings. */
    private fun askForOverlay(force: Boolean) {
        // Nothing to explain when the permission is already granted or the activity is closing.
        if (isFinishing || canStartFromPhone()) return
        val prefs = getSharedPreferences("melderix", MODE_PRIVATE)
        // The "overlayAsked" preference limits the unforced dialog to one showing; force, used
        // from settings, bypasses it, and both paths set the flag.
        if (force || !prefs.getBoolean("overlayAsked", false)) {
            prefs.edit().putBoolean("overlayAsked", true).apply()
            AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Start movies from your phone")
                .setMessage(
                    "To start a movie here when you tap Play on TV on your phone, turn on " +
                    "\"Display over other apps\" for MeldeRix.\n\n" +
                    "Without it, Play on TV only works while MeldeRix is open on the TV."
                )
                .setPositiveButton("Open settings") { _, _ -> openOverlaySettings() }
                .setNegativeButton("Not now", null)
                .show()
        }
    }

    private fun openOverlaySettings() {
        // Try the per-app page first, then the general list; if neither
        // opens, explain where to find the setting.
        val attempts = listOf(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        )
        // runCatching catches the exception startActivity throws when nothing handles the intent,
        // so the next intent is tried; the first success ends the method.
        for (i in attempts) {
            if (runCatching { startActivity(i) }.isSuccess) return
        }
        // Reached only when both intents failed to start.
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Display over other apps")
            .setMessage(
                "Open the TV's Settings > Apps > Special app access > " +
                "Display over other apps, and turn it on for MeldeRix."
            )
            .setPositiveButton("OK", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreate, which is already loading
        if (!started) { started = true; return }
        // Progress or My List may have changed while a title was open
        if (Api.items.isNotEmpty()) {
            // Rebuilds at once from the library in memory, then again if the background reload
            // succeeds.
            refreshAfterReturn()
            // Reload the library from the phone at most once a minute
            if (System.currentTimeMillis() - lastLoad > 60_000) {
                // The load runs on a plain thread; only the refresh goes back through
                // runOnUiThread, and a failed load leaves lastLoad unchanged, so the next resume
                // tries again.
                Thread {
                    if (Api.loadLibrary()) {
                        lastLoad = System.currentTimeMillis()
                        runOnUiThread { refreshAfterReturn() }
                    }
                }.start()
            }
        }
    }

    // ── Focus engine ────────────────────────────────────────────────────────
    // Up and Down move a whole row at a time, landing on the column last used
    // in that row; above the first row are the tabs.

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Only key-down Up and Down presses while the rows are visible are handled; everything
        // else, Left and Right inside a row included, goes to the default focus search.
        if (e.action == KeyEvent.ACTION_DOWN && rowsView.visibility == View.VISIBLE &&
            (e.keyCode == KeyEvent.KEYCODE_DPAD_UP || e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        ) {
            val from = currentFocus
            // Non-null only when focus is on a card inside a row.
            val row = rowOf(from)
            if (row != null) {
                // Example with 3 rows: Up on row 0 gives -1 and moves to the current tab; Down on
                // row 2 gives 3, which matches no branch, and the event is still consumed.
                val target = row + if (e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) 1 else -1
                when {
                    target < 0 -> currentTabView().requestFocus()
                    target < rows.size -> focusRow(target)
                    // Stepping Down past the last row stays put
                }
                // Consuming the event stops the default focus finder from landing on a different
                // column.
                return true
            }
            // Down from any header view returns to the last row used, clamped in case the rows
            // have shrunk since.
            if (from?.tag == "tab" && e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN && rows.isNotEmpty()) {
                focusRow(lastRow.coerceIn(0, rows.size - 1))
                return true
            }
            // Up on the header row is swallowed.
            if (from?.tag == "tab" && e.keyCode == KeyEvent.KEYCODE_DPAD_UP) return true // nothing above
        }
        return super.dispatchKeyEvent(e)
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back steps outward: from a lower row to the first row, from the first row to the tabs,
        // from a non-Home tab to Home, and only then leaves the activity.
        val from = currentFocus
        val row = rowOf(from)
        if (row != null && row > 0) { focusRow(0); return }
        if (row != null) { currentTabView().requestFocus(); return }
        if (from?.tag == "tab" && tab != Tab.HOME) { selectTab(Tab.HOME); return }
        super.onBackPressed()
    }

    /**
     * Non-null because tabViews is filled for every Tab value in onCreate.
     */
    private fun currentTabView(): View = tabViews[tab]!!

    /**
     * Walks up from the focused view to the enclosing rowList and returns the index RowsAdapter
     * stored in its tag; it returns null for views outside any row, such as the tabs or the
     * empty-state buttons, stopping at the first parent that is not a View.
     */
    private fun rowOf(v: View?): Int? {
        var p = v?.parent
        while (p is View) {
            if (p.id == R.id.rowList) return p.tag as? Int
            p = p.parent
        }
        return null
    }

    /** Focus a card in a row, landing on the last one used there. When the
     *  row has not been bound on screen yet, scroll there first and focus on
     *  the next frame. */
    private fun focusRow(r: Int) {
        // Recorded before any scrolling, so Down from the tabs comes back to this row even if the
        // deferred focus finds nothing.
        lastRow = r
        // Rows never focused before start at column 0.
        val col = rowCol[rows[r].id] ?: 0
        if (rowsView.findViewHolderForAdapterPosition(r) == null) {
            (rowsView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(r, 0)
            rowsView.post { focusCard(r, col) }
            return
        }
        focusCard(r, col)
    }

    private fun focusCard(r: Int, col: Int) {
        // If the row is still not bound after the posted retry, nothing is focused.
        val vh = rowsView.findViewHolderForAdapterPosition(r) as? RowVH ?: return
        val lm = vh.list.layoutManager as LinearLayoutManager
        // Clamps the remembered column to the row's current card count, e.g. column 7 in a row of
        // 5 cards gives 4; an empty row gives 0.
        val target = col.coerceIn(0, (rows[r].cards.size - 1).coerceAtLeast(0))
        val v = lm.findViewByPosition(target)
        if (v != null) v.requestFocus()
        else {
            lm.scrollToPositionWithOffset(target, 0)
            // After scrolling, the card is focused on the next frame, falling back to the first
            // child still attached if the target has no view yet.
            vh.list.post { (lm.findViewByPosition(target) ?: vh.list.getChildAt(0))?.requestFocus() }
        }
    }

    // ── Data ────────────────────────────────────────────────────────────────

    private fun selectTab(t: Tab) {
        tab = t
        tabViews.forEach { (x, v) -> v.isSelected = x == t }
        // A new tab forgets every remembered column and row before rebuilding.
        rowCol.clear()
        lastRow = 0
        buildRows()
        rowsAdapter.notifyDataSetChanged()
        rowsView.scrollToPosition(0)
        // The first card's hero is shown at once, without the usual delay.
        rows.firstOrNull()?.cards?.firstOrNull()?.let { onCardFocused(it, immediate = true) }
        // The 150 ms wait gives the rebound rows time to lay out before focusRow looks for their
        // holders.
        handler.postDelayed({ if (rows.isNotEmpty()) focusRow(0) }, 150)
    }

    private fun connect() {
        // Spinner state while the search runs.
        showEmpty(true, "Looking for your phone", "Open MeldeRix on your phone. Sharing starts by itself.")
        Thread {
            // loadLibrary runs only when findPhone returns non-null, and both run off the main
            // thread.
            val ok = Api.findPhone(this) != null && Api.loadLibrary()
            runOnUiThread {
                if (ok) showLibrary() else showEmpty(
                    false, "Can't find your phone",
                    "Make sure the phone and the TV are on the same Wi-Fi,\n" +
                    "and that MeldeRix sharing is on (swipe down for its tile)."
                )
            }
        }.start()
    }

    /**
     * Swaps the rows for the message panel: while loading, the spinner shows and the buttons are
     * hidden; otherwise the buttons show and Retry takes focus so the remote can reach it.
     */
    private fun showEmpty(loading: Boolean, title: String, text: String) {
        empty.visibility = View.VISIBLE
        rowsView.visibility = View.GONE
        findViewById<View>(R.id.heroInfo).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.spinner).visibility = if (loading) View.VISIBLE else View.GONE
        findViewById<View>(R.id.emptyButtons).visibility = if (loading) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.emptyTitle).text = title
        findViewById<TextView>(R.id.emptyText).text = text
        if (!loading) findViewById<View>(R.id.retry).requestFocus()
    }

    private fun showLibrary() {
        // Counts as a load for onResume's once-a-minute check.
        lastLoad = System.currentTimeMillis()
        // A library with no items keeps the message panel, without the spinner.
        if (Api.items.isEmpty()) {
            showEmpty(false, "No movies shared yet", "On your phone, open MeldeRix settings and tick the folders that hold your movies.")
            return
        }
        empty.visibility = View.GONE
        rowsView.visibility = View.VISIBLE
        findViewById<View>(R.id.heroInfo).visibility = View.VISIBLE
        // Same rebuild as selectTab, but the tab and the remembered columns are kept.
        buildRows()
        rowsAdapter.notifyDataSetChanged()
        rowsView.scrollToPosition(0)
        rows.firstOrNull()?.cards?.firstOrNull()?.let { onCardFocused(it, immediate = true) }
        handler.postDelayed({ if (rows.isNotEmpty()) focusRow(0) }, 150)
    }

    /** Coming back from a title: if the rows changed they are rebuilt and
     *  focus returns to the same row; otherwise only the cards' progress is
     *  refreshed in place. */
    private fun refreshAfterReturn() {
        val before = signature
        // Taken from the current focus, falling back to the last row used.
        val row = rowOf(currentFocus) ?: lastRow
        buildRows()
        if (signature != before) {
            rowsAdapter.notifyDataSetChanged()
            // After a full rebind the same row index is focused again, clamped if rows were
            // removed.
            handler.postDelayed({ if (rows.isNotEmpty()) focusRow(row.coerceIn(0, rows.size - 1)) }, 150)
            return
        }
        // An unchanged signature means the same cards in the same order. Bound rows are handed the
        // rebuilt row and get the progress payload; rows bound later read fresh values anyway.
        for (i in rows.indices) {
            ((rowsView.findViewHolderForAdapterPosition(i) as? RowVH)?.list?.adapter as? CardsAdapter)
                ?.also { it.row = rows[i] }?.notifyItemRangeChanged(0, rows[i].cards.size, "progress")
        }
    }

    private fun showSettings() {
        // The fourth entry is present only while the overlay permission is missing, so `which` can
        // only be 3 then.
        val items = arrayOf("Refresh library", "Change phone (now ${Api.phoneName})", "About MeldeRix") +
            if (canStartFromPhone()) emptyArray<String>() else arrayOf("Allow Play on TV from the phone")
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Settings")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> {
                        Toast.makeText(this, "Refreshing…", Toast.LENGTH_SHORT).show()
                        // A failed refresh falls back to connect, which searches for the phone
                        // again.
                        Thread { val ok = Api.loadLibrary(true); runOnUiThread { if (ok) showLibrary() else connect() } }.start()
                    }
                    // Opens the same dialog as the manual button on the empty screen.
                    1 -> askAddress()
                    2 -> AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("MeldeRix")
                        .setMessage(
                            "Streaming from ${Api.phoneName} at ${Api.base?.removePrefix("http://")}.\n" +
                            "${Api.items.size} videos shared.\n\n" +
                            "Tip: on the remote, Left and Right skip 10 seconds; hold to skip faster. Number keys jump to 10% to 90%."
                        )
                        .setPositiveButton("OK", null).show()
                    3 -> askForOverlay(force = true)
                }
            }
            .show()
    }

    private fun askAddress() {
        val input = EditText(this).apply {
            hint = "192.168.1.25"
            inputType = android.text.InputType.TYPE_CLASS_PHONE
            setSingleLine()
            Api.base?.let { setText(it.removePrefix("http://").substringBefore(':')) }
        }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Phone address")
            .setMessage("Type the address shown in MeldeRix settings on your phone.")
            .setView(FrameLayout(this).apply { setPadding(48, 8, 48, 0); addView(input) })
            .setPositiveButton("Connect") { _, _ ->
                val host = input.text.toString()
                // The typed host is shown while connecting and again in the failure title.
                showEmpty(true, "Connecting", host)
                Thread {
                    // The library is loaded only when useManual returns true.
                    val ok = Api.useManual(this, host) && Api.loadLibrary()
                    runOnUiThread {
                        if (ok) showLibrary()
                        else showEmpty(false, "No answer from $host", "Check the address on your phone and that sharing is on.")
                    }
                }.start()
            }
            .setNegativeButton("Cancel", null).show()
    }

    // ── Rows ────────────────────────────────────────────────────────────────

    private fun buildRows() {
        // Every build makes fresh Row objects, so an adapter keeps its old Row until it is rebound
        // or refreshAfterReturn hands it the new one.
        rows.clear()
        val movies = Api.movies()
        val shows = Api.shows()
        // Computed once per build from Api.items and shared by every tab branch.
        val inProgress = Progress.inProgress(Api.items)
        val loved = MyList.items(Api.items)

        when (tab) {
            Tab.HOME -> {
                // Home order is Continue Watching, My List, Recently Added, 4K, TV Shows, genres,
                // All Movies; the first two appear only when they have cards.
                if (inProgress.isNotEmpty()) rows.add(Row("continue", "Continue Watching", inProgress.map { mediaCard(it, inProgress = true) }.toMutableList()))
                if (loved.isNotEmpty()) rows.add(Row("mylist", "My List", mineCards(loved, shows).toMutableList()))
                // Movies are dated by added and shows by their newest episode, merged, sorted
                // newest first and cut to 20; 15 movies and 10 shows give the 20 newest of the 25.
                rows.add(Row("recent", "Recently Added",
                    (movies.map { it.added to mediaCard(it) } + shows.map { it.latestAdded to showCard(it) })
                        .sortedByDescending { it.first }.take(20).map { it.second }.toMutableList()))
                // Home adds the 4K row only with at least two 4K movies; the Movies tab adds it
                // with one.
                movies.filter { it.is4k }.takeIf { it.size >= 2 }?.let {
                    rows.add(Row("4k", "4K Ultra HD", it.map { m -> mediaCard(m) }.toMutableList()))
                }
                if (shows.isNotEmpty()) rows.add(Row("shows", "TV Shows", shows.map { showCard(it) }.toMutableList()))
                genreRows(movies)
                if (movies.isNotEmpty()) rows.add(Row("all", "All Movies", movies.sortedBy { it.displayTitle.lowercase() }.map { mediaCard(it) }.toMutableList()))
            }
            Tab.MOVIES -> {
                val movieContinue = inProgress.filter { !it.isEpisode }
                if (movieContinue.isNotEmpty()) rows.add(Row("continue", "Continue Watching", movieContinue.map { mediaCard(it, inProgress = true) }.toMutableList()))
                // This row and the A to Z row are added even when there are no movies.
                rows.add(Row("newm", "New on your phone", movies.sortedByDescending { it.added }.take(20).map { mediaCard(it) }.toMutableList()))
                movies.filter { it.is4k }.takeIf { it.isNotEmpty() }?.let {
                    rows.add(Row("4k", "4K Ultra HD", it.map { m -> mediaCard(m) }.toMutableList()))
                }
                genreRows(movies)
                rows.add(Row("all", "All Movies A to Z", movies.sortedBy { it.displayTitle.lowercase() }.map { mediaCard(it) }.toMutableList()))
            }
            Tab.SHOWS -> {
                val episodeContinue = inProgress.filter { it.isEpisode }
                if (episodeContinue.isNotEmpty()) rows.add(Row("continue", "Keep Watching", episodeContinue.map { mediaCard(it, inProgress = true) }.toMutableList()))
                rows.add(Row("shows", "TV Shows", shows.map { showCard(it) }.toMutableList()))
                // A show counts as 4K when any of its episodes is.
                shows.filter { s -> s.episodes.any { it.is4k } }.takeIf { it.isNotEmpty() }?.let {
                    rows.add(Row("4ks", "In 4K", it.map { s -> showCard(s) }.toMutableList()))
                }
            }
            Tab.MYLIST -> {
                if (loved.isNotEmpty()) rows.add(Row("mylist", "My List", mineCards(loved, shows).toMutableList()))
                if (inProgress.isNotEmpty()) rows.add(Row("continue", "Continue Watching", inProgress.map { mediaCard(it, inProgress = true) }.toMutableList()))
                // Only non-episode titles that Progress marks as watched.
                val watched = Api.items.filter { Progress.watched(it.id) && !it.isEpisode }
                if (watched.isNotEmpty()) rows.add(Row("watched", "Watched", watched.map { mediaCard(it) }.toMutableList()))
                // When every My List tab row is missing, a hint row of up to 10 movies gives focus
                // somewhere to land.
                if (rows.isEmpty()) rows.add(Row("hint", "My List is empty: open a title and choose + My List", movies.take(10).map { mediaCard(it) }.toMutableList()))
            }
        }
        // Example: the Movies tab with one row "newm" holding media 5 and 9 gives
        // "MOVIES|newm:m5,m9".
        signature = tab.name + "|" + rows.joinToString(";") { r -> r.id + ":" + r.cards.joinToString(",") { it.key } }
    }

    /** Episodes in My List show as the card of their show, when the show is
     *  known. */
    private fun mineCards(loved: List<Media>, shows: List<Show>): List<Card> =
        loved.map { m ->
            if (m.isEpisode) shows.find { it.key == m.showKey }?.let { showCard(it) } ?: mediaCard(m)
            else mediaCard(m)
        }

    /**
     * Counts how many movies carry each genre, keeps genres with at least 3, takes the 6 most
     * common and adds one row each with id "g:" plus the genre; Drama 5, Comedy 3, Horror 2 gives
     * Drama then Comedy.
     */
    private fun genreRows(movies: List<Media>) {
        movies.flatMap { it.genres }.groupingBy { it }.eachCount()
            .filter { it.value >= 3 }.entries
            .sortedByDescending { it.value }.take(6)
            .forEach { (g, _) ->
                rows.add(Row("g:$g", g, movies.filter { g in it.genres }.map { mediaCard(it) }.toMutableList()))
            }
    }

    private fun mediaCard(m: Media, inProgress: Boolean = false): Card {
        val thumb = m.landscape(300)
        val phoneThumb = Api.thumb(m.id, 300)
        // No fallback when the primary image already is the phone thumbnail.
        val fallback = if (thumb == phoneThumb) null else phoneThumb
        // Episodes use their own overview first, then the title's; with neither, the text names
        // the phone and the size, and listOfNotNull drops a null size.
        val meta = ((if (m.isEpisode) m.episodeOverview else null) ?: m.overview)
            ?: listOfNotNull("From ${Api.phoneName}", Format.size(m.size)).joinToString("   ·   ")
        var badge = ""
        // Time left on a resumable title
        if (inProgress && m.durationMs > 0) {
            val resume = Progress.resumeAt(m.id)
            val left = m.durationMs - resume
            if (left > 0) badge = "\n${Format.duration(left)} left"
        }
        // The "m" key feeds the signature; an episode title reads like "Name · S2:E5", with season
        // defaulting to 1 and a missing episode left blank.
        return Card(
            key = "m" + m.id,
            title = (if (m.isEpisode) "${m.displayTitle} · S${m.season ?: 1}:E${m.episode ?: ""}" else m.displayTitle) + badge,
            image = thumb,
            fallback = fallback,
            heroImage = m.landscape(1280),
            heroFallback = Api.thumb(m.id, 1280),
            heroTitle = m.displayTitle,
            chips = chipsFor(m),
            heroMeta = listOfNotNull(if (m.isEpisode) m.episodeLabel else null,
                m.genres.take(3).joinToString(", ").ifBlank { null })
                .joinToString("   ·   "),
            heroOverview = meta,
            badge = when {
                // The resolution badge shown on the card face.
                m.is4k && m.hdr -> "4K HDR"
                m.is4k -> "4K"
                m.hdr -> "HDR"
                else -> null
            },
            progress = if (inProgress) Progress.fraction(m.id) else 0f,
            onClick = {
                if (inProgress) PlayerActivity.start(this, queueFor(m), 0)
                else if (m.isEpisode) openShow(m.showKey) else openMovie(m.id)
            }
        )
    }

    /**
     * Chips shown in the hero; year and duration only for non-episodes, and a rating above 0.1
     * with one decimal, e.g. 7.46 gives "★ 7.5".
     */
    private fun chipsFor(m: Media): List<String> = buildList {
        if (MyList.contains(m.id)) add("✓ My List")
        m.year?.takeIf { !m.isEpisode }?.let { add("$it") }
        if (m.durationMs > 0 && !m.isEpisode) add(Format.duration(m.durationMs))
        if (m.rating > 0.1) add("★ %.1f".format(m.rating))
        if (m.is4k) add("4K")
        if (m.hdr) add("HDR")
        if (Progress.watched(m.id)) add("Watched")
    }

    private fun showCard(s: Show): Card {
        // Art, chips and text all come from the show's `first` episode.
        val first = s.first
        // The backdrop goes through Api.tmdb when present; otherwise the phone thumbnail is used.
        val img = if (!first.backdrop.isNullOrBlank()) Api.tmdb(first.backdrop!!, "w780") else Api.thumb(first.id, 300)
        // Counts distinct non-null season numbers; the chip appears only above one.
        val seasons = s.episodes.mapNotNull { it.season }.distinct().size
        return Card(
            key = "s" + s.key,
            title = s.name,
            image = img,
            fallback = Api.thumb(first.id, 300),
            heroImage = if (!first.backdrop.isNullOrBlank()) Api.tmdb(first.backdrop!!, "w1280") else Api.thumb(first.id, 1280),
            heroFallback = Api.thumb(first.id, 1280),
            heroTitle = s.name,
            chips = listOfNotNull(
                if (MyList.contains(first.id)) "✓ My List" else null,
                first.year?.toString(),
                if (seasons > 1) "$seasons Seasons" else null,
                "${s.episodes.size} Episodes",
                if (s.episodes.any { it.is4k }) "4K" else null,
            ),
            heroMeta = first.genres.take(3).joinToString(", "),
            heroOverview = first.overview.orEmpty(),
            badge = if (s.episodes.any { it.is4k }) "4K" else null,
            progress = 0f,
            onClick = { openShow(s.key) }
        )
    }

    /**
     * Builds the play queue for an in-progress card; a movie plays alone.
     */
    private fun queueFor(m: Media): LongArray {
        if (!m.isEpisode) return longArrayOf(m.id)
        // Play the show onwards from this episode
        val show = Api.shows().find { it.key == m.showKey }
        // dropWhile keeps this episode and every one after it in the show's order: episodes 11,
        // 12, 13 with m = 12 give [12, 13]; an unknown show gives just this episode.
        return show?.episodes?.dropWhile { it.id != m.id }?.map { it.id }?.toLongArray()
            ?: longArrayOf(m.id)
    }

    /**
     * The details screen gets either an "id" extra here or a "show" extra below.
     */
    private fun openMovie(id: Long) =
        startActivity(Intent(this, DetailActivity::class.java).putExtra("id", id))

    private fun openShow(key: String) =
        startActivity(Intent(this, DetailActivity::class.java).putExtra("show", key))

    // ── Hero ────────────────────────────────────────────────────────────────

    private fun onCardFocused(card: Card, immediate: Boolean = false) {
        heroTitle.text = card.heroTitle
        heroMeta.text = card.heroMeta
        // Empty meta is hidden so it takes no space.
        heroMeta.visibility = if (card.heroMeta.isEmpty()) View.GONE else View.VISIBLE
        heroOverview.text = card.heroOverview
        heroChips.removeAllViews()
        // Chip sizes are in dp scaled by density, e.g. density 2 turns 8 dp padding into 16 px.
        val density = resources.displayMetrics.density
        card.chips.forEach { chip ->
            heroChips.addView(TextView(this).apply {
                text = chip
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setTextColor(0xFFF2F2F2.toInt())
                background = getDrawable(R.drawable.chip_outline)
                setPadding((8 * density).toInt(), (2 * density).toInt(), (8 * density).toInt(), (2 * density).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * density).toInt() }
            })
        }
        // The placeholder shows at once; the backdrop image follows after a
        // short delay unless focus moves on first.
        findViewById<View>(R.id.heroBg).background = Format.placeholder(card.heroTitle)
        // removeCallbacks cancels an earlier swap still waiting, so only the card still focused
        // after 260 ms loads its backdrop; immediate skips the wait.
        pendingHero = card
        handler.removeCallbacks(heroRunnable)
        if (immediate) swapHero(card) else handler.postDelayed(heroRunnable, 260)
    }

    private fun swapHero(card: Card) {
        // Same artwork as the one already accepted: nothing to do.
        if (card.heroImage == shownHero) return
        shownHero = card.heroImage
        // front is the hidden view that takes the new image; back is the one on screen.
        val front = if (frontIsA) heroB else heroA
        val back = if (frontIsA) heroA else heroB
        // shownHero is already null here, so a later card with no artwork returns early.
        if (card.heroImage == null) {
            // No artwork at all: let the colour stand alone
            back.animate().alpha(0f).setDuration(300).start()
            return
        }
        // Crossfade only once the new image has loaded; on a miss, fade the
        // shown one out so the placeholder stands alone.
        Images.load(front, card.heroImage, 1280, card.heroFallback, false, true) { ok ->
            if (shownHero != card.heroImage) return@load
            if (!ok) {
                back.animate().alpha(0f).setDuration(300).start()
                return@load
            }
            // Both views fade over 380 ms and frontIsA flips, so the next swap loads into the view
            // just hidden.
            front.animate().alpha(1f).setDuration(380).start()
            back.animate().alpha(0f).setDuration(380).start()
            frontIsA = !frontIsA
        }
    }

    // ── Adapters ────────────────────────────────────────────────────────────

    inner class RowsAdapter : RecyclerView.Adapter<RowVH>() {
        // One pool shared by every row's card list
        private val pool = RecyclerView.RecycledViewPool().apply { setMaxRecycledViews(0, 40) }
        /**
         * Row count follows `rows`.
         */
        override fun getItemCount() = rows.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowVH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
            return RowVH(v).apply {
                // Each row's list gets its own PinnedLayoutManager but shares the pool, which
                // holds up to 40 spare card views of the default type 0 that CardsAdapter uses.
                list.layoutManager = PinnedLayoutManager(parent.context, RecyclerView.HORIZONTAL)
                list.setRecycledViewPool(pool)
                list.itemAnimator = null
                list.setHasFixedSize(true)
            }
        }
        override fun onBindViewHolder(holder: RowVH, position: Int) {
            holder.title.text = rows[position].title
            // This tag is the row index rowOf reads back.
            holder.list.tag = position
            // A new CardsAdapter on every bind, holding the Row object current at that moment.
            holder.list.adapter = CardsAdapter(rows[position])
        }
    }

    /**
     * Holds a row's title and its horizontal card list.
     */
    inner class RowVH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.rowTitle)
        val list: RecyclerView = v.findViewById(R.id.rowList)
    }

    /**
     * row is a var so refreshAfterReturn can swap in the rebuilt Row without a new adapter.
     */
    inner class CardsAdapter(var row: Row) : RecyclerView.Adapter<CardVH>() {
        override fun getItemCount() = row.cards.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardVH {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false)
            val vh = CardVH(v).apply {
                // Focus grows the card, updates the hero and remembers the
                // row and column for re-entry
                v.setOnFocusChangeListener { view, hasFocus ->
                    view.animate().scaleX(if (hasFocus) 1.10f else 1f).scaleY(if (hasFocus) 1.10f else 1f)
                        .translationZ(if (hasFocus) 12f else 0f).setDuration(160).start()
                    // The r < rows.size check skips a tag left over from before the rows shrank.
                    if (hasFocus) {
                        card?.let { onCardFocused(it) }
                        rowOf(view)?.let { r ->
                            if (r < rows.size) { lastRow = r; rowCol[rows[r].id] = bindingAdapterPosition }
                        }
                    }
                }
                // Clicks run the onClick of whatever card the holder currently shows.
                v.setOnClickListener { card?.onClick?.invoke() }
            }
            // Clip the poster to the card's rounded background
            v.clipToOutline = true
            return vh
        }
        /**
         * RecyclerView calls this overload; any bind without a "progress" payload falls through to
         * the full bind.
         */
        override fun onBindViewHolder(h: CardVH, position: Int, payloads: MutableList<Any>) {
            // A "progress" payload updates only the bar and the title with its time left, leaving
            // the image untouched.
            if (payloads.contains("progress")) {
                val card = row.cards[position]
                h.card = card; h.title.text = card.title; bindProgress(h, card); return
            }
            onBindViewHolder(h, position)
        }
        override fun onBindViewHolder(h: CardVH, position: Int) {
            val card = row.cards[position]
            h.card = card
            h.title.text = card.title
            // Titles are larger when there is no image, and become so after a failed load; the
            // `===` check keeps a recycled holder now showing another card from being changed.
            h.title.setTextSize(if (card.image == null) 15f else 12f)
            // A placeholder drawn from the title with 6 dp corners shows until the image loads.
            h.itemView.background = Format.placeholder(card.title, resources.displayMetrics.density * 6f)
            h.badge.text = card.badge
            h.badge.visibility = if (card.badge == null) View.GONE else View.VISIBLE
            Images.load(h.image, card.image, 300, card.fallback) { ok ->
                if (!ok && h.card === card) h.title.setTextSize(15f)
            }
            bindProgress(h, card)
        }
        /**
         * The bar shows only above 1%; the fill width is set after a post, once the bar has been
         * laid out and has a width.
         */
        private fun bindProgress(h: CardVH, c: Card) {
            h.progress.visibility = if (c.progress > 0.01f) View.VISIBLE else View.GONE
            h.fill.post {
                val lp = h.fill.layoutParams
                // Example: a 400 px bar at progress 0.25 gets a 100 px fill.
                lp.width = (h.progress.width * c.progress).toInt()
                h.fill.layoutParams = lp
                h.fill.requestLayout()
            }
        }
    }

    /**
     * Views of one card, looked up once per holder.
     */
    inner class CardVH(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.cardImage)
        val title: TextView = v.findViewById(R.id.cardTitle)
        val badge: TextView = v.findViewById(R.id.cardBadge)
        val progress: View = v.findViewById(R.id.cardProgress)
        val fill: View = v.findViewById(R.id.cardProgressFill)
        /**
         * The card currently bound, read by the focus and click listeners.
         */
        var card: Card? = null
    }

    /**
     * The four content tabs; Search and Settings open other screens instead.
     */
    private enum class Tab { HOME, MOVIES, SHOWS, MYLIST }
}
