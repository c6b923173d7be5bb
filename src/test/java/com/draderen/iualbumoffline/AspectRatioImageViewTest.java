package com.draderen.iualbumoffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Measures a view with the given attributes and a 200x100 drawable, under a 400x400 ancestor
     * with id content in an activity's window; returns width x height.
     */
    private static String measure(String fix, String widthRatio, String parentId, int width, int height) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixDimensions, fix)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, parentId)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        ancestor.addView(view);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor, new FrameLayout.LayoutParams(400, 400));
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void measuresToTheDrawableRatioOnTheFixedAxesCappedByTheAncestor() {
        assertEquals("400x200", measure("width", "1.0", "@android:id/content", 400, 1000));
        assertEquals("600x300", measure("height", "1.0", "@android:id/content", 1000, 300));
        assertEquals("300x150", measure("width|height", "1.0", "@android:id/content", 300, 300));
        // The ancestor's layout width 400 at ratio 0.5 caps the width at 200.
        assertEquals("200x100", measure("width|height", "0.5", "@android:id/content", 300, 300));
        // No ancestor has the id: the climb stops at the window, and nothing caps the size.
        assertEquals("300x150", measure("width|height", "0.5", "@android:id/list", 300, 300));
    }
}
