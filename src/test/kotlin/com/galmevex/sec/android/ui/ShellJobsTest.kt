package com.galmevex.sec.android.ui

import com.galmevex.stubs.Phone
import com.galmevex.stubs.PhoneRunner
import com.google.gson.JsonObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(PhoneRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class ShellJobsTest {
    @Test
    fun theMaintenanceDialogOpensWhenTheStatusUrlAnswers() {
        Phone.boot()
        Phone.backend.maintenance = JsonObject().apply { addProperty("en", "Down until 18:00") }
        try {
            val c = Robolectric.buildActivity(MainActivity::class.java).setup()
            Phone.waitFor("the maintenance dialog") { "[maintenanceMessageText] Down until 18:00" in Phone.screen(c.get()) }
            c.pause().stop().destroy()
        } finally {
            Phone.backend.maintenance = null
        }
    }
}
