/*
 * Checks the rules under the screens without running ping. It covers how a summary line decides
 * "no loss" and how the history and result adapters render and colour rows. It also covers how
 * PingDatabase stores, filters and reads back sessions and profiles, and how a cell id is split
 * into two 16-bit fields. Rows are built with MatrixCursor and passed straight to each adapter's
 * getView, so every view reflects exactly the given columns.
 */
package com.ixnolor.pingtrace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The rules underneath the screens: parsing, history rows, result colours, queries, cell fields. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * ARGB ints, compared against getCurrentTextColor or against a span's foreground colour.
     */
    static final int GREEN = 0xFF669900;
    static final int ERROR = 0xFFC62828;

    @Test
    public void pingSummaryTellsWhetherNothingWasLost() {
        assertTrue(new PingSummary("2 packets transmitted, 2 received, 0% packet loss, time 1001ms").getNoLoss());
        assertFalse(new PingSummary("4 packets transmitted, 3 received, 25% packet loss, time 3005ms").getNoLoss());
        // "100% packet loss" contains "0% packet loss", so this case and the 0.5% case rule out a
        // plain substring test.
        assertFalse(new PingSummary("1 packets transmitted, 0 received, +1 errors, 100% packet loss").getNoLoss());
        assertFalse(new PingSummary("1000 packets transmitted, 995 received, 0.5% packet loss").getNoLoss());
        // A line with no loss figure gives null rather than false.
        assertNull(new PingSummary("Canceled!").getNoLoss());
    }

    @Test
    public void historyRowsHaveADayHeaderAndThePacketsAndLoss() {
        ActivityMain activity = Drive.start();
        MatrixCursor sessions = new MatrixCursor(new String[] {"_id", "date", "profile", "test_packets", "action", "comment"});
        sessions.addRow(new Object[] {1, "2026-12-15 10:00:00", "home", "4 packets transmitted, 4 received, 0% packet loss, time 3ms", "1", null});
        sessions.addRow(new Object[] {2, "2026-12-15 09:00:00", "work", "2 packets transmitted, 1 received, 50% packet loss", "2", "roof"});
        sessions.addRow(new Object[] {3, "2026-12-14 23:00:00", "x", "Failed!", "3", null});
        // Rows 0 and 1 share a day and row 2 starts a new one. So the header shows on rows 0 and 2
        // and is GONE on row 1, and its text is the date part followed by a space.
        PingLogAdapter adapter = new PingLogAdapter(activity, sessions, false);
        ListView parent = new ListView(activity);
        View[] rows = new View[3];
        for (int i = 0; i < 3; i++) {
            rows[i] = adapter.getView(i, null, parent);
        }
        assertEquals("2026-12-15 ", text(rows[0], R.id.statsDateHeader));
        assertEquals(View.GONE, rows[1].findViewById(R.id.statsDateHeader).getVisibility());
        assertEquals(View.VISIBLE, rows[2].findViewById(R.id.statsDateHeader).getVisibility());
        assertEquals("2026-12-14 ", text(rows[2], R.id.statsDateHeader));

        // Packets and loss are taken from the summary line. Zero loss turns the text GREEN, 50%
        // gets the other asserted colour, and a line with no figures is shown as it stands.
        assertEquals("Packets: 4; Loss: 0%", text(rows[0], R.id.pingResultText));
        assertEquals(GREEN, ((TextView) rows[0].findViewById(R.id.pingResultText)).getCurrentTextColor());
        assertEquals("Packets: 2; Loss: 50%", text(rows[1], R.id.pingResultText));
        assertEquals(0xFF616161, ((TextView) rows[1].findViewById(R.id.pingResultText)).getCurrentTextColor());
        assertEquals("Failed!", text(rows[2], R.id.pingResultText));
        // A comment is added after the profile name and a colon.
        assertEquals("work: roof", text(rows[1], R.id.pingProfileText));
        assertEquals(R.drawable.ic_swap_horiz_white_24dp, icon(rows[1]));
        assertEquals(R.drawable.ic_trending_flat_white_24dp, icon(rows[2]));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row) {
        // Identifies the status icon by the drawable resource it was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.pingStatusIcon)).getDrawable()).getCreatedFromResId();
    }

    /** The colour of a reply's sequence number. */
    static Integer sequenceColour(TextView row) {
        // Index 9 past "icmp_seq=" is the first digit of the sequence number, so only spans
        // covering that digit count. This only makes sense for reply rows, and a reply with no
        // span gives null.
        Spanned text = (Spanned) row.getText();
        int at = text.toString().indexOf("icmp_seq=") + 9;
        ForegroundColorSpan[] spans = text.getSpans(at, at + 1, ForegroundColorSpan.class);
        return spans.length == 0 ? null : spans[0].getForegroundColor();
    }

    @Test
    public void resultRowsColourSequenceGapsAndSummaries() {
        ActivityMain activity = Drive.start();
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "value", "type"});
        rows.addRow(new Object[] {0, "PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.", "test"});
        // Starting from nothing, 2 skips 1 and is marked ERROR, 3 follows 2 and is GREEN, and 5
        // skips 4 and is marked. 1 coming after 5 is GREEN, so only forward jumps are flagged.
        // View i shows cursor row i.
        for (int sequence : new int[] {2, 3, 5, 1}) {
            rows.addRow(new Object[] {sequence, "64 bytes from 127.0.0.1: icmp_seq=" + sequence + " ttl=64 time=0.1 ms", "test"});
        }
        rows.addRow(new Object[] {6, "5 packets transmitted, 4 received, 20% packet loss", "test_packets"});
        rows.addRow(new Object[] {7, "1 packets transmitted, 1 received, 0% packet loss", "test_packets_range"});
        rows.addRow(new Object[] {8, "2", "action"});
        PingLogEntryAdapter adapter = new PingLogEntryAdapter(activity, rows, false);
        ListView parent = new ListView(activity);
        TextView[] views = new TextView[8];
        for (int i = 0; i < 8; i++) {
            views[i] = (TextView) adapter.getView(i, null, parent);
        }
        assertEquals(ERROR, (int) sequenceColour(views[1]));
        assertEquals(GREEN, (int) sequenceColour(views[2]));
        assertEquals(ERROR, (int) sequenceColour(views[3]));
        assertEquals(GREEN, (int) sequenceColour(views[4]));
        // Summary rows are coloured as a whole: 20% loss gets ERROR, and the range summary with 0%
        // loss gets GREEN. The action value "2" renders as the packet size range label.
        assertEquals(ERROR, views[5].getCurrentTextColor());
        assertEquals(GREEN, views[6].getCurrentTextColor());
        assertEquals("Action: packet size range", views[7].getText().toString());
    }

    /**
     * Reads the arguments as type/value pairs, type first; _id is the pair's even index. An odd
     * count throws when reading the missing last value.
     */
    static MatrixCursor session(String... typesAndValues) {
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "value", "type"});
        for (int i = 0; i < typesAndValues.length; i += 2) {
            rows.addRow(new Object[] {i, typesAndValues[i + 1], typesAndValues[i]});
        }
        return rows;
    }

    /**
     * Closes the cursor after counting, so no query in the assertions leaves a cursor open.
     */
    static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void historyLeavesOutSessionsWithoutSummaryAndFiltersOnProfileOrComment() {
        PingDatabase database = new PingDatabase(RuntimeEnvironment.getApplication());
        database.close();
        database.open();
        // Four sessions go in. The one whose only result is a plain "test" row has no test_packets
        // summary and is left out, so three come back.
        database.insertLogs(session("date", "2026-12-15 10:00:00", "profile", "home", "comment", "roof", "action", "1",
                "test_packets", "1 packets transmitted, 1 received, 0% packet loss"));
        database.insertLogs(session("date", "2026-12-15 11:00:00", "profile", "home", "action", "1", "test", "no summary"));
        database.insertLogs(session("date", "2026-12-15 12:00:00", "profile", "work", "action", "3",
                "test_packets", "Hop-limit!"));
        // 500 rows fill one batch exactly.
        String[] fullBatch = new String[1000];
        Arrays.fill(fullBatch, "test");
        System.arraycopy(new String[] {"date", "2026-12-15 09:00:00", "profile", "work", "action", "2", "test_packets", "-"}, 0, fullBatch, 0, 8);
        database.insertLogs(session(fullBatch));

        Cursor all = database.getAllLogs();
        // The latest time comes first: the 12:00 "work" session with no comment, then the
        // commented one, then the 09:00 batch session.
        assertEquals(3, all.getCount());
        all.moveToFirst();
        assertEquals("work", all.getString(all.getColumnIndexOrThrow("profile")));
        assertNull(all.getString(all.getColumnIndexOrThrow("comment")));
        all.moveToNext();
        assertEquals("roof", all.getString(all.getColumnIndexOrThrow("comment")));
        all.moveToNext();
        // The batch session keeps all 500 pair rows, its four leading pairs included.
        assertEquals(500, count(database.getLogsForId(all.getLong(0))));
        all.close();
        // The filter matches part of a profile name or a comment: "roo" finds the one comment and
        // "wor" finds both work sessions. A filter containing an apostrophe returns nothing rather
        // than failing.
        assertEquals(1, count(database.getLogs("roo")));
        assertEquals(2, count(database.getLogs("wor")));
        assertEquals(0, count(database.getLogs("it's")));
        database.close();
    }

    @Test
    public void savedProfilesLoadBackAndOnlyOneIsActive() {
        PingDatabase database = new PingDatabase(RuntimeEnvironment.getApplication());
        database.close();
        database.open();
        // The apostrophe in the name checks that the stored text comes back intact.
        database.saveProfile(0, "O'Brien", "host", "4", "56", "1.0", "1", 9, 1, "56", true, false, "64");
        database.saveProfile(1, "work", "other", "5", "60", "0.5", "2", 10, 1, "70", false, true, "30");
        assertEquals(2, (int) database.nextProfileId());

        // The cursor is read without moveToFirst, so getProfile returns one already on its first
        // row. Here getProfile(1, 0) gives the active profile, which is profile 1 after the two
        // saves.
        Cursor active = database.getProfile(1, 0);
        assertEquals(1, active.getInt(active.getColumnIndexOrThrow("id")));
        active.close();
        Cursor first = database.getProfile(0, 0);
        String name = null;
        String flagA = null;
        // Profile rows are type/value pairs; the loop keeps the name and the TYPE_IPV6 value,
        // which is stored as "1".
        do {
            int type = first.getInt(first.getColumnIndexOrThrow("type"));
            if (type == PingDatabase.TYPE_NAME) {
                name = first.getString(first.getColumnIndexOrThrow("value"));
            } else if (type == PingDatabase.TYPE_IPV6) {
                flagA = first.getString(first.getColumnIndexOrThrow("value"));
            }
        } while (first.moveToNext());
        first.close();
        assertEquals("O'Brien", name);
        assertEquals("1", flagA);

        database.setActiveProfile(0);
        active = database.getProfile(1, 0);
        assertEquals(0, active.getInt(active.getColumnIndexOrThrow("id")));
        active.close();
        database.clearActiveProfile();
        // With no active profile, getProfile returns null rather than an empty cursor.
        assertNull(database.getProfile(1, 0));
        database.close();
    }

    @Test
    public void cellIdSplitsIntoItsTwoHalves() {
        // intToBytes writes the low byte first, so 0x012C04D2 becomes D2 04 2C 01. Field 1 is the
        // upper 16 bits (0x012C = 300), field 2 the lower 16 bits (0x04D2 = 1234), and any other
        // field gives 0.
        byte[] bytes = ActivityMain.intToBytes(0x012C04D2);
        assertArrayEquals(new byte[] {(byte) 0xD2, 0x04, 0x2C, 0x01}, bytes);
        // readCellField needs no started activity; a bare instance is enough.
        ActivityMain activity = new ActivityMain();
        assertEquals(300, activity.readCellField(bytes, 1));
        assertEquals(1234, activity.readCellField(bytes, 2));
        assertEquals(0, activity.readCellField(bytes, 3));
        // Both halves are read unsigned, so -1 gives 65535 each rather than -1.
        assertEquals(65535, activity.readCellField(ActivityMain.intToBytes(-1), 1));
        assertEquals(65535, activity.readCellField(ActivityMain.intToBytes(-1), 2));
    }
}
