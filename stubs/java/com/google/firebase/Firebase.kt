// Stand-in for Firebase's SDK entry point (analytics service, not served): only what the app calls.
package com.google.firebase

object Firebase
