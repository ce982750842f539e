package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in of Google's app indexing (a Google service, not rebuilt): nothing is indexed. */
public final class AppIndex {

    public static final Object API = new Object();
    public static final IndexApi AppIndexApi = new IndexApi();

    public static final class IndexApi {

        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}
