/*
 * Starts the main activity once and checks the state it opens in, before any run. The checks cover
 * the theme, the toolbar with the app title, the drawer's checked entry, the form defaults and
 * radio choice, a visible history panel with its empty message, and the pager. Nothing is run
 * first, so each value is what the activity sets up on its own.
 */
package com.ixnolor.pingtrace;

import static org.junit.Assert.*;

import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start screen; the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void opensWithThemeToolbarDrawerFormHistoryAndPager() {
        ActivityMain activity = Drive.start();

        TypedValue value = new TypedValue();
        // resolveAttribute returns false when the theme lacks the attribute, so this fails if the
        // activity is not given the app's own theme.
        assertTrue(activity.getTheme().resolveAttribute(R.attr.textColorPrimarySecond, value, true));
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Network Tester", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(R.id.navPing, activity.navigationView.getCheckedItem().getItemId());

        assertEquals("4", activity.countEdit.getText().toString());
        assertEquals("56", activity.startEdit.getText().toString());
        assertEquals("56", activity.endEdit.getText().toString());
        assertEquals("1.0", activity.intervalEdit.getText().toString());
        assertEquals("1", activity.timeoutEdit.getText().toString());
        assertEquals("64", activity.ttlEdit.getText().toString());
        assertEquals(R.id.option_p, activity.protocolOptionGroup.getCheckedRadioButtonId());

        assertEquals(View.VISIBLE, activity.historyPanel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyHistory).getVisibility());
        // A single page exists even before any run, and the next line requires it to hold no rows.
        assertEquals(1, activity.resultsPagerAdapter.getItemCount());
        assertTrue(Drive.pageRows(activity, 0).isEmpty());
    }
}
