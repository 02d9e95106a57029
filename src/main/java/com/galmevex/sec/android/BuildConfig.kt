package com.galmevex.sec.android

/**
 * Build facts that a Gradle build would generate; this Maven build makes the release build.
 * BUILD_TYPE "staging" would switch the default API addresses to the staging ones.
 */
object BuildConfig {
    const val DEBUG = false
    const val BUILD_TYPE = "release"
    const val VERSION_NAME = "2.6.0"
}
