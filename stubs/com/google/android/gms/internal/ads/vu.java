package com.google.android.gms.internal.ads;

import android.app.Activity;

import com.google.android.gms.internal.consent_sdk.c7_2;
import com.google.android.gms.internal.consent_sdk.d;
import com.google.android.gms.internal.consent_sdk.z2_2;

import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener;
import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener;

import requests.RequestParams;

/**
 * Stand-in for the User Messaging Platform's consent-information update task
 * (requestConsentInfoUpdate). The update always succeeds and consent is not required: it stores
 * that status and calls the success listener. The failure listener is never called.
 */
public final class vu implements Runnable {
    public final d loader;
    public final Activity activity;
    public final RequestParams params;
    public final OnConsentInfoUpdateSuccessListener successListener;
    public final OnConsentInfoUpdateFailureListener failureListener;

    public vu(d loader, Activity activity, RequestParams params, OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener) {
        this.loader = loader;
        this.activity = activity;
        this.params = params;
        this.successListener = successListener;
        this.failureListener = failureListener;
    }

    @Override
    public void run() {
        z2_2 information = ((c7_2) loader.h).d();
        information.a.b.edit().putInt("consent_status", z2_2.NOT_REQUIRED).commit();
        synchronized (information.d) {
            information.f = false;
        }
        successListener.onConsentInfoUpdateSuccess();
    }
}
