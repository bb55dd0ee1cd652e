/*
 * Loads three view animations from the given Context once, so a screen can reuse the same
 * instances for each status-line change.
 */
package common;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jm.android.frequencygenerator.R;

/**
 * The status-line text animations, loaded once per screen: the previous/next example slides and
 * the tip fade.
 */
public final class AnimationSet {

    public final Animation previousAnimation;
    public final Animation nextAnimation;
    public final Animation tipAnimation;

    public AnimationSet(Context context) {
        previousAnimation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        // The next slide comes from this app's resources, while the other two are framework
        // animations.
        nextAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        tipAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
    }
}
