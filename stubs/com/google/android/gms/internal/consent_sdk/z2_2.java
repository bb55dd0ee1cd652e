package com.google.android.gms.internal.consent_sdk;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the User Messaging Platform's ConsentInformation. canRequestAds() is true once
 * the stored consent status is "not required" (1) or "obtained" (3). a is the consent store,
 * b the component holder that runs updates, c the loaded form, d the lock guarding f (an update
 * was requested), e the request time stamps.
 */
public final class z2_2 {
    public static final int NOT_REQUIRED = 1, OBTAINED = 3;

    public final h_2 a;
    public final d b;
    public final FormSlot c = new FormSlot();
    public final Object d = new Object();
    public final RequestTimes e = new RequestTimes();
    public boolean f;

    public z2_2(h_2 store, d loader) {
        this.a = store;
        this.b = loader;
    }

    public final boolean canRequestAds() {
        int status = a.b.getInt("consent_status", 0);
        return status == NOT_REQUIRED || status == OBTAINED;
    }

    /** The consent form loaded for this app, if any. */
    public static final class FormSlot {
        public final AtomicReference<Object> c = new AtomicReference<>();
    }

    /** Times (ms) at which consent updates were requested. */
    public static final class RequestTimes {
        public final AtomicReference<Queue<Long>> f = new AtomicReference<>(new ArrayDeque<>());
    }
}
