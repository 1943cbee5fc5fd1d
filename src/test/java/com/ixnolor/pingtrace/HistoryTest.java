/*
 * Tests the history tab after two short pings to the local machine, made one second apart. The
 * list shows the newest session first, with a date header only on the first row of a day, plus the
 * profile text, the result summary and an icon. Tapping a row or using its context menu opens that
 * session on the results pager, and entries can be deleted or cleared once confirmed. One test
 * checks that a rebound pager page closes its old cursor, except while an open context menu still
 * reads it. The per-profile filter needs the "ping_full" product.
 */
package com.ixnolor.pingtrace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

/** The history of saved sessions. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    static ActivityMain withTwoSessions(String... ownedProducts) {
        ActivityMain activity = Drive.start(ownedProducts);
        // The first session has count 1, and the second, with count 2, is the one whose result
        // reads "Packets: 2".
        Drive.run(activity, "127.0.0.1", "1", "56");
        // History sorts by the date to the second.
        Drive.sleepMillis(1000);
        Drive.run(activity, "localhost", "2", "56");
        activity.historyTabButton.performClick();
        return activity;
    }

    static void confirm() {
        // In these dialogs the negative button is the one that confirms; the clear test shows that
        // the positive button leaves the history as it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Drive.idle();
    }

    @Test
    public void listsSessionsAndShowsTheTappedOne() {
        ActivityMain activity = withTwoSessions();
        ListView history = Drive.laidOut(activity.historyListView);
        assertEquals(2, history.getCount());
        View newest = history.getChildAt(0);
        // The header is today's date in "yyyy-MM-dd " form, with a trailing space. Both sessions
        // fall on the same day, so the second row hides its header.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd ").format(new Date()),
                ((TextView) newest.findViewById(R.id.statsDateHeader)).getText().toString());
        assertEquals(View.GONE, history.getChildAt(1).findViewById(R.id.statsDateHeader).getVisibility());
        assertEquals("localhost", ((TextView) newest.findViewById(R.id.pingProfileText)).getText().toString());
        assertEquals("Packets: 2; Loss: 0%", ((TextView) newest.findViewById(R.id.pingResultText)).getText().toString());
        assertEquals(R.drawable.ic_play_arrow_white_24dp,
                shadowOf(((ImageView) newest.findViewById(R.id.pingStatusIcon)).getDrawable()).getCreatedFromResId());

        // Tapping the older row, at position 1, opens page 2 of the pager.
        history.performItemClick(history.getChildAt(1), 1, history.getItemIdAtPosition(1));
        assertEquals(2, activity.resultsPager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.inputPanel.getVisibility());
        // The session's command line reflects count 1, size 56 and the 0.2 interval that Drive
        // fills in.
        assertTrue(Drive.pageRows(activity, 2).contains("/system/bin/ping -c 1 -s 56 -i 0.2 -W 1 -t 64 -M dont 127.0.0.1"));
        // Binding the page again closes the rows it showed before.
        Cursor shown = (Cursor) Drive.pageList(activity, 2).getTag();
        activity.resultsPagerAdapter.notifyDataSetChanged();
        assertNotSame(shown, Drive.pageList(activity, 2).getTag());
        assertTrue(shown.isClosed());
        // ...but not while a row's menu still reads them.
        List<String> rows = Drive.pageRows(activity, 2);
        // Finds the first reply row. getAsInt throws if the session has no reply at all.
        int reply = IntStream.range(0, rows.size()).filter(i -> rows.get(i).startsWith("64 bytes from ")).findFirst().getAsInt();
        AlertDialog menu = Drive.longPress(Drive.pageList(activity, 2), reply);
        // The page is rebound while the menu opened on its old rows is still showing.
        activity.resultsPagerAdapter.notifyDataSetChanged();
        Drive.pageList(activity, 2);
        Drive.choose(menu, "Copy address");
        // Copying still reads the original row, so the reply's address reaches the clipboard.
        assertEquals("127.0.0.1", ResultMenuTest.clipboard(activity));
    }

    @Test
    public void contextMenuShowsDeletesAndClears() {
        ActivityMain activity = withTwoSessions();
        // Showing the newest row, at position 0, opens page 1.
        Drive.choose(Drive.longPress(activity.historyListView, 0), "Show session");
        assertEquals(1, activity.resultsPager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.inputPanel.getVisibility());

        activity.historyTabButton.performClick();
        Drive.choose(Drive.longPress(activity.historyListView, 0), "Show this profile's sessions");
        // Without "ping_full" the profile filter shows only a toast.
        assertEquals("This needs the full version", ShadowToast.getTextOfLatestToast());

        Drive.choose(Drive.longPress(activity.historyListView, 0), "Delete entry");
        confirm();
        assertEquals(1, activity.historyListView.getCount());
        assertEquals("127.0.0.1", ((TextView) Drive.laidOut(activity.historyListView).getChildAt(0)
                .findViewById(R.id.pingProfileText)).getText().toString());

        Drive.choose(Drive.longPress(activity.historyListView, 0), "Clear history");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing the positive button deletes nothing.
        assertEquals(1, activity.historyListView.getCount());
        Drive.choose(Drive.longPress(activity.historyListView, 0), "Clear history");
        confirm();
        assertEquals(0, activity.historyListView.getCount());
    }

    @Test
    public void fullVersionShowsTheProfilesSessions() {
        ActivityMain activity = withTwoSessions("ping_full");
        Drive.choose(Drive.longPress(activity.historyListView, 1), "Show this profile's sessions");
        assertEquals(View.VISIBLE, activity.profileEdit.getVisibility());
        assertEquals("127.0.0.1", activity.profileEdit.getText().toString());
        assertEquals(1, activity.historyListView.getCount());
    }
}
