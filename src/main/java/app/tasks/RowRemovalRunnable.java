/*
 * Runs a deferred change of the multi-tone screen on its activity, choosing the action by kind;
 * kinds other than 9 do nothing.
 */
package app.tasks;

import com.jm.android.frequencygenerator.MultiToneActivity;

/**
 * Deferred actions of the multi-tone screen, chosen by kind. Kind 9 finishes removing the last
 * row once its tone has faded (BtDeleteRow_Click posts it while playing).
 */
public final class RowRemovalRunnable implements Runnable {
    public final int row;
    public final int kind;
    public final MultiToneActivity activity;

    public RowRemovalRunnable(int row, int kind, MultiToneActivity activity) {
        this.row = row;
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 9:
                // The row's frequency is cleared and the count lowered before the row buttons and
                // graph are rebuilt, so both see the shortened list.
                activity.frequencies[row] = 0.0;
                activity.rowCount -= 1;
                activity.updateRowButtons();
                activity.rebuildGraph();
                return;
            default:
                return;
        }
    }
}
