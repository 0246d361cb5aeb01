/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio, deriving the height
 * from the width, the width from the height, or both from a common scale factor. The constructor
 * reads every setting once from styled attributes into final fields, and onMeasure uses them on
 * each pass. The available space is the incoming measure spec minus padding, optionally narrowed
 * by the size of a named ancestor scaled by the width and height ratios. When no drawable or no
 * usable intrinsic size exists, measuring falls back to plain ImageView behaviour.
 */
package com.bradavik.straykids.bayam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that resizes itself to maintain the aspect ratio of the src image.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, Attrs.Styleable.AspectRatioImageView, defStyle, 0);

        // Index 0 is read as a bit set: bit 1 turns on height adjustment and bit 2 width
        // adjustment, so a value of 3 enables both and onMeasure takes the fit-both branch.
        adjustHeight = (a.getInt(0, 0) & 1) == 1;
        adjustWidth = (a.getInt(0, 0) & 2) == 2;
        // View.NO_ID means no ancestor limit, and the parent walk in onMeasure is skipped.
        parentId = a.getResourceId(2, View.NO_ID);
        // Both ratios default to 1, and when both are 1 the ancestor limit is skipped even if a
        // parent id is set.
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int paddingHorizontal = getPaddingLeft() + getPaddingRight();
        int paddingVertical = getPaddingTop() + getPaddingBottom();
        // Only the spec size is used here, not its mode, so the limit is the raw size minus
        // padding.
        double maxWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
        double maxHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

        // limit the available size by the size of the ancestor with parentId,
        // scaled by the width and height ratios
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // Walks up from the direct parent until the first View whose id matches, stopping
            // early at the first parent that is not a View.
            while (parent instanceof View) {
                View parentView = (View) parent;
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams parentLayout = parentView.getLayoutParams();
                    if (parentLayout != null) {
                        // A fixed positive layout width is preferred, otherwise the ancestor's
                        // last measured width; for example a layout width of 400 with ratio 0.5
                        // and 20 px padding gives 180.
                        double parentWidth = (parentLayout.width > 0
                                ? parentLayout.width
                                : parentView.getMeasuredWidth()) * widthRatio - paddingHorizontal;
                        double parentHeight = (parentLayout.height > 0
                                ? parentLayout.height
                                : parentView.getMeasuredHeight()) * heightRatio - paddingVertical;

                        // The ancestor can only shrink the limit, never enlarge it, and a
                        // non-positive scaled size is ignored.
                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }
                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    break;
                }
                parent = parentView.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustHeight && adjustWidth) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                if (w > 0 && h > 0) {
                    // The smaller scale keeps the image inside both limits; a 200x100 drawable in
                    // 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus padding, and the added 0.5
                    // rounds to the nearest pixel.
                    double dim = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                    heightSize = (int) (h * dim + 0.5) + paddingVertical;
                    widthSize = (int) (w * dim + 0.5) + paddingHorizontal;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    double h = d.getIntrinsicHeight();
                    heightMode = MeasureSpec.EXACTLY;
                    // Height follows width: a 200x100 drawable with maxWidth 300 gets 100*300/200
                    // = 150 plus vertical padding, while the width spec passes through unchanged.
                    heightSize = (int) (h * maxWidth / w + 0.5) + paddingVertical;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, heightMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    double w = d.getIntrinsicWidth();
                    widthMode = MeasureSpec.EXACTLY;
                    // Width follows the available height in the same way, and the height spec is
                    // left as received.
                    widthSize = (int) (w * maxHeight / h + 0.5) + paddingHorizontal;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(widthSize, widthMode), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
