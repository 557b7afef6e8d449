// Stand-in for Firebase Analytics (analytics service, not served): the app only obtains the
// instance, so it holds nothing and sends nothing.
package com.google.firebase.analytics

import com.google.firebase.Firebase

class FirebaseAnalytics

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics()
