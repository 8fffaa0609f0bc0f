// Stand-in for Google Play services (not available here): an API token passed to
// GoogleApiClient.Builder.addApi, typed by its options.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
