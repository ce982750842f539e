package com.google.android.gms.appindexing;

import android.net.Uri;

/** Stand-in of Google's app indexing thing (a Google service, not rebuilt). */
public class Thing {

    public static class Builder {

        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
