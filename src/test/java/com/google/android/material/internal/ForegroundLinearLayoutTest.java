/*
 * Checks where ForegroundLinearLayout puts its foreground drawable once it has been measured, laid
 * out and drawn with bottom-right gravity, 8 px padding and foregroundInsidePadding set to false.
 * The expected bounds are the padded box with the drawable pushed into its bottom-right corner.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForegroundLinearLayoutTest {

    @Test
    public void drawsItsForegroundWhereGravityAndPaddingPutIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the layout is built, so the app resources named in the
        // attributes resolve against the app's theme.
        activity.setTheme(com.pelnono.app.R.style.AppTheme);
        // Robolectric's AttributeSet builder stands in for inflating XML, so the constructor reads
        // these four attributes as it would from a layout file.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@com.pelnono.app:drawable/ic_tab_search")
                .addAttribute(android.R.attr.foregroundGravity, "bottom|right")
                .addAttribute(android.R.attr.padding, "8px")
                .addAttribute(R.attr.foregroundInsidePadding, "false")
                .build();
        ForegroundLinearLayout layout = new ForegroundLinearLayout(activity, attrs);
        assertTrue(layout.getForeground() != null);
        // The drawable's intrinsic width is used for both sides of the expected rect, so the check
        // holds only for a square drawable.
        int size = layout.getForeground().getIntrinsicWidth();

        // EXACTLY specs force a 100 by 50 size whatever the children ask for, so the padded box is
        // known to be (8, 8, 92, 42).
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 50);
        // The bounds are read only after a draw pass. For example, a 24 px drawable would end at
        // Rect(68, 18, 92, 42).
        layout.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));

        // Inset by the padding (8, 8, 92, 42), then placed at its bottom right.
        assertEquals(new Rect(92 - size, 42 - size, 92, 42), layout.getForeground().getBounds());
    }
}
