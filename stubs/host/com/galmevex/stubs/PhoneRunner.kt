// Stands in for Android's process start: Robolectric's runner, set to install the manifest's content providers
// before the Application's onCreate as Android does (FirebaseInitProvider initialises Firebase that way).
package com.galmevex.stubs

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

class PhoneRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        // Android's runtime always has a default handler (it logs the crash and ends the app's process); without
        // one, Crashlytics' handler would end the whole JVM.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            System.err.println("FATAL EXCEPTION in ${thread.name}")
            e.printStackTrace()
            crashes += e
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    companion object {
        /** What ended the app with an uncaught exception, as Android would report it. */
        val crashes: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
