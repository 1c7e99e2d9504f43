// Stand-in for Google Mobile Ads (next-gen) VideoOptions: carries the start-muted flag.
package com.google.android.libraries.ads.mobile.sdk.common;

public class VideoOptions {
    private final boolean startMuted;

    private VideoOptions(boolean startMuted) {
        this.startMuted = startMuted;
    }

    public static class Builder {
        private boolean startMuted;

        public Builder() {}

        public Builder setStartMuted(boolean startMuted) {
            this.startMuted = startMuted;
            return this;
        }

        /**
         * Nothing in this stub reads startMuted; the real SDK applies it to video ads.
         */
        public VideoOptions build() {
            return new VideoOptions(startMuted);
        }
    }
}
