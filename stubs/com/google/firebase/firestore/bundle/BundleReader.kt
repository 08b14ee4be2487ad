// Stand-in for the Firestore SDK's bundle reader: types that the app only casts to.
package com.google.firebase.firestore.bundle

class BundleReader
