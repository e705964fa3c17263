/*
 * Checks how AspectRatioImageView measures itself. In the dimensions that adjustBy names, the size
 * follows the drawable's aspect ratio. The height is capped at heightRatio times the height of the
 * ancestor that relativeTo names. Each case builds a fresh view under its own 400x500 ancestor in
 * the activity's window and measures it once.
 */
package com.draderen.liljonofflinealbums;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Measures a view made from layout attributes, inside a 400x500 ancestor in the window, with a drawable of the given size. */
    private AspectRatioImageView measure(String adjustBy, String heightRatio, int drawableWidth, int drawableHeight,
                                         int widthSpec, int heightSpec, String relativeTo) {
        // The ancestor carries R.id.album, so relativeTo "@id/album" finds it while walking up
        // from the view.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.album);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 500));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustBy, adjustBy)
                .addAttribute(R.attr.relativeTo, relativeTo)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        ancestor.addView(view);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(ancestor);
        view.measure(widthSpec, heightSpec);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void takesTheDrawablesAspectRatioWithinTheAncestorsShare() {
        // The width is fixed at 200, and the drawable's 100x50 (2:1) gives 200 * 50 / 100 = 100
        // for the height.
        AspectRatioImageView byWidth = measure("width", "1.0", 100, 50, exactly(200), atMost(1000), "@id/album");
        assertEquals(200, byWidth.getMeasuredWidth());
        assertEquals(100, byWidth.getMeasuredHeight());

        // The height is fixed at 80, and 2:1 gives a width of 80 * 100 / 50 = 160.
        AspectRatioImageView byHeight = measure("height", "1.0", 100, 50, atMost(1000), exactly(80), "@id/album");
        assertEquals(160, byHeight.getMeasuredWidth());
        assertEquals(80, byHeight.getMeasuredHeight());

        // Both sides may adjust. Width 300 at 2:1 gives height 150, which fits both the 400 limit
        // and the cap of 1.0 x 500.
        AspectRatioImageView byBoth = measure("width|height", "1.0", 100, 50, atMost(300), atMost(400), "@id/album");
        assertEquals(300, byBoth.getMeasuredWidth());
        assertEquals(150, byBoth.getMeasuredHeight());

        // 40% of the ancestor's 500 caps the height at 200; the width follows the drawable's 1:2.
        AspectRatioImageView capped = measure("width|height", "0.4", 50, 100, atMost(400), atMost(500), "@id/album");
        assertEquals(100, capped.getMeasuredWidth());
        assertEquals(200, capped.getMeasuredHeight());

        // With no ancestor of the given id, the walk ends at the window's root and nothing caps.
        AspectRatioImageView uncapped = measure("width|height", "0.4", 50, 100, atMost(400), atMost(500), "@id/tracks");
        // Uncapped, the height takes the full 500 allowed, and 1:2 gives a width of 250.
        assertEquals(250, uncapped.getMeasuredWidth());
        assertEquals(500, uncapped.getMeasuredHeight());
    }
}
