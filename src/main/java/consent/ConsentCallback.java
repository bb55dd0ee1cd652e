package consent;

import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener;
import com.jm.android.frequencygenerator.ControlPanelActivity;

import app.audio.ConsentListener;

/**
 * Success listener of a consent-information update, chosen by kind. Kind 8 (the control panel)
 * shows the consent form if one is required and then hands the result to ConsentListener; with
 * consent not required there is no form and the result comes at once, without error.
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
                new ConsentListener((ControlPanelActivity) target).onConsentInfo(null);
                break;
        }
    }
}
