package base;

import android.app.Activity;

/**
 * Common superclass of the player screen; it adds nothing to Activity.
 */
public class BaseActivity extends Activity {
}
