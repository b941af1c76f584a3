// Stand-in for Google Play services' exception (the real client needs the Play services app).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
