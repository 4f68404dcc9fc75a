/*
 * Lays out a font size slider with five ticks at a fixed size, feeds it one press and two
 * releases, and checks which tick indexes reach the change listener.
 */
package com.chat.uikit.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.galbedex.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FontSizeViewTest {
    @Test
    public void touchReportsTheNearestIndex() {
        FontSizeView view = new FontSizeView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.thumbRadius, "10px").addAttribute(R.attr.stepCount, "4").build());
        List<Integer> reported = new ArrayList<>();
        view.setChangeCallbackListener(reported::add);
        // Width 410: a step of 97, ticks at 10, 107, 204, 301 and 398.
        view.layout(0, 0, 410, 200);
        // Draws once into an offscreen bitmap so the view has been laid out and drawn before any
        // touch arrives.
        view.draw(new Canvas(Bitmap.createBitmap(410, 200, Bitmap.Config.ARGB_8888)));

        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 280, 100, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 100, 0));

        // The press at 150 adds nothing. The release at 280 is nearest 301, index 3. The release
        // at 60 is 47 from 107 but 50 from 10, so it gives index 1.
        assertEquals(List.of(3, 1), reported);
    }
}
