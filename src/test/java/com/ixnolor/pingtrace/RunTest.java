/*
 * Runs ping through the main screen and checks the rows on the first result page, the saved
 * history entry and the start button. Each mode is chosen through the drawer before the run.
 * Drive.run returns after the run ends, while startRun with waitFor and waitForRun lets a test act
 * mid-run. Mid-run checks wait until pendingRun is false and a reply row is present.
 */
package com.ixnolor.pingtrace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Ping, packet-size range, traceroute and stop. */
@RunWith(RobolectricTestRunner.class)
public class RunTest {

    /**
     * Builds a fresh history row view for the position and returns its result text, so the
     * assertion sees what the adapter renders.
     */
    static String historyResult(ActivityMain activity, int position) {
        View row = activity.historyListView.getAdapter().getView(position, null, activity.historyListView);
        return ((TextView) row.findViewById(R.id.pingResultText)).getText().toString();
    }

    static boolean anyStartsWith(List<String> rows, String prefix) {
        return rows.stream().anyMatch(row -> row.startsWith(prefix));
    }

    @Test
    public void pingShowsItsRowsWhileRunningAndSavesTheSession() {
        ActivityMain activity = Drive.start();
        Drive.startRun(activity, "127.0.0.1", "4", "56");
        // Waits for the first reply, so the progress bar check below happens while the run is
        // still going.
        Drive.waitFor(() -> !activity.pendingRun && anyStartsWith(Drive.pageRows(activity, 0), "64 bytes from 127.0.0.1: icmp_seq=1"));
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        // Switching the action during the run keeps the run's own rows.
        activity.navigationView.getMenu().performIdentifierAction(R.id.navRange, 0);
        Drive.waitForRun(activity);

        List<String> rows = Drive.pageRows(activity, 0);
        // The command row carries the count and size given to the run; the remaining options come
        // from the screen's defaults.
        assertTrue(rows.contains("/system/bin/ping -c 4 -s 56 -i 0.2 -W 1 -t 64 -M dont 127.0.0.1"));
        assertTrue(anyStartsWith(rows, "64 bytes from 127.0.0.1: icmp_seq=4 "));
        assertTrue(anyStartsWith(rows, "4 packets transmitted, 4 received, 0% packet loss"));
        assertTrue(anyStartsWith(rows, "rtt min/avg/max/mdev = "));
        assertEquals(1, activity.historyListView.getCount());
        assertEquals("Packets: 4; Loss: 0%", historyResult(activity, 0));
    }

    @Test
    public void rangePingsEachSizeAndSumsUpTheLoss() {
        ActivityMain activity = Drive.start();
        activity.navigationView.getMenu().performIdentifierAction(R.id.navRange, 0);
        activity.endEdit.setText("65508");
        // A range from 65506 to 65508 is three sizes, each pinged once with -c 1. 65507 is the
        // largest ICMP payload an IPv4 packet can carry, so two sizes answer and 65508 ends in an
        // error summary.
        Drive.run(activity, "127.0.0.1", "4", "65506");

        List<String> rows = Drive.pageRows(activity, 0);
        assertTrue(rows.contains("/system/bin/ping -c 1 -s 65507 -i 0.2 -W 1 -t 64 -M dont 127.0.0.1"));
        assertEquals(2, rows.stream().filter(row -> row.startsWith("1 packets transmitted, 1 received, 0% packet loss")).count());
        assertTrue(anyStartsWith(rows, "1 packets transmitted, 0 received, +1 errors, 100% packet loss"));
        // 2 of 3 sizes answered: 100 - 200 / 3 in whole numbers
        assertEquals("3 packets transmitted, 2 received, 34% packet loss, total summary", rows.get(rows.size() - 1));
        // The history entry shows the total summary's packet count and loss.
        assertEquals("Packets: 3; Loss: 34%", historyResult(activity, 0));
    }

    @Test
    public void rangeWithNoOutputMarksEachSizeFailed() {
        ActivityMain activity = Drive.start();
        activity.navigationView.getMenu().performIdentifierAction(R.id.navRange, 0);
        activity.endEdit.setText("2");
        // With no host, ping writes only to its error stream.
        Drive.run(activity, "", "4", "1");

        List<String> rows = Drive.pageRows(activity, 0);
        // Sizes 1 and 2 each end in "Failed!", and the range is still saved as one history
        // session.
        assertEquals(2, rows.stream().filter(row -> row.equals("Failed!")).count());
        assertEquals("0 packets transmitted, 0 received, 110% packet loss, total summary", rows.get(rows.size() - 1));
        assertEquals(1, activity.historyListView.getCount());
        assertEquals("Packets: 0; Loss: 110%", historyResult(activity, 0));
    }

