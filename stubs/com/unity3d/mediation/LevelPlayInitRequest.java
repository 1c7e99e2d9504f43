// Stand-in for Unity LevelPlay LevelPlayInitRequest: carries the app key.
package com.unity3d.mediation;

/**
 * Unlike LevelPlay, the Builder takes only the app key.
 */
public class LevelPlayInitRequest {
    final String appKey;

    private LevelPlayInitRequest(String appKey) {
        this.appKey = appKey;
    }

    public static class Builder {
        private final String appKey;

        public Builder(String appKey) {
            this.appKey = appKey;
        }

        public LevelPlayInitRequest build() {
            return new LevelPlayInitRequest(appKey);
        }
    }
}
