/*
 * Runs x_2 against a Host that counts its a() and onStateChange callbacks and always reports only
 * the enabled state. The assertions pin down expected behaviour: a value from g is returned again
 * for a longer string until k(true) is called. Applying a TextAppearance through j is expected to
 * call each host callback once. Applying the same appearance a second time must not call a()
 * again.
 */
package com.ixnolor.pingtrace;

import static org.junit.Assert.*;

import android.content.Context;

import com.google.android.material.internal.x_2;
import com.google.android.material.resources.TextAppearance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text-measuring helper. */
@RunWith(RobolectricTestRunner.class)
public class TextMeasureTest {

    /**
     * Counting the callbacks lets the test see how often x_2 reaches back to its host; the fixed
     * enabled state gives the drawableState check a known value.
     */
    static class Host implements x_2.b_2 {
        int redraws;
        int stateChanges;

        @Override
        public void a() {
            redraws++;
        }

        @Override
        public int[] getState() {
            return new int[] {android.R.attr.state_enabled};
        }

        @Override
        public boolean onStateChange(int[] states) {
            stateChanges++;
            return true;
        }
    }

    @Test
    public void measuresKeepsTheWidthUntilDirtyAndAppliesAnAppearance() {
        Context context = RuntimeEnvironment.getApplication();
        Host host = new Host();
        x_2 measure = new x_2(host);
        float width = measure.g("abc");
        assertTrue(width > 0);
        // Delta 0 demands the exact earlier value back for "abcdefgh", not a fresh result for the
        // longer string.
        assertEquals(width, measure.g("abcdefgh"), 0);
        measure.k(true);
        float longer = measure.g("abcdefgh");
        assertTrue(longer > width);

        TextAppearance appearance = new TextAppearance(context, R.style.TextAppearance_AppCompat_Display1);
        measure.j(appearance, context);
        assertSame(appearance, measure.e());
        assertEquals(appearance.textSize, measure.f().getTextSize(), 0);
        assertArrayEquals(host.getState(), measure.f().drawableState);
        assertEquals(1, host.redraws);
        assertEquals(1, host.stateChanges);
        // A new appearance marks the width stale.
        assertTrue(measure.g("abcdefghijkl") > longer);

        measure.j(appearance, context);
        // redraws staying at 1 means a repeat j with the same appearance is expected to make no
        // further a() call.
        assertEquals(1, host.redraws);
    }
}
