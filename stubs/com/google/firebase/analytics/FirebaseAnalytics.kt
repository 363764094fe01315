// Stand-in for Firebase Analytics: Firebase's servers can't be had here and firebase-analytics-ktx is not served.
package com.google.firebase.analytics

class FirebaseAnalytics internal constructor()
