package com.google.android.gms.internal.consent_sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Stand-in for the User Messaging Platform's per-app component holder (UserMessagingPlatform
 * internals): s(context) gives the app's instance, h provides the consent information, c is the
 * executor the consent update runs on.
 */
public final class d {
    private static d instance;

    public final Object h;
    public final Executor c;

    private d(Application application) {
        Handler handler = new Handler(Looper.getMainLooper());
        this.c = handler::post;
        this.h = new c7_2(new z2_2(new h_2(application), this));
    }

    public static synchronized d s(Context context) {
        Application application = (Application) context.getApplicationContext();
        if (instance == null || ((c7_2) instance.h).d().a.a != application) instance = new d(application);
        return instance;
    }
}
