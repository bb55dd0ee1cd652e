package startup;

import android.app.Activity;

import app.core.ObjectHolder;

/**
 * Stand-in for the API 31+ launch-screen installer of androidx core-splashscreen
 * (SplashScreen.installSplashScreen). The pre-31 form is ObjectHolder kind 23; both install
 * before super.onCreate and leave the activity on its application theme.
 */
public final class SplashScreenStarter extends ObjectHolder {
    public SplashScreenStarter(Activity activity) {
        super(23, activity);
    }

    @Override
    public void start() {
        super.start();
    }
}
