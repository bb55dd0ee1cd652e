/*
 * Packages an error message and an ObjectHolder into a Runnable, so the message can be shown later
 * on whatever thread runs it. Because run touches views, that thread must be the UI thread.
 */
package app.audio;

import android.view.View;

import com.jm.android.frequencygenerator.ProVersionActivity;

import app.core.ObjectHolder;

/**
 * Every mode does the same: show message and hide the progress bar. The holder's activity must be a
 * ProVersionActivity.
 */
public final class PriceErrorRunnable implements Runnable {
    public final int mode;
    /**
     * target.activity is read only when run executes, not at construction.
     */
    public final ObjectHolder target;
    public final String message;

    public PriceErrorRunnable(ObjectHolder holder, String message, int mode) {
        this.mode = mode;
        this.target = holder;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ProVersionActivity activity = (ProVersionActivity) target.activity;
                activity.showErrorMessage(message);
                // The message is shown before the bar is hidden; a ClassCastException from the
                // cast stops both.
                activity.progressBar.setVisibility(View.GONE);
                break;
            }

            default:
                ProVersionActivity activity = (ProVersionActivity) target.activity;
                activity.showErrorMessage(message);
                activity.progressBar.setVisibility(View.GONE);
        }
    }
}
