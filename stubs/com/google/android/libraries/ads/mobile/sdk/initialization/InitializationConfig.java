// Stand-in for Google Mobile Ads (next-gen) InitializationConfig: carries the application id.
package com.google.android.libraries.ads.mobile.sdk.initialization;

public class InitializationConfig {
    private final String applicationId;

    private InitializationConfig(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {
        private final String applicationId;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        /**
         * The application id is never read in this stub; the real SDK initializes with it.
         */
        public InitializationConfig build() {
            return new InitializationConfig(applicationId);
        }
    }
}
