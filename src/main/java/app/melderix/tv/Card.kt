/*
 * Holds the data that one tile shows. progress is the only mutable field, so it can change after
 * the tile is created.
 */
package app.melderix.tv

class Card(
    val key: String, val title: String,
    val image: String?, val fallback: String?,
    val heroImage: String?, val heroFallback: String?,
    val heroTitle: String, val chips: List<String>,
    val heroMeta: String, val heroOverview: String,
    val badge: String?,
    var progress: Float,
    val onClick: () -> Unit,
)
