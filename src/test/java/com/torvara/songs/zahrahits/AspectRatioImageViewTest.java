package com.torvara.songs.zahrahits;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A 200x100 image measured in the given space; returns "width x height". */
    private static String measure(String drivers, int width, int height, String widthRatio) {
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
        FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        reference.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void sizesItselfByItsDriversAndReferenceView() {
        assertEquals("300x150", measure("width", 300, 900, null));
        assertEquals("600x300", measure("height", 900, 300, null));
        assertEquals("400x200", measure("width|height", 400, 400, null));
        assertEquals("500x250", measure("width|height", 800, 800, "0.5"));
        assertEquals("800x800", measure(null, 800, 800, null));
    }
}
