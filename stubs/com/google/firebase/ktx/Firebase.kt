// Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase): Firebase's servers can't be had here.
package com.google.firebase.ktx

object Firebase
