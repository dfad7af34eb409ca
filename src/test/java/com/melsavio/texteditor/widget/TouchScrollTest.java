package com.melsavio.texteditor.widget;

import static com.melsavio.texteditor.activity.FileBrowserTest.current;
import static com.melsavio.texteditor.activity.FileBrowserTest.newFile;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.melsavio.texteditor.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Finger scrolling of the editor. Only the drag: Robolectric's VelocityTracker here reports about
 * 20 px/s for any swipe, under the minimum fling velocity, so no fling starts under this host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land")
public class TouchScrollTest {

    /** A finger from y0 to y1 in the given steps, each step lasting stepMs, then lifted. */
    private static void swipe(MelsaVioEditText e, int y0, int y1, int steps, long stepMs) {
        long down = SystemClock.uptimeMillis();
        e.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, y0, 0));
        long t = down;
        for (int i = 1; i <= steps; i++) {
            t += stepMs;
            e.onTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, 200,
                    y0 + (y1 - y0) * i / steps, 0));
        }
        e.onTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, 200, y1, 0));
    }

    @Test
    public void dragScrollsByTheFingersMovement() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 600; i++) {
            text.append("line ").append(i).append('\n');
        }
        FileOpenSaveTest.open(newFile("touch.txt", text.toString().getBytes("UTF-8")));
        MelsaVioEditText e = current();

        // a slow drag scrolls by the finger's movement, and no more
        swipe(e, 400, 200, 20, 500);
        TestSupport.idle(1000);
        assertEquals(200, e.getScrollY());
    }
}
