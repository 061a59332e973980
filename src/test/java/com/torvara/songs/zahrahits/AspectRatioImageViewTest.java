/*
 * Builds an AspectRatioImageView from an attribute set and gives it a 200x100 drawable. The view
 * is placed either under a 1000x1000 FrameLayout carrying the reference id or in an activity
 * window. It is measured with an exact width and an exact or unspecified height, and the test
 * compares the resulting "width x height" strings.
 */
package com.torvara.songs.zahrahits;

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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A 200x100 image measured in the given space, a height below 0 being unspecified, inside the
     * reference view or else as the content of a window; returns "width x height".
     */
    private static String measure(String drivers, int width, int height, String widthRatio, boolean inReference) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (drivers != null) {
            attrs.addAttribute(R.attr.drivers, drivers);
        }
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        if (inReference) {
            FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
            reference.setId(R.id.recycler);
            reference.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
            reference.addView(view);
        } else {
            Robolectric.setupActivity(Activity.class).setContentView(view,
                    new ViewGroup.LayoutParams(width, Math.max(height, 0)));
        }
        // The width is always exact. A negative height becomes UNSPECIFIED, as a vertically
        // scrolling container would offer.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), height < 0
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesItselfByItsDriversAndReferenceView() {
        // Driven by width: 300 wide gives 300 / 2 = 150 high, ignoring the 900 offered.
        assertEquals("300x150", measure("width", 300, 900, null, true));
        // Driven by height: 300 high gives 600 wide, although 900 was offered.
        assertEquals("600x300", measure("height", 900, 300, null, true));
        // With both drivers the view fits inside 400x400. 400 wide gives 200 high, whereas 400
        // high would need 800 wide.
        assertEquals("400x200", measure("width|height", 400, 400, null, true));
        // A ratio of 0.5 of the 1000-wide reference caps the width at 500. The 2:1 image then
        // gives 250 high, below the 800 offered.
        assertEquals("500x250", measure("width|height", 800, 800, "0.5", true));
        // With no drivers, the view keeps the exact 800x800 it was given.
        assertEquals("800x800", measure(null, 800, 800, null, true));
        // In a vertical scrolling container, with no height offered, the width alone sizes it.
        assertEquals("400x200", measure("width|height", 400, -1, null, true));
        // A reference view that no ancestor is sets no limit.
        assertEquals("400x200", measure("width|height", 400, 400, "0.5", false));
    }
}
