/*
 * Shows a cursor's columns in list rows like a plain SimpleCursorAdapter, except that each text
 * bound to a TextView is first passed to the owning activity, which may rewrite it for display.
 */
package com.jm.android.frequencygenerator;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * The row adapter of TonePresetActivity: every column's text goes through the activity's
 * formatValue before it is shown.
 */
public class TonePresetListCursorAdapter extends SimpleCursorAdapter {

    /**
     * Must not be null, since every bound text is routed through its formatValue.
     */
    private final TonePresetActivity activity;

    public TonePresetListCursorAdapter(Context context, TonePresetActivity activity, int layout, Cursor cursor,
            String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
        this.activity = activity;
    }

    @Override
    public void setViewText(TextView view, String text) {
        super.setViewText(view, activity.formatValue(view, text));
    }
}
