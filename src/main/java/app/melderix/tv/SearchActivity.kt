package app.melderix.tv

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.melderix.common.Api
import app.melderix.common.Format
import app.melderix.common.Images
import app.melderix.common.Media
import app.melderix.common.Show

/** Finds the movies and shows whose title holds what the user types. */
class SearchActivity : Activity() {

    private var hits: List<Any> = emptyList()
    private val adapter = HitsAdapter()
    private lateinit var resultsTitle: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Images.init(this)
        setContentView(R.layout.activity_search)
        resultsTitle = findViewById(R.id.resultsTitle)
        findViewById<RecyclerView>(R.id.results).apply {
            layoutManager = GridLayoutManager(this@SearchActivity, 4)
            itemAnimator = null
            adapter = this@SearchActivity.adapter
        }
        val query = findViewById<EditText>(R.id.query)
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = search(s.toString())
        })
        search("")
        query.requestFocus()
    }

    private fun search(text: String) {
        val q = text.trim()
        hits = if (q.isEmpty()) emptyList() else
            Api.movies().filter { it.title.contains(q, ignoreCase = true) } +
                Api.shows().filter { it.name.contains(q, ignoreCase = true) }
        resultsTitle.text = when {
            q.isEmpty() -> "Type a title to search your phone's library"
            hits.isEmpty() -> "Nothing matches \"$q\""
            else -> "Results for \"$q\""
        }
        adapter.notifyDataSetChanged()
    }

    private fun open(hit: Any) {
        val i = Intent(this, DetailActivity::class.java)
        if (hit is Show) i.putExtra("show", hit.key) else i.putExtra("id", (hit as Media).id)
        startActivity(i)
    }

    private inner class HitsAdapter : RecyclerView.Adapter<HitVH>() {
        override fun getItemCount() = hits.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = HitVH(
            LayoutInflater.from(parent.context).inflate(R.layout.item_card, parent, false).apply { clipToOutline = true }
        )
        override fun onBindViewHolder(h: HitVH, position: Int) {
            val hit = hits[position]
            val m = if (hit is Show) hit.first else hit as Media
            val title = if (hit is Show) hit.name else m.displayTitle
            h.title.text = title
            h.itemView.background = Format.placeholder(title, resources.displayMetrics.density * 6f)
            Images.load(h.image, m.landscape(300), 300, Api.thumb(m.id, 300))
            h.itemView.setOnClickListener { open(hit) }
        }
    }

    private class HitVH(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.cardImage)
        val title: TextView = v.findViewById<TextView>(R.id.cardTitle)
        init {
            v.findViewById<View>(R.id.cardBadge).visibility = View.GONE
            v.findViewById<View>(R.id.cardProgress).visibility = View.GONE
        }
    }
}
