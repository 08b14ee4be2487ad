// Stand-in for the Firebase SDK's FirebaseApp: types that the app only casts to.
package com.google.firebase

class FirebaseApp
