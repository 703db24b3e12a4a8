// Stand-in for Google Mobile Ads' AdRequest (see AdView): an empty request, built as MainActivity builds it.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
