// Stand-in for Google Play services base (com.google.android.gms.common.api.Api): names an API a GoogleApiClient
// is built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String fName;

    public Api(String name) {
        fName = name;
    }

    @Override
    public String toString() {
        return fName;
    }
}
