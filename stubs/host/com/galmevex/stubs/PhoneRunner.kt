// Stands in for Android's process start: Robolectric's runner, set to install the manifest's content providers
// before the Application's onCreate as Android does (FirebaseInitProvider initialises Firebase that way), binding
// the app's own services (its manifest's) to the binder their onBind returns, and ending the app on an uncaught
// exception in any thread: the test fails with that exception.
package com.galmevex.stubs

import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

class PhoneRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        // As Android's system does, a bind to one of the app's own services creates it and hands over its onBind's binder.
        System.setProperty("robolectric.bindRealServices", "true")
        // Android's runtime always has a default handler (it logs the crash and ends the app's process); without
        // one, Crashlytics' handler would end the whole JVM. Here the app's main thread (the test's) is stopped.
        crashes.clear()
        val main = Thread.currentThread().also { Thread.interrupted() }
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            System.err.println("FATAL EXCEPTION in ${thread.name}")
            e.printStackTrace()
            crashes += e
            if (thread !== main) main.interrupt()
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    /** The test fails with the first uncaught exception of the app's threads, whatever the test did after it. */
    override fun methodBlock(method: FrameworkMethod): Statement = super.methodBlock(method).let { test ->
        object : Statement() {
            override fun evaluate() {
                try {
                    test.evaluate()
                } catch (e: Throwable) {
                    throw crashes.firstOrNull()?.apply { if (e !== this) addSuppressed(e) } ?: e
                }
                crashes.firstOrNull()?.let { throw it }
            }
        }
    }

    companion object {
        /** What ended the app with an uncaught exception, as Android would report it. */
        val crashes: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
