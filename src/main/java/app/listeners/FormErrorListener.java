package app.listeners;

import consent.FormError;

/**
 * Listener for receiving form errors.
 */
public interface FormErrorListener {
    /**
     * Receives the FormError reported while handling a consent form.
     */
    void onFormError(FormError error);
}
