// Stand-in for Google Play services: an OAuth scope handed to GoogleApiClient.Builder (unused here).
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String uri) {
    }
}
