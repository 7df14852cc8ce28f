// Stand-in for Google Play services: an API token handed to GoogleApiClient.Builder.
package com.google.android.gms.common.api;

public final class Api {
}
