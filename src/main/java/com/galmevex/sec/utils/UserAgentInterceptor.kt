package com.galmevex.sec.utils

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the User-Agent header of every request to ua.
 */
class UserAgentInterceptor(private val ua: String = "android-sec-client/v2.6.0") : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request().newBuilder().header("User-Agent", ua).build())
}
