// Stand-in for the UMP SDK's ConsentRequestParameters and its Builder.
package com.google.android.ump;

/**
 * Unlike UMP, the under-age tag has no getter.
 */
public class ConsentRequestParameters {

    private final boolean tagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
        this.tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    public static class Builder {
        private boolean underAge;

        public Builder() {
        }

        public Builder setTagForUnderAgeOfConsent(boolean underAge) {
            this.underAge = underAge;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(underAge);
        }
    }
}
