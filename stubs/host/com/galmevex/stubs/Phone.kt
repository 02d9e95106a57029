// Stands in for the phone that runs the app: Robolectric is the Android host. Before the app starts it leaves the
// app's own server setting (the endpoint preference, as SettingsFragment stores it) pointing at the backend
// stand-in on 127.0.0.1, then lets Android start the app; it also reads the screen and acts as the user's finger.
package com.galmevex.stubs

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.WindowManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.textfield.TextInputLayout
import org.robolectric.RuntimeEnvironment
import com.galmevex.sec.android.R
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.Shadows.shadowOf
import android.nfc.NfcAdapter
import com.android.internal.util.XmlUtils
import java.io.File

object Phone {
    /** One backend stand-in per Android sandbox: the app's managers, built once, keep its URL. */
    val backend: BackendServer by lazy { BackendServer().start(0) }

    /**
     * Starts the app as Android would: the endpoint preference is written first (a test class must carry
     * `@LazyApplication(LazyApplication.LazyLoad.ON)` so that GalmevexApplication is created only here).
     */
    fun boot(): Context {
        // The app's data (Paper's books, the shared preferences): a fresh folder (a freshly installed app), or the
        // folder named by -Dphone.data that the start command keeps between runs, as a phone keeps an app's data.
        val kept = System.getProperty("phone.data")?.let { File(it).absoluteFile.apply { mkdirs() } }
        kept?.let { java.nio.file.Files.createSymbolicLink(RuntimeEnvironment.getTempDirectory().basePath
            .resolve("com.galmevex.sec.android-dataDir"), it.toPath()) }
        val prefsDir = File(RuntimeEnvironment.getTempDirectory()
            .createIfNotExists("com.galmevex.sec.android-dataDir").toFile(), "shared_prefs")
        prefsDir.mkdirs()
        val prefs = File(prefsDir, "com.galmevex.sec.android_preferences.xml")
        @Suppress("UNCHECKED_CAST") val settings = (if (prefs.exists()) prefs.inputStream().use { XmlUtils.readMapXml(it) }
            else HashMap<String, Any?>()) as HashMap<String, Any?>
        settings["settingsServerEndpointKey"] = backend.url
        settings["settingsUseCustomServerURLKey"] = true
        prefs.outputStream().use { XmlUtils.writeMapXml(settings, it) }
        // The phone's wall clock shows the real date and time (Robolectric starts it at the epoch); it runs on from there.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val context: Context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
        setting("nfc", true)
        // Bluetooth LE present and on, with the app's Bluetooth permissions granted by the user.
        shadowOf(context.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.ACCESS_FINE_LOCATION)
        // A phone with the app freshly installed: no state saved by an earlier run in this JVM (Paper keeps its books;
        // an earlier run's save from onStop, still queued, would land after the destroy).
        if (kept == null) { finishBackgroundWork(); io.paperdb.Paper.book().destroy() }
        setting("network", true)
        val key = context.getString(R.string.settingsServerEndpointKey)
        check(PreferenceManager.getDefaultSharedPreferences(context).getString(key, null) == backend.url) {
            "the endpoint preference did not reach the app"
        }
        return context
    }

    /** Lets the main looper and the app's background work settle. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(20)
            // The phone's clock runs: the main looper's time advances as the real time passes (delayed posts run).
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
        } while (System.currentTimeMillis() < end)
        ShadowLooper.idleMainLooper()
    }

    /** Waits until the condition holds on the main thread, or fails after the timeout. */
    fun waitFor(what: String, timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
    }

    /** Lets the app's queued background work finish (AsyncTask's, such as the state that onStop saves). */
    fun finishBackgroundWork() {
        val done = java.util.concurrent.CountDownLatch(1)
        @Suppress("DEPRECATION") android.os.AsyncTask.execute { done.countDown() }
        check(done.await(10, java.util.concurrent.TimeUnit.SECONDS)) { "the app's background work did not finish" }
    }

    private fun View.shown(): Boolean {
        var v: View? = this
        while (v != null) {
            if (v.visibility != View.VISIBLE) return false
            v = v.parent as? View
        }
        return true
    }

