package app.melderix.common

/** TV show grouped from its episodes. */
data class Show(val key: String, val episodes: List<Media>) {
    /**
     * Throws on an empty episode list; name comes from the first episode.
     */
    val first get() = episodes.first()
    val name get() = first.displayTitle
    val latestAdded get() = episodes.maxOf { it.added }
}
