package com.google.android.gms.internal.consent_sdk;

/**
 * Stand-in for the User Messaging Platform's consent result handed to app.listeners.ConsentCallback.
 */
public final class m_2 {
}
