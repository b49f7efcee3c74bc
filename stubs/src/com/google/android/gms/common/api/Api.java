// Stand-in for Play Services' Api: an opaque token handed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
