package com.google.android.gms.internal.consent_sdk;

/**
 * Stand-in for the User Messaging Platform's consent-information provider: d() gives the app's
 * single ConsentInformation.
 */
public final class c7_2 {
    private final z2_2 information;

    public c7_2(z2_2 information) {
        this.information = information;
    }

    public final z2_2 d() {
        return information;
    }
}
