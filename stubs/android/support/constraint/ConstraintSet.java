package android.support.constraint;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Stand-in for the support library's ConstraintSet (android.support.constraint): clone(context,
 * layoutId) and applyTo(layout). It keeps the layout params (size, margins, constraints) of each
 * child with an id.
 */
public class ConstraintSet {
    private final SparseArray<ConstraintLayout.LayoutParams> constraints = new SparseArray<>();

    /** clone: inflates the layout (a ConstraintLayout) and keeps its children's constraints. */
    public void clone(Context context, int layoutId) {
        ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(context).inflate(layoutId, null);
        constraints.clear();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getId() != View.NO_ID) {
                // Keeps only size, margins and the four same-edge constraints. The real
                // ConstraintSet also keeps visibility, alpha and transforms.
                constraints.put(child.getId(), new ConstraintLayout.LayoutParams(child.getLayoutParams()));
            }
        }
    }

    /** applyTo: gives the children of the layout with a kept id their kept constraints. */
    public void applyTo(ConstraintLayout layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            ConstraintLayout.LayoutParams params = constraints.get(child.getId());
            if (params != null) {
                child.setLayoutParams(new ConstraintLayout.LayoutParams(params));
            }
        }
        layout.requestLayout();
    }
}
