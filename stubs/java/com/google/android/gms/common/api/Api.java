// Plain stand-in for com.google.android.gms.common.api.Api (Google Play services base), written for
// this project, with only the members the app calls. It names an API given to GoogleApiClient.Builder.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    /** Stand-in only: the real constructor takes client builders. */
    public Api(String name) {
        this.name = name;
    }
}
