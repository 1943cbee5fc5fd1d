/*
 * Robolectric tests for switching the app's action through the drawer and through the start
 * button's long-press popup. They check the stored actionType preference, the start button's icon,
 * which input cards show, and the drawer's checked item, including after a fresh start. A third
 * test covers the help dialog, the store intent behind the rate item, and the comment toggle,
 * which works only when the "ping_full" product is owned. Each test starts the activity through
 * Drive, which sets the owned products before the activity is built.
 */
package com.ixnolor.pingtrace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Choosing the action, and help and the small actions. */
@RunWith(RobolectricTestRunner.class)
public class ActionTest {

    static int startIcon(ActivityMain activity) {
        // Icons are compared by the drawable resource id that Robolectric's shadow records for the
        // start button's image.
        return shadowOf(activity.startButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void drawerItemsSwitchTheAction() {
        ActivityMain activity = Drive.start();
        activity.navigationView.getMenu().performIdentifierAction(R.id.navRange, 0);
        // getInt falls back to 0 when nothing is stored, so this passes only if the drawer item
        // really stored actionRange.
        assertEquals(ActivityMain.actionRange, Drive.prefs().getInt("actionType", 0));
        assertEquals(R.drawable.ic_swap_horiz_white_24dp, startIcon(activity));
        assertEquals(View.VISIBLE, activity.rangeCard.getVisibility());
        assertEquals(View.GONE, activity.pingCard.getVisibility());

        // Switching back must swap both the icon and the visible card again.
        activity.navigationView.getMenu().performIdentifierAction(R.id.navPing, 0);
        assertEquals(ActivityMain.actionPing, Drive.prefs().getInt("actionType", 0));
        assertEquals(R.drawable.ic_play_arrow_white_24dp, startIcon(activity));
        assertEquals(View.GONE, activity.rangeCard.getVisibility());
        assertEquals(View.VISIBLE, activity.pingCard.getVisibility());
    }

    /** Presses the view, holds it past the long-press timeout and lifts the finger. */
    static void pressAndHold(View view) {
        // One down time is used for both events so they form a single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the main looper past the long-press timeout, with 100 ms to spare, lets the
        // pending long-click callback fire while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs any work that the release posted.
        Drive.idle();
    }

    @Test
    public void startButtonsPopupMenuSwitchesTheActionAndChecksItInTheDrawer() {
        ActivityMain activity = Drive.start();
        pressAndHold(activity.startButton);
        // Lifting the finger after the popup shows starts no run.
        assertEquals("", activity.commandLines[0]);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup offers three actions.
        assertEquals(3, popup.getMenu().size());
        // The click listener is invoked directly with the traceroute item, as a tap on the popup
        // row would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.navTracert));

        assertEquals(ActivityMain.actionTraceroute, Drive.prefs().getInt("actionType", 0));
        assertEquals(R.drawable.ic_trending_flat_white_24dp, startIcon(activity));
        assertEquals(View.GONE, activity.rangeCard.getVisibility());
        assertEquals(View.GONE, activity.pingCard.getVisibility());
        // Choosing from the popup must also update the drawer's checked item.
        assertEquals(R.id.navTracert, activity.navigationView.getCheckedItem().getItemId());

        // The stored action comes back on the next start.
        ActivityMain again = Drive.start();
        assertEquals(R.id.navTracert, again.navigationView.getCheckedItem().getItemId());
        assertEquals(R.drawable.ic_trending_flat_white_24dp, startIcon(again));
    }

    @Test
    public void helpRateAndTheCommentToggle() {
        ActivityMain activity = Drive.start();
        activity.helpView.performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Help", shadowOf(help).getTitle().toString());
        assertTrue(shadowOf(help).getMessage().toString().startsWith("Enter a host and press start."));

        activity.navigationView.getMenu().performIdentifierAction(R.id.navMarketCheck, 0);
        // getNextStartedActivity returns the intent that the rate item started.
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.ixnolor.pingtrace", rate.getDataString());

        // Without the product, the toggle only shows a toast and the comment field stays hidden.
        activity.commentToggleButton.performClick();
        assertEquals("This needs the full version", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.commentEdit.getVisibility());

        // Once "ping_full" is owned, each click flips the comment field's visibility.
        ActivityMain full = Drive.start("ping_full");
        full.commentToggleButton.performClick();
        assertEquals(View.VISIBLE, full.commentEdit.getVisibility());
        full.commentToggleButton.performClick();
        assertEquals(View.GONE, full.commentEdit.getVisibility());
    }
}
