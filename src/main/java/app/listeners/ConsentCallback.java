/*
 * Declares one callback method that receives a consent result object.
 */
package app.listeners;

import com.google.android.gms.internal.consent_sdk.m_2;

public interface ConsentCallback {
    void onConsentResult(m_2 result);
}
