// Stand-in for Google Play services' ConnectionResult: the failure a connection-failed listener would get.
package com.google.android.gms.common

class ConnectionResult(val errorCode: Int)
