package app.melderix.common

/** One video shared by the phone; the fields are the keys of /api/library's items. */
class Media(
    val id: Long,
    val title: String,
    val year: Int?,
    val genres: List<String>,
    val overview: String?,
    val rating: Double,
    val backdrop: String?,
    val added: Long,
    val file: String,
    val size: Long,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val hdr: Boolean,
    val showKey: String,
    val season: Int?,
    val episode: Int?,
    val episodeTitle: String?,
    val episodeOverview: String?,
) {
    val isEpisode get() = showKey.isNotEmpty()

    /** An episode goes by its show's name, which is its show key. */
    val displayTitle get() = if (isEpisode) showKey else title

    val is4k get() = width >= 3840 || height >= 2160

    val episodeLabel get() = "S${season ?: 1}:E${episode ?: ""}" + (episodeTitle?.let { "  ·  $it" } ?: "")

    /** The TMDB backdrop when the phone found one, else a frame the phone grabs from the file. */
    fun landscape(w: Int): String =
        backdrop?.let { Api.tmdb(it, "w" + (TMDB_WIDTHS.firstOrNull { s -> s >= w } ?: TMDB_WIDTHS.last())) }
            ?: Api.thumb(id, w)

    fun metaLine(): String = listOfNotNull(
        year?.toString(),
        if (durationMs > 0) Format.duration(durationMs) else null,
        if (rating > 0.1) "★ %.1f".format(rating) else null,
        listOfNotNull(if (is4k) "4K" else null, if (hdr) "HDR" else null).joinToString(" ").ifEmpty { null },
    ).joinToString("   ·   ")

    private companion object {
        val TMDB_WIDTHS = listOf(300, 780, 1280)
    }
}
