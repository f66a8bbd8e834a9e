package app.melderix.common

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.Executors

/** Artwork from the phone: fetched off the main thread, kept in a memory cache, put on the view on the main thread. */
object Images {
    private lateinit var cache: LruCache<String, Bitmap>
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())
    /** The URL each view was last bound to; a late result for an older URL is dropped. */
    private val wanted = WeakHashMap<ImageView, String?>()

    fun init(ctx: Context) {
        if (::cache.isInitialized) return
        val kb = ctx.getSystemService(ActivityManager::class.java).memoryClass * 1024 / 6
        cache = object : LruCache<String, Bitmap>(kb) {
            override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
        }
    }

    /**
     * Shows [url] on [view], or [fallback] when it fails; [fade] fades the image in, [wide] decodes a
     * backdrop at half the memory. [done] hears whether an image was shown.
     */
    fun load(
        view: ImageView, url: String?, width: Int, fallback: String? = null,
        fade: Boolean = true, wide: Boolean = false, done: ((Boolean) -> Unit)? = null,
    ) {
        wanted[view] = url
        val key = url ?: fallback
        val hit = key?.let { cache.get(it) }
        if (hit != null) {
            view.setImageBitmap(hit)
            done?.invoke(true)
            return
        }
        view.setImageDrawable(null)
        if (key == null) {
            done?.invoke(false)
            return
        }
        pool.execute {
            val bmp = url?.let { fetch(it, width, wide) } ?: fallback?.let { fetch(it, width, wide) }
            main.post {
                if (wanted[view] != url) return@post
                if (bmp != null) {
                    cache.put(key, bmp)
                    view.setImageBitmap(bmp)
                    if (fade) {
                        view.alpha = 0f
                        view.animate().alpha(1f).setDuration(200).start()
                    }
                }
                done?.invoke(bmp != null)
            }
        }
    }

    private fun fetch(url: String, width: Int, wide: Boolean): Bitmap? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 3000
        c.readTimeout = 10_000
        val bytes = try {
            if (c.responseCode != 200) return null
            c.inputStream.readBytes()
        } finally {
            c.disconnect()
        }
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        var sample = 1
        while (o.outWidth / (sample * 2) >= width) sample *= 2
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply {
            inSampleSize = sample
            inPreferredConfig = if (wide) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888
        })
    }.getOrNull()
}
