// Stands in for Google Play services' dynamic-link lookup, a separate app on a phone that the served
// firebase-dynamic-links library asks for each intent's link. Its shadow (robolectric.properties) hands this lookup to
// the app when it asks for FirebaseDynamicLinks. It answers from the intent as Play services does: a long dynamic link
// (a link on a dynamic-link domain, *.page.link, with a `link` parameter) gives that deep link; an intent that carries
// the library's DYNAMIC_LINK_DATA extra gives that data; a short link fails, since only Firebase's server knows it and
// there is none here; any other intent gives no link.
package com.galmevex.stubs

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object PlayServicesDynamicLinks : FirebaseDynamicLinks() {
    private const val EXTRA = "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA"

    override fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData> {
        SafeParcelableSerializer.deserializeFromIntentExtra(intent, EXTRA, DynamicLinkData.CREATOR)
            ?.let { return Tasks.forResult(PendingDynamicLinkData(it)) }
        return intent.data?.let { getDynamicLink(it) } ?: Tasks.forResult(null)
    }

    override fun getDynamicLink(dynamicLink: Uri): Task<PendingDynamicLinkData> {
        if (dynamicLink.host?.endsWith(".page.link") != true) return Tasks.forResult(null)
        val deepLink = dynamicLink.getQueryParameter("link") ?: return Tasks.forException(
            ApiException(Status(CommonStatusCodes.NETWORK_ERROR, "a short dynamic link needs Firebase's server")))
        return Tasks.forResult(PendingDynamicLinkData(DynamicLinkData(dynamicLink.toString(), deepLink, 0, 0, Bundle(), null)))
    }

    override fun createDynamicLink(): DynamicLink.Builder = throw UnsupportedOperationException("the app makes no dynamic links")
}

/** Hands the app the Play services stand-in when it asks for FirebaseDynamicLinks. */
@Implements(value = FirebaseDynamicLinks::class, isInAndroidSdk = false)
class ShadowFirebaseDynamicLinks {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseDynamicLinks = PlayServicesDynamicLinks
    }
}
