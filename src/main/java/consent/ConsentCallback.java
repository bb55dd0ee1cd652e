/*
 * Dispatches a successful consent-information update by kind to the screen stored in target. Only
 * kind 8 does anything; every other kind returns without action.
 */
package consent;

import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener;
import com.jm.android.frequencygenerator.ControlPanelActivity;

import app.audio.ConsentListener;

/**
 * Success listener of a consent-information update, chosen by kind. Kind 8 (the control panel)
 * hands the result to ConsentListener at once, without error; no consent form is shown here.
 */
public final class ConsentCallback implements OnConsentInfoUpdateSuccessListener {
    public final int kind;
    public final Object target;

    public ConsentCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onConsentInfoUpdateSuccess() {
        switch (kind) {
            case 8:
                // For kind 8, target must be a ControlPanelActivity, or the cast throws.
                new ConsentListener((ControlPanelActivity) target).onConsentInfo(null);
                break;
        }
    }
}
