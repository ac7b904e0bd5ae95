// Stand-in for Google Play services (not served here): the result of a failed client connection,
// which this stand-in never reports.
package com.google.android.gms.common;

public class ConnectionResult {
}
