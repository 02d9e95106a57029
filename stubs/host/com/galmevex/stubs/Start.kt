// The start command's host: runs the app in Robolectric as Android would (backend stand-in on 127.0.0.1,
// GalmevexApplication, then MainActivity through its lifecycle) and lets the person at the terminal act as the
// phone's user. Commands, one a line: tap ID|TEXT, type ID TEXT, menu TITLE, back, screen, nfc CIN|away, ble CIN|off,
// ese personalised|sd|nosd, link URL, quit.
package com.galmevex.stubs

import com.galmevex.sec.android.ui.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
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
        var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        var activity = controller.get()
        val png = File(System.getProperty("screen.out", "target/screen.png"))
        fun show() {
            Phone.settle()
            println("----- screen -----")
            Phone.screen(activity).forEach { println(it) }
            Phone.screenshot(activity, png)
            println("(picture: ${png.absolutePath})")
        }
        println("Backend stand-in: ${Phone.backend.url}")
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val parts = line.split(" ", limit = 3)
            try {
                when (parts[0]) {
                    "" -> continue
                    "quit", "exit" -> break
                    "tap" -> Phone.tap(activity, line.removePrefix("tap").trim())
                    "type" -> Phone.type(activity, parts[1], parts.getOrElse(2) { "" })
                    "menu" -> Phone.menu(activity, line.removePrefix("menu").trim())
                    "back" -> @Suppress("DEPRECATION") activity.onBackPressed()
                    "screen" -> {}
                    "nfc" -> if (parts.getOrNull(1) == "away") NfcWearable.all().forEach { it.away() } else NfcWearable.withCin(parts[1]).present()
                    "ese" -> { PhoneEse.install(PhoneEse.fromCatalogue(parts.getOrElse(1) { "" })); controller.pause().resume() }
                    "ble" -> BleWearable.command(parts.getOrNull(1))
                    "link" -> { // another app (com.example.caller) opens the link and waits for the result, as in job 9
                        controller.pause().stop()
                        controller = Robolectric.buildActivity(MainActivity::class.java,
                            android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(parts[1])))
                        org.robolectric.Shadows.shadowOf(controller.get())
                            .setCallingActivity(android.content.ComponentName("com.example.caller", "com.example.caller.Main"))
                        activity = controller.setup().get()
                    }
                    else -> { println("commands: tap ID|TEXT, type ID TEXT, menu TITLE, back, screen, nfc CIN|away, ble CIN|off, ese personalised|sd|nosd, link URL, quit"); continue }
                }
            } catch (e: Throwable) {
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
    val result = JUnitCore.runClasses(StartSession::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
