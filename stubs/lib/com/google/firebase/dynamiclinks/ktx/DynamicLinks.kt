// Stand-in for the name Firebase.dynamicLinks of firebase-dynamic-links-ktx, which no registry serves here:
// it hands on to the served FirebaseDynamicLinks.
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks get() = FirebaseDynamicLinks.getInstance()
