// Stand-in for Play services' GoogleApiAvailability, only cast to
package com.google.android.gms.common

class GoogleApiAvailability
