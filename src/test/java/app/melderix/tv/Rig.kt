package app.melderix.tv

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import app.melderix.common.Api
import app.melderix.common.Progress
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import phone.Phone
import java.io.File
import java.time.Duration

/**
 * Shared by the tests and TvHost. It does Android's part while the app runs: it opens the activities and
 * services the app starts (an activity stack, Back and finish() returning to the one below), runs the main
 * looper in step with real time, and sends the remote's keys to the window in front. It also makes a small
 * library and serves it from the phone stand-in.
 */
object Rig {
    val stack = ArrayList<ActivityController<out Activity>>()
    val services = HashMap<Class<*>, ServiceController<out Service>>()
    val app get() = RuntimeEnvironment.getApplication()

    /** Three movies (two in 4K, all Drama) and a show of three episodes over two seasons. */
    fun library(dir: File): File {
        dir.mkdirs()
        var t = 1_600_000_000_000L
        fun video(file: String, vararg meta: String) {
            File(dir, file).writeBytes(ByteArray(2048))
            File(dir, "$file.txt").writeText(meta.joinToString("\n"))
            File(dir, file).setLastModified(t)
            t += 60_000
        }
        video("arrival.mkv", "title=Arrival", "year=2016", "genres=Drama, Sci-Fi", "rating=7.9", "durationMs=6960000",
            "width=3840", "height=2160", "hdr=true", "backdrop=/arrival.jpg", "overview=Linguists meet visitors.")
        video("casablanca.mp4", "title=Casablanca", "year=1942", "genres=Drama, Romance", "durationMs=6120000",
            "width=1920", "height=1080")
        // The phone lists files by name, here the reverse of the episode order.
        video("dark-c.mkv", "showKey=Dark", "season=1", "episode=1", "episodeTitle=Secrets", "durationMs=3060000",
            "year=2017", "overview=A town with a cave.", "episodeOverview=A boy vanishes.")
        video("dark-b.mkv", "showKey=Dark", "season=1", "episode=2", "episodeTitle=Lies", "durationMs=2700000")
        video("dark-a.mkv", "showKey=Dark", "season=2", "episode=1", "episodeTitle=Beginnings", "durationMs=3000000")
        video("blade runner.mkv", "title=Blade Runner", "year=1982", "genres=Drama, Sci-Fi", "durationMs=7020000",
            "width=3840", "height=1600")
        return dir
    }

    fun startPhone(dir: File) = Phone(dir, "127.0.0.1", Api.PORT, "Test phone")

    fun id(file: String) = Phone.id(file)

    /** A fresh start: the sandbox keeps the app's singletons between tests, so Progress is pointed at this app. */
    fun fresh() {
        Progress::class.java.getDeclaredField("prefs").apply { isAccessible = true }
            .set(null, app.getSharedPreferences("progress", Context.MODE_PRIVATE))
    }

    /** Closes what is open, as Android does when the app's process ends. */
    fun close() {
        stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        stack.clear()
        services.values.forEach { it.destroy() }
        services.clear()
    }

    fun front(): Activity? = stack.lastOrNull()?.get()

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T {
        // As on a device, starting a screen that nothing here provides throws.
        shadowOf(app).checkActivities(true)
        stack.lastOrNull()?.pause()?.stop()
        val c = Robolectric.buildActivity(cls, intent).create()
        val a = c.get()
        // Robolectric answers getCurrentFocus() from a field; keep it on the real focus.
        a.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, v -> shadowOf(a).setCurrentFocus(v) }
        c.start().postCreate(null).resume().visible().windowFocusChanged(true)
        stack += c
        return a
    }

    /** What Android does between two turns of the looper: start what was started, close what finished. */
    private fun step() {
        val sa = shadowOf(app)
        sa.nextStartedActivity?.let { open(Class.forName(it.component!!.className).asSubclass(Activity::class.java), it) }
        sa.nextStartedService?.let { i ->
            val cls = Class.forName(i.component!!.className).asSubclass(Service::class.java)
            services.getOrPut(cls) { Robolectric.buildService(cls, i).create() }.withIntent(i).startCommand(0, 1)
        }
        val top = stack.lastOrNull() ?: return
        if (top.get().isFinishing) {
            stack.removeAt(stack.size - 1)
            top.pause().stop().destroy()
            stack.lastOrNull()?.resume()?.windowFocusChanged(true)
        }
    }

    /** Runs the app in step with real time for [ms]. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        do {
            step()
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            Thread.sleep(5)
        } while (now < end)
    }

    /** Runs the app until [cond] holds; fails after [ms]. */
    fun until(ms: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            pump(10)
        }
    }

    /** A remote key to the window in front: a showing dialog, else the top activity. */
    fun press(code: Int, repeat: Int = 0) {
        pump(30)
        val d = dialog()
        val target: Window.Callback = d ?: front() ?: return
        val root = root()
        val handled = target.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat))
        target.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0))
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> 0
        }
        // An arrow nobody took moves focus, as the window does on a device.
        if (!handled && dir != 0) {
            val f = root.findFocus()
            if (f == null) root.restoreDefaultFocus() else f.focusSearch(dir)?.requestFocus(dir)
        }
        pump(60)
    }

    fun type(text: String) {
        (focused() as? EditText)?.append(text)
        pump(60)
    }

    /** The window in front: a showing dialog's, else the top activity's. */
    private fun root(): View = (dialog()?.window ?: front()!!.window).decorView

    fun focused(): View? = root().findFocus()

    /** Every shown text under [v], in layout order. */
    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun screen(): List<String> = texts(root())

    fun phone(path: String) = java.net.URL("http://127.0.0.1:${Api.PORT}$path").readText()
}

/** A test with the phone stand-in sharing Rig's library from a fresh folder. */
abstract class WithPhone {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var dir: File
    private lateinit var phone: Phone

    @Before fun startPhone() {
        Rig.fresh()
        ShadowSettings.setCanDrawOverlays(true)
        dir = Rig.library(tmp.newFolder())
        phone = Rig.startPhone(dir)
    }

    @After fun stopPhone() {
        Rig.close()
        phone.stop()
    }

    /** Connects to the phone and loads its library, as HomeActivity does. */
    fun connect() = check(Api.useManual(Rig.app, "127.0.0.1") && Api.loadLibrary())

    fun home(): HomeActivity {
        check(Api.useManual(Rig.app, "127.0.0.1"))
        val h = Rig.open(HomeActivity::class.java)
        Rig.until { h.currentFocus?.id == R.id.card }
        return h
    }

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
}
