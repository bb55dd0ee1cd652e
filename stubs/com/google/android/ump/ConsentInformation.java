package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's ConsentInformation listener interfaces.
 */
public interface ConsentInformation {
    /** Called when a consent-information update has finished. */
    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    /**
     * Listener for receiving form errors.
     */
    interface OnConsentInfoUpdateFailureListener {
        /**
         * Receives the FormError reported while handling a consent form.
         */
        void onConsentInfoUpdateFailure(FormError error);
    }
}
