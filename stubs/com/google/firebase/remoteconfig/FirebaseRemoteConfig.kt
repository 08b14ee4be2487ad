// Stand-in for Firebase Remote Config, only cast to
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig
