/*
 * Stand-in for the User Messaging Platform's ConsentRequestParameters (com.google.android.ump):
 * the options of a consent info update, built as the app builds them. The stand-in's update
 * needs none of them, so nothing is kept.
 */
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static final class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
