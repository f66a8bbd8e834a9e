package app.melderix.common

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

object Format {
    private val COLORS = intArrayOf(
        0xFF5B2333.toInt(), 0xFF23395B.toInt(), 0xFF2E5B23.toInt(), 0xFF5B4A23.toInt(),
        0xFF40235B.toInt(), 0xFF235B55.toInt(), 0xFF5B2E23.toInt(), 0xFF3A3A3A.toInt(),
    )

    /** "1.4 GB", "700 MB", "12 KB"; null when the size is unknown. */
    fun size(bytes: Long): String? = when {
        bytes <= 0L -> null
        bytes >= 1L shl 30 -> "%.1f GB".format(bytes / (1L shl 30).toDouble())
        bytes >= 1L shl 20 -> "${(bytes + (1L shl 19)) shr 20} MB"
        else -> "${(bytes + 1023) shr 10} KB"
    }

    /** "1:02:03", or "12:03" under an hour. */
    fun clock(ms: Long): String {
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }

    /** "1h 32m", or "45m" under an hour. */
    fun duration(ms: Long): String {
        val m = (ms + 30_000) / 60_000
        return if (m >= 60) "${m / 60}h ${m % 60}m" else "${m}m"
    }

    /** A solid colour picked from the title, shown until (or instead of) the artwork. */
    fun placeholder(title: String, radius: Float = 0f): Drawable = GradientDrawable().apply {
        setColor(COLORS[Math.floorMod(title.hashCode(), COLORS.size)])
        cornerRadius = radius
    }
}
