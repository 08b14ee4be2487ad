// Stand-in for the Firebase SDK's FirebaseApp, only cast to
package com.google.firebase

class FirebaseApp
