// Stand-in for Play Services' GooglePlayServicesNotAvailableException (checked); no stand-in throws it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
