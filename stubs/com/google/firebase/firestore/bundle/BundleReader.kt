// Stand-in for the Firestore SDK's bundle reader, only cast to
package com.google.firebase.firestore.bundle

class BundleReader
