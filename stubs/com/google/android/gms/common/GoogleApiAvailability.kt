// Stand-in for Play services' GoogleApiAvailability: types that the app only casts to.
package com.google.android.gms.common

class GoogleApiAvailability
