// Stand-in for Firebase Remote Config: types that the app only casts to.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig
