package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the support library's ConstraintLayout (android.support.constraint). Each child is
 * placed by the constraints of its LayoutParams: its left, top, right and bottom edges tied to the
 * same edge of the parent or of an earlier sibling (plus margins). A child tied on both sides of an
 * axis is centred between them; one tied on neither side sits at the parent's padding.
 */
public class ConstraintLayout extends ViewGroup {

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            int left = place(lp.leftToLeft, lp.rightToRight, lp.leftMargin, lp.rightMargin, childWidth,
                    getPaddingLeft(), width - getPaddingRight(), true);
            int top = place(lp.topToTop, lp.bottomToBottom, lp.topMargin, lp.bottomMargin, childHeight,
                    getPaddingTop(), height - getPaddingBottom(), false);
            child.layout(left, top, left + childWidth, top + childHeight);
        }
    }

    /** Start edge of a child along one axis from its start and end anchors. */
    private int place(int startTo, int endTo, int startMargin, int endMargin, int size,
            int parentStart, int parentEnd, boolean horizontal) {
        Integer start = null;
        Integer end = null;
        if (startTo != LayoutParams.UNSET) {
            // Sibling edges are read in child order, so a sibling placed later in this pass gives
            // its old position. The real layout solves all constraints together.
            View anchor = startTo == LayoutParams.PARENT_ID ? null : findViewById(startTo);
            start = (anchor == null ? parentStart : (horizontal ? anchor.getLeft() : anchor.getTop())) + startMargin;
        }
        if (endTo != LayoutParams.UNSET) {
            View anchor = endTo == LayoutParams.PARENT_ID ? null : findViewById(endTo);
            end = (anchor == null ? parentEnd : (horizontal ? anchor.getRight() : anchor.getBottom())) - endMargin;
        }
        if (start != null && end != null) return start + (end - start - size) / 2;
        if (start != null) return start;
        if (end != null) return end - size;
        return parentStart;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /** Margins plus the edge constraints: a view id, PARENT_ID or UNSET. */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public static final int PARENT_ID = 0;
        public static final int UNSET = -1;

        public int leftToLeft = UNSET;
        public int rightToRight = UNSET;
        public int topToTop = UNSET;
        public int bottomToBottom = UNSET;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        /** Reads the app:layout_constraint..._to...Of attributes ("parent" is the enum value 0). */
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Only these four same-edge attributes are read. toRightOf, toLeftOf, bias and the
            // other constraint attributes are ignored, unlike in the real LayoutParams.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                int target = attrs.getAttributeResourceValue(i, PARENT_ID);
                if ("layout_constraintLeft_toLeftOf".equals(name)) leftToLeft = target;
                else if ("layout_constraintRight_toRightOf".equals(name)) rightToRight = target;
                else if ("layout_constraintTop_toTopOf".equals(name)) topToTop = target;
                else if ("layout_constraintBottom_toBottomOf".equals(name)) bottomToBottom = target;
            }
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof MarginLayoutParams) {
                MarginLayoutParams margins = (MarginLayoutParams) source;
                setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            }
            if (source instanceof LayoutParams) {
                LayoutParams constraints = (LayoutParams) source;
                leftToLeft = constraints.leftToLeft;
                rightToRight = constraints.rightToRight;
                topToTop = constraints.topToTop;
                bottomToBottom = constraints.bottomToBottom;
            }
        }
    }
}
