// The start command's host: runs the app in Robolectric as Android would (backend stand-in on 127.0.0.1,
// GalmevexApplication, then MainActivity through its lifecycle) and lets the person at the terminal act as the
// phone's user. Commands, one a line: tap ID|TEXT, type ID|"LABEL" TEXT, menu TITLE, back, screen, nfc CIN|away,
// ble CIN|off, ese personalised|sd|nosd, link URL, return ok|cancel, phone nfc|network off|on, maintenance TEXT|off,
// quit. The phone's clock runs while the prompt waits; the intents that the app starts for other apps and its
// toasts are printed after each command.
package com.galmevex.stubs

import com.galmevex.sec.android.ui.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.io.File
import kotlin.system.exitProcess

@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ShadowWearableIsoDep::class])
class StartSession {
    @Test
    fun run() {
        Phone.boot()
        // The other apps that the catalogue's services open are installed; they answer with `return ok|cancel`.
        Regex("\"(?:android-package|appPackage)\":\\s*\"([^\"]+)\"").findAll(Phone.backend.catalogue.root.toString()).forEach {
            org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .installPackage(android.content.pm.PackageInfo().apply { packageName = it.groupValues[1] })
        }
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        val png = File(System.getProperty("screen.out", "target/screen.png"))
        var forResult: android.content.Intent? = null // what the app last opened for a result
        var toasts = 0
        fun show() {
            Phone.settle()
            println("----- screen -----")
            Phone.screen(activity).forEach { println(it) }
            Phone.screenshot(activity, png)
            println("(picture: ${png.absolutePath})")
            generateSequence { org.robolectric.Shadows.shadowOf(activity).nextStartedActivityForResult }.toList().asReversed()
                .filter { it.intent.component?.packageName != activity.packageName }.forEach {
                    println("-> opens another app: Intent { ${it.intent.toShortString(false, true, true, false)} }")
                    if (it.requestCode >= 0) forResult = it.intent
                }
            val shown = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).shownToasts
            shown.drop(toasts).forEach { println("(toast) " + ReflectionHelpers.getField<String>(Shadow.extract(it), "text")) }
            toasts = shown.size
        }
        println("Backend stand-in: ${Phone.backend.url}")
        show()
        // The terminal is read on its own thread: while a line is awaited, the main looper runs in real time.
        val lines = java.util.concurrent.LinkedBlockingQueue<String>()
        Thread {
            val input = System.`in`.bufferedReader()
            while (true) lines.put(input.readLine() ?: break)
            lines.put("quit")
        }.apply { isDaemon = true }.start()
        while (true) {
            print("> ")
            System.out.flush()
            var next = lines.poll()
            while (next == null) { Phone.settle(50); next = lines.poll() }
            val line = next.trim()
            val parts = line.split(" ", limit = 3)
            try {
                when (parts[0]) {
                    "" -> continue
                    "quit", "exit" -> break
                    "tap" -> Phone.tap(activity, line.removePrefix("tap").trim())
                    "type" -> if (parts[1].startsWith("\"")) line.substringAfter('"').let { Phone.type(activity, it.substringBefore('"'), it.substringAfter('"').trim()) }
                              else Phone.type(activity, parts[1], parts.getOrElse(2) { "" })
                    "menu" -> Phone.menu(activity, line.removePrefix("menu").trim())
                    "back" -> Phone.back(activity)
                    "screen" -> {}
                    "nfc" -> if (parts.getOrNull(1) == "away") NfcWearable.all().forEach { it.away() } else NfcWearable.withCin(parts[1]).present()
                    "ese" -> { PhoneEse.install(PhoneEse.fromCatalogue(parts.getOrElse(1) { "" })); controller.pause().resume() }
                    "ble" -> BleWearable.command(parts.getOrNull(1))
                    "phone" -> { Phone.setting(parts[1], parts.getOrNull(2) == "on"); controller.pause().resume() }
                    "maintenance" -> { // the status page announces maintenance with this message, or none
                        val text = line.removePrefix("maintenance").trim()
                        Phone.backend.maintenance = if (text == "off") null else JsonObject().apply { addProperty("en", text) }
                        controller.pause().resume()
                    }
                    "return" -> { // the app opened for a result finishes; Android hands its result to the app, restarting it
                        val opened = forResult ?: throw AssertionError("no app was opened for a result")
                        forResult = null
                        controller.pause().stop().restart()
                        org.robolectric.Shadows.shadowOf(activity).receiveResult(opened,
                            if (parts.getOrNull(1) == "ok") android.app.Activity.RESULT_OK else android.app.Activity.RESULT_CANCELED, null)
                        controller.resume()
                    }
                    "link" -> { // another app (com.example.caller) opens the link and waits for the result, as in job 9
                        controller.pause().stop()
                        controller = Robolectric.buildActivity(MainActivity::class.java,
                            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(parts[1])))
                        org.robolectric.Shadows.shadowOf(controller.get())
                            .setCallingActivity(android.content.ComponentName("com.example.caller", "com.example.caller.Main"))
                        activity = controller.setup().get()
                    }
                    else -> { println("commands: tap ID|TEXT, type ID|\"LABEL\" TEXT, menu TITLE, back, screen, nfc CIN|away, ble CIN|off, ese personalised|sd|nosd, link URL, return ok|cancel, phone nfc|network off|on, maintenance TEXT|off, quit"); continue }
                }
            } catch (e: Throwable) {
                if (e is InterruptedException) throw e // the app ended (PhoneRunner)
                println("! ${e.message}")
            }
            if (activity.isFinishing) {
                println("The app closed." + (activity.callingActivity?.let {
                    " Result to ${it.packageName}: " + org.robolectric.Shadows.shadowOf(activity).resultCode + " (-1 = RESULT_OK)"
                } ?: ""))
                break
            }
            show()
        }
        controller.pause().stop().destroy()
        Phone.finishBackgroundWork() // the state saved in onStop reaches the kept app data before the phone goes off
    }
}

fun main() {
    // Robolectric's drawable shadow asks the resources for the name of id 0 whenever a drawable comes from a literal
    // colour (android:background="#…"), and its resource table prints "Invalid ID 0x00000000." for it; Android doesn't.
    System.setErr(object : java.io.PrintStream(System.err, true) {
        override fun printf(format: String, vararg args: Any?): java.io.PrintStream =
            if (format.startsWith("Invalid ID") && args.singleOrNull() == 0) this else super.printf(format, *args)
    })
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
