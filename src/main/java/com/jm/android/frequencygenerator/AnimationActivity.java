/*
 * Shows the activity_animation layout and, on button_click, animates its ConstraintLayout into the
 * constraints of the animation_end layout. The view with id constrainLayout has to exist in
 * activity_animation, because runAnimation looks it up there.
 */
package com.jm.android.frequencygenerator;

import android.app.Activity;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.transition.TransitionManager;
import android.view.View;

public class AnimationActivity extends Activity {

    private void runAnimation() {
        ConstraintLayout constraintLayout = findViewById(R.id.constrainLayout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(this, R.layout.animation_end);
        // The transition starts before applyTo so the current positions are recorded and the move
        // is animated; applied alone, the views would jump.
        TransitionManager.beginDelayedTransition(constraintLayout);
        constraintSet.applyTo(constraintLayout);
    }

    public void button_click(View view) {
        runAnimation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animation);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
