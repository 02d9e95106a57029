package com.galmevex.sec.android.ui

import android.widget.TextView
import com.galmevex.sec.android.R
import com.galmevex.sec.android.actions.DeviceAddedByCin
import com.galmevex.sec.android.store
import com.galmevex.stubs.Phone
import com.galmevex.stubs.PhoneRunner
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {
    @Test
    fun opensOnTheDeviceListAndRestoresTheSavedStateAfterARestart() {
        Phone.boot()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.settle()
        assertEquals("Welcome", first.get().findViewById<TextView>(R.id.titleTextView).text.toString())
        assertTrue(Phone.screen(first.get()).contains("[connectBtn] Connect a device"))

        store.dispatch(DeviceAddedByCin("0000A70D090706"))
        Phone.settle()
        first.pause().stop().destroy()
        Phone.waitFor("the state to be saved") { Paper.book().contains("book.app.state") }

        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        Phone.waitFor("the saved device in the list") {
            Phone.screen(second.get()).any { it.contains("0000A7") || it.contains("Galmevex Ring") }
        }
        second.pause().stop().destroy()
    }
}
