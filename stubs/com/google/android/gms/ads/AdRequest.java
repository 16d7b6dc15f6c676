package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    public static class Builder {
        /**
         * This stub ignores the extras, whereas the SDK keeps them on the request.
         */
        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
