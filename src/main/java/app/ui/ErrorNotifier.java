/*
 * Writes messages into a given TextView or a Toast. The four TextView methods differ only in which
 * of colour, size, gravity and animation they change. Whatever a method leaves alone keeps its
 * previous value on the view.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import app.core.ObjectHolder;

/**
 * Shows status, help and error texts: on a screen's message line (colour, size in pixels, a fade-in
 * when text animations are on) or as a toast.
 */
public final class ErrorNotifier {

    /** Shows text on the message line in the given colour and size, fading it in if animations are on. */
    public static void showMessage(Context context, TextView view, int color, float textSizePx, String text) {
        view.setTextColor(color);
        // COMPLEX_UNIT_PX takes the size as raw pixels, which fits values from
        // Resources.getDimension.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        view.setText(text);
        // A new ObjectHolder is made from the context on each call to read the text animation
        // setting. The fade runs for 500 ms from transparent to opaque.
        if (new ObjectHolder(context).isTextAnimationsEnabled()) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(500);
            view.startAnimation(fadeIn);
        }
    }

    /** Sets text, size, colour and gravity at once, without animation. */
    public static void applyText(TextView view, float textSizePx, String text, int color, int gravity) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        view.setText(text);
        view.setTextColor(color);
        view.setGravity(gravity);
    }

    /** Shows a hint in the message line's current colour. */
    public static void showHelp(TextView view, float textSizePx, String text) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        view.setText(text);
    }

    /** Shows a notice on the message line in yellow, centred. */
    public static void showNote(TextView view, float textSizePx, String text) {
        applyText(view, textSizePx, text, Color.YELLOW, android.view.Gravity.CENTER);
    }

    /** Toast: 0 short (information), 1 long (error). */
    public static void show(int duration, Context context, String text) {
        // duration is passed straight to Toast, whose LENGTH_SHORT is 0 and LENGTH_LONG is 1.
        Toast.makeText(context, text, duration).show();
    }
}
