/*
 * Checks that AspectRatioImageView, in each of its three adjust modes, measures itself to its
 * drawable's ratio while kept inside a fraction of a named ancestor's size. Each loop round builds
 * a fresh ancestor and view from an attribute set, gives the view a drawable with a fixed
 * intrinsic size, measures it with the spec pair for that mode, then checks the measured width and
 * height.
 */
package com.bradavik.straykids.bayam;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioViewTest {

    /**
     * A 2:1 image inside a 400x600 ancestor whose size is scaled by widthRatio 0.5 and heightRatio 0.25
     * (a 200x150 limit): each adjust mode measures the view as 200x100.
     */
    @Test
    public void keepsTheImageRatioWithinTheScaledAncestor() {
        Context context = RuntimeEnvironment.getApplication();
        // Modes and spec pairs are matched by index; the mode string is also the assertion
        // message, so a failure names the mode.
        String[] modes = {"height", "width", "height|width"};
        // For "height" the width is fixed at exactly 200 and the height is left AT_MOST 1000; for
        // "width" the height is fixed at exactly 100. For both modes together, both sides are
        // loose, so only the image ratio and the ancestor limit can bring the size down to
        // 200x100.
        int[][] specs = {
                {MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)},
                {MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY)},
                {MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)}};
        for (int i = 0; i < modes.length; i++) {
            FrameLayout ancestor = new FrameLayout(context);
            // This id is what the parentId attribute "@id/recycler" names.
            ancestor.setId(R.id.recycler);
            // The 400x600 here is the size the two ratios scale; the ancestor itself is never
            // measured or laid out.
            ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
            AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.adjust, modes[i])
                    .addAttribute(R.attr.heightRatio, "0.25")
                    .addAttribute(R.attr.parentId, "@id/recycler")
                    .addAttribute(R.attr.widthRatio, "0.5")
                    .build());
            GradientDrawable image = new GradientDrawable();
            // The intrinsic size of 200x100 gives the drawable its 2:1 ratio.
            image.setSize(200, 100);
            view.setImageDrawable(image);
            // Added before measuring, so the ancestor is in the view's parent chain when measure
            // runs.
            ancestor.addView(view);

            view.measure(specs[i][0], specs[i][1]);

            assertEquals(modes[i], 200, view.getMeasuredWidth());
            assertEquals(modes[i], 100, view.getMeasuredHeight());
        }
    }
}