    @Test
    public void rangeStartAboveEndDisablesStartAndColoursTheFields() {
        ActivityMain activity = Drive.start();
        int normal = activity.startEdit.getCurrentTextColor();
        activity.navigationView.getMenu().performIdentifierAction(R.id.navRange, 0);
        activity.startEdit.setText("100");
        activity.endEdit.setText("50");
        // A start above the end disables start and gives both fields the same warning colour. An
        // end of 150 re-enables the button and restores the end field's normal colour.
        assertFalse(activity.startButton.isEnabled());
        assertNotEquals(normal, activity.startEdit.getCurrentTextColor());
        assertEquals(activity.startEdit.getCurrentTextColor(), activity.endEdit.getCurrentTextColor());

        activity.endEdit.setText("150");
        assertTrue(activity.startButton.isEnabled());
        assertEquals(normal, activity.endEdit.getCurrentTextColor());

        // An emptied field leaves no range to run, in range mode only.
        activity.startEdit.setText("");
        assertFalse(activity.startButton.isEnabled());
        activity.navigationView.getMenu().performIdentifierAction(R.id.navPing, 0);
        assertTrue(activity.startButton.isEnabled());
    }

    @Test
    public void ipv6RangeIsCutTo50SizesWithoutTheFullVersion() {
        ActivityMain activity = Drive.start();
        activity.navigationView.getMenu().performIdentifierAction(R.id.navRange, 0);
        activity.ipv6Switch.setChecked(true);
        activity.endEdit.setText("100");
        // Without the full version, an IPv6 range from 1 to 100 runs ping6 only up to size 50, and
        // the total counts 50 sizes. A toast explains the cut.
        Drive.run(activity, "::1", "4", "1");

        assertEquals("Without the full version an IPv6 range is cut to 50 sizes", ShadowToast.getTextOfLatestToast());
        List<String> rows = Drive.pageRows(activity, 0);
        assertTrue(rows.contains("/system/bin/ping6 -c 1 -s 50 -i 0.2 -W 1 -t 64 -M dont ::1"));
        assertFalse(anyStartsWith(rows, "/system/bin/ping6 -c 1 -s 51 "));
        assertEquals("50 packets transmitted, 50 received, 0% packet loss, total summary", rows.get(rows.size() - 1));
    }

    @Test
    public void tracerouteStopsAtTheFirstHopThatAnswers() {
        ActivityMain activity = Drive.start();
        activity.navigationView.getMenu().performIdentifierAction(R.id.navTracert, 0);
        // The local address answers at hop 1, so there is no "Hop 2" row and no hop-limit notice.
        Drive.run(activity, "127.0.0.1", "4", "56");

        List<String> rows = Drive.pageRows(activity, 0);
        assertTrue(anyStartsWith(rows, "Hop 1: 64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time="));
        assertFalse(anyStartsWith(rows, "Hop 2"));
        assertFalse(rows.contains("Hop-limit!"));
    }

    @Test
    public void tracerouteReachingTheHopLimitAddsTheTimeoutNotice() {
        ActivityMain activity = Drive.start();
        activity.navigationView.getMenu().performIdentifierAction(R.id.navTracert, 0);
        activity.ttlEdit.setText("2");
        // Too large a packet never gets an answer.
        Drive.run(activity, "127.0.0.1", "4", "70000");

        List<String> rows = Drive.pageRows(activity, 0);
        assertTrue(rows.contains("Hop 1: Timeout"));
        assertTrue(rows.contains("Hop 2: Timeout"));
        assertEquals("Hop-limit!", rows.get(rows.size() - 1));
        assertEquals(1, activity.historyListView.getCount());
        assertEquals("Hop-limit!", historyResult(activity, 0));
    }

    @Test
    public void pressingStartDuringARunStopsIt() {
        ActivityMain activity = Drive.start();
        Drive.startRun(activity, "127.0.0.1", "50", "56");
        Drive.waitFor(() -> !activity.pendingRun && anyStartsWith(Drive.pageRows(activity, 0), "64 bytes from"));
        // A click during a run requests the stop, and the button stays disabled until the run has
        // wound down. Afterwards it is enabled again with the play icon, and the run ends with
        // "Canceled!" before sequence 50, which is also the saved result.
        activity.startButton.performClick();
        assertFalse(activity.startButton.isEnabled());
        Drive.waitForRun(activity);

        List<String> rows = Drive.pageRows(activity, 0);
        assertEquals("Canceled!", rows.get(rows.size() - 1));
        assertFalse(anyStartsWith(rows, "64 bytes from 127.0.0.1: icmp_seq=50 "));
        assertTrue(activity.startButton.isEnabled());
        assertEquals(R.drawable.ic_play_arrow_white_24dp, shadowOf(activity.startButton.getDrawable()).getCreatedFromResId());
        assertEquals("Canceled!", historyResult(activity, 0));

        // A stop that came after a run's last reply is not carried into the next run.
        activity.cancelRequested = true;
        Drive.run(activity, "127.0.0.1", "2", "56");
        assertTrue(anyStartsWith(Drive.pageRows(activity, 0), "2 packets transmitted, 2 received"));
    }
}
