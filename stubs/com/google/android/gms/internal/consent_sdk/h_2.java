package com.google.android.gms.internal.consent_sdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

/**
 * Stand-in for the User Messaging Platform's consent store: a the application, b its private
 * preferences (consent_status, stored_info, ...), c the keys it has written to the app's default
 * preferences.
 */
public final class h_2 {
    public final Application a;
    public final SharedPreferences b;
    public final HashSet<String> c = new HashSet<>();

    public h_2(Application application) {
        this.a = application;
        this.b = application.getSharedPreferences("__GOOGLE_FUNDING_CHOICE_SDK_INTERNAL__", Context.MODE_PRIVATE);
        this.c.addAll(b.getStringSet("written_values", new HashSet<>()));
    }
}