    /** The open dialogs and sheets, the last opened last. */
    private fun dialogs(activity: Activity): List<android.app.Dialog> =
        ((activity as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty().mapNotNull { (it as? DialogFragment)?.dialog } +
            listOfNotNull(org.robolectric.shadows.ShadowDialog.getLatestDialog())).filter { it.isShowing }

    private fun roots(activity: Activity): List<View> =
        (listOf(activity.window.decorView) + dialogs(activity).mapNotNull { it.window?.decorView }).distinct()

    /** Every visible text on the screen (dialogs included), top to bottom, with its view id name when it has one and
     *  a field's label in quotes. */
    fun screen(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.shown()) return
            val label = (v as? EditText)?.let { label(it) }?.takeIf { it.isNotBlank() }
            if (v is TextView && (v.text.isNotBlank() || label != null)) {
                // Only resource ids have names (a package byte); ids set in code, such as a radio button's index, have none.
                val id = if (v.id != View.NO_ID && v.id ushr 24 != 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
                val mark = if (v is CheckBox || v is RadioButton) (if ((v as CompoundButton).isChecked) "[x] " else "[ ] ") else ""
                out += (if (id != null) "[$id] " else "") + (if (label != null) "\"$label\" " else "") + mark + v.text.toString().replace('\n', ' ')
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots(activity).forEach { walk(it) }
        return out
    }

    /** The visible view with this id name, on the screen or in an open dialog. */
    fun find(activity: Activity, idName: String): View? {
        val id = activity.resources.getIdentifier(idName, "id", activity.packageName)
            .takeIf { it != 0 } ?: activity.resources.getIdentifier(idName, "id", "android")
        if (id == 0) return null
        return roots(activity).mapNotNull { it.findViewById<View>(id) }.firstOrNull { it.shown() }
    }

    /** The first visible view, screen then dialogs, top to bottom, that passes the test. */
    private fun first(activity: Activity, test: (View) -> Boolean): View? {
        var found: View? = null
        fun walk(v: View) {
            if (found != null || !v.shown()) return
            if (test(v)) { found = v; return }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        roots(activity).forEach { walk(it) }
        return found
    }

    /** The visible view showing exactly this text. */
    fun findText(activity: Activity, text: String): View? = first(activity) { it is TextView && it.text.toString() == text }

    fun tap(activity: Activity, idName: String) {
        val v = find(activity, idName) ?: findText(activity, idName) ?: throw AssertionError("nothing visible named $idName")
        val text = (v as? TextView)?.text as? Spanned
        val link = text?.getSpans(0, text.length, ClickableSpan::class.java)?.firstOrNull()
        if (v is TextView && link != null) {
            // A link in a text answers the touch (LinkMovementMethod), not a click: the finger goes down and up on it.
            val start = text.getSpanStart(link)
            val line = v.layout.getLineForOffset(start)
            val x = v.totalPaddingLeft - v.scrollX + (v.layout.getPrimaryHorizontal(start) + v.layout.getPrimaryHorizontal(start + 1)) / 2
            val y = v.totalPaddingTop - v.scrollY + (v.layout.getLineTop(line) + v.layout.getLineBottom(line)) / 2f
            val down = android.os.SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
                MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, x, y, 0).apply { v.dispatchTouchEvent(this); recycle() }
            }
        } else {
            var target: View? = v
            while (target != null && !target.isClickable) target = target.parent as? View
            (target ?: v).performClick()
        }
        settle()
    }

    /** Presses Back: an open dialog or sheet gets it first (its window has the focus), else the activity. */
    @Suppress("DEPRECATION")
    fun back(activity: Activity) {
        val dialog = dialogs(activity).lastOrNull()
        if (dialog != null) dialog.onBackPressed() else activity.onBackPressed()
        settle()
    }

    /** Chooses the visible item with this title from the menu of a toolbar on the screen (its ⋮ overflow, then the item). */
    fun menu(activity: Activity, title: String) {
        val bars = mutableListOf<androidx.appcompat.widget.Toolbar>()
        fun walk(v: View) {
            if (!v.shown()) return
            if (v is androidx.appcompat.widget.Toolbar) bars += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        val bar = bars.firstOrNull { b -> (0 until b.menu.size()).any { b.menu.getItem(it).run { isVisible && this.title.toString() == title } } }
            ?: throw AssertionError("no menu item $title")
        bar.menu.performIdentifierAction((0 until bar.menu.size()).map { bar.menu.getItem(it) }.first { it.title.toString() == title }.itemId, 0)
        settle()
    }

    /** Types into a field; a date field (a DatePicker, by its label beside it) is scrolled to the date, yyyy-MM-dd. */
    fun type(activity: Activity, idName: String, text: String) {
        val v = find(activity, idName) as? EditText ?: field(activity, idName)
        if (v != null) v.setText(text) else {
            val picker = first(activity) { d -> d is DatePicker && (d.parent as ViewGroup).let { p ->
                (0 until p.childCount).any { (p.getChildAt(it) as? TextView)?.text?.toString() == idName } } } as? DatePicker
                ?: throw AssertionError("no visible field named $idName")
            val (year, month, day) = text.split("-").map { it.toInt() }
            picker.updateDate(year, month - 1, day)
        }
        settle()
    }

    /** A field's label: the hint of its TextInputLayout, or its own. */
    private fun label(field: EditText): CharSequence? =
        generateSequence(field.parent) { it.parent }.filterIsInstance<TextInputLayout>().firstOrNull()?.hint ?: field.hint

    /** The visible field whose label (or hint) is this text. */
    fun field(activity: Activity, label: String): EditText? = first(activity) { it is EditText && label(it)?.toString() == label } as? EditText

    /** Switches the phone's NFC or its network (internet) off or on, as the user does in the phone's settings. */
    fun setting(name: String, on: Boolean) {
        val context: Context = RuntimeEnvironment.getApplication()
        when (name) {
            "nfc" -> shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(on)
            "network" -> {
                val connectivity = context.getSystemService(android.net.ConnectivityManager::class.java)
                val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
                if (on) shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            }
            else -> throw AssertionError("no phone setting $name (nfc, network)")
        }
    }

    /** Writes the screen as a PNG (needs @GraphicsMode(NATIVE) for real drawing). */
    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // An open sheet or dialog is drawn over the screen where its window sits, the screen dimmed behind it.
        roots(activity).drop(1).forEach { window ->
            val lp = window.layoutParams as? WindowManager.LayoutParams ?: return@forEach
            if (lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            val at = Rect()
            Gravity.apply(lp.gravity, window.width, window.height, Rect(0, 0, root.width, root.height), at)
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
