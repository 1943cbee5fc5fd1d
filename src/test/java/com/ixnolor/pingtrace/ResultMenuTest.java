/*
 * Long-presses rows on the first result page after a run and checks which copy and use entries the
 * row menu offers. It also checks where each choice lands: the clipboard or the target host field.
 * longPressRow finds a row by its text prefix, Drive.choose picks an entry by its label, and the
 * helpers read the clipboard or count the menu entries.
 */
package com.ixnolor.pingtrace;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The result rows' menu. */
@RunWith(RobolectricTestRunner.class)
public class ResultMenuTest {

    /**
     * Reads the first item of the primary clip, so something must have been copied before this is
     * called.
     */
    static String clipboard(ActivityMain activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Long-presses the first row on page 0 whose text starts with the prefix. The list position
     * becomes a child index by subtracting the first visible position: row 5 with row 3 first
     * visible becomes child 2. When no row matches, this fails with an AssertionError.
     */
    static AlertDialog longPressRow(ActivityMain activity, String prefix) {
        List<String> rows = Drive.pageRows(activity, 0);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(prefix)) {
                ListView list = Drive.pageList(activity, 0);
                return Drive.longPress(list, i - list.getFirstVisiblePosition());
            }
        }
        throw new AssertionError("no row " + prefix);
    }

    static int itemCount(AlertDialog menu) {
        return menu.getListView().getAdapter().getCount();
    }

    @Test
    public void copiesAndUsesTheAddressAndTheHostName() {
        ActivityMain activity = Drive.start();
        activity.commentEdit.setText("from home");
        Drive.run(activity, "localhost", "1", "56");
        // A comment row is no reply: it offers nothing.
        assertNull(longPressRow(activity, "from home"));

        AlertDialog menu = longPressRow(activity, "PING localhost (127.0.0.1)");
        // A header that names both a host and an address offers four entries: copy and use, for
        // each of the two.
        assertEquals(4, itemCount(menu));
        Drive.choose(menu, "Use address");
        assertEquals("127.0.0.1", activity.targetHostEdit.getText().toString());
        // "PING " matches the same header row, because it is the first row that starts that way.
        Drive.choose(longPressRow(activity, "PING "), "Copy host name");
        assertEquals("localhost", clipboard(activity));

        Drive.choose(longPressRow(activity, "64 bytes from localhost (127.0.0.1)"), "Copy address");
        assertEquals("127.0.0.1", clipboard(activity));
        Drive.choose(longPressRow(activity, "64 bytes from "), "Use host name");
        assertEquals("localhost", activity.targetHostEdit.getText().toString());
        Drive.choose(longPressRow(activity, "64 bytes from "), "Copy host name");
        assertEquals("localhost", clipboard(activity));
    }

    @Test
    public void aReplyFromAnAddressOffersOnlyTheAddress() {
        ActivityMain activity = Drive.start();
        Drive.run(activity, "127.0.0.1", "1", "56");
        AlertDialog menu = longPressRow(activity, "64 bytes from 127.0.0.1");
        // A reply that names only an address offers just the two address entries.
        assertEquals(2, itemCount(menu));
        Drive.choose(menu, "Copy address");
        assertEquals("127.0.0.1", clipboard(activity));

        activity.ipv6Switch.setChecked(true);
        Drive.run(activity, "::1", "1", "56");
        Drive.choose(longPressRow(activity, "PING ::1(::1)"), "Copy host name");
        assertEquals("::1", clipboard(activity));
        // Emptying the field first shows that the following "Use address" choice is what fills it.
        activity.targetHostEdit.setText("");
        menu = longPressRow(activity, "64 bytes from ::1: ");
        assertEquals(2, itemCount(menu));
        Drive.choose(menu, "Use address");
        assertEquals("::1", activity.targetHostEdit.getText().toString());
    }
}
