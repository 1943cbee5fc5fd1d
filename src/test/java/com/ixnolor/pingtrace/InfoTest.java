/*
 * Tests the network and mobile info panels. It covers the interface list text and its hide_ipv4
 * and hide_ipv6 preference filters, the details toggle, and the recording of the interface list
 * into a run's log when it changes mid-run. It also covers the mobile info permission flow, with
 * cell data faked through Robolectric's TelephonyManager shadow. Filters are reread when the view
 * is tapped or refresh is pressed, and the tests poll with Drive.waitFor until the new text
 * appears.
 */
package com.ixnolor.pingtrace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The network info and the mobile info. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    static String interfaces(ActivityMain activity) {
        return activity.networkInfoView.getText().toString();
    }

    /**
     * Sets both a legacy GSM location with LAC 100 and one LTE CellInfo carrying the same cell id,
     * so the same cell is found whichever source is read.
     */
    static void setCell(int networkType, int cid) {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkType(networkType);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(100, cid);
        shadowOf(telephony).setCellLocation(location);
        CellInfo cell = CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                .setCi(cid).setMcc("250").setMnc("01").setPci(7).setTac(100).build()).build();
        // This replaces any cell list set earlier, so each call leaves exactly one cell.
        shadowOf(telephony).setAllCellInfo(List.of(cell));
    }

    @Test
    public void listsInterfacesWithFiltersAndTogglesTheDetails() {
        ActivityMain activity = Drive.start();
        // The text opens with the mobile connection state, and the interfaces follow.
        assertTrue(interfaces(activity).startsWith("Mobile network: connected\n"));
        assertTrue(interfaces(activity).contains("lo 127.0.0.1"));
        // The IPv6 loopback address is listed in its full, uncompressed form.
        assertTrue(interfaces(activity).contains("lo 0:0:0:0:0:0:0:1"));

        // commit writes synchronously, so the flag is stored before the click triggers a reread.
        Drive.prefs().edit().putBoolean("hide_ipv4", true).commit();
        activity.networkInfoView.performClick();
        Drive.waitFor(() -> !interfaces(activity).contains("127.0.0.1"));
        assertTrue(interfaces(activity).contains("lo 0:0:0:0:0:0:0:1"));

        Drive.prefs().edit().putBoolean("hide_ipv4", false).putBoolean("hide_ipv6", true).commit();
        activity.refreshButton.performClick();
        Drive.waitFor(() -> interfaces(activity).contains("127.0.0.1"));
        assertFalse(interfaces(activity).contains("0:0:0:0:0:0:0:1"));
        Drive.prefs().edit().putBoolean("hide_ipv4", true).commit();
        activity.refreshButton.performClick();
        Drive.waitFor(() -> !interfaces(activity).contains("127.0.0.1"));
        // With both families hidden, only the status line is left.
        assertEquals("Mobile network: connected\n", interfaces(activity));

        // The toggle hides the three views and swaps its own icon, and a second press restores
        // them.
        activity.toggleDetailsButton.performClick();
        assertEquals(View.GONE, activity.networkInfoView.getVisibility());
        assertEquals(View.GONE, activity.mobileInfoView.getVisibility());
        assertEquals(View.GONE, activity.refreshButton.getVisibility());
        assertEquals(R.drawable.ic_list_white_24dp, shadowOf(activity.toggleDetailsButton.getDrawable()).getCreatedFromResId());
        activity.toggleDetailsButton.performClick();
        assertEquals(View.VISIBLE, activity.networkInfoView.getVisibility());
        assertEquals(R.drawable.ic_unfold_less_white_24dp, shadowOf(activity.toggleDetailsButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRunRecordsTheInterfacesWhenTheyChange() {
        // Set before the start, so the run watches for interface changes.
        Drive.prefs().edit().putBoolean("update_network_info", true).commit();
        ActivityMain activity = Drive.start();
        // Six packets at the 0.2 interval keep the run going long enough to change a preference
        // midway.
        Drive.startRun(activity, "127.0.0.1", "6", "56");
        Drive.waitFor(() -> activity.progressBar.getVisibility() == View.VISIBLE);
        // The filter changes while the run is in progress, so the interface text changes mid-run.
        Drive.prefs().edit().putBoolean("hide_ipv4", true).commit();
        Drive.waitForRun(activity);

        assertFalse(interfaces(activity).contains("127.0.0.1"));
        // The run's log on page 0 contains a row equal to the new, filtered interface text.
        assertTrue(Drive.pageRows(activity, 0).contains(interfaces(activity)));
    }

    @Test
    public void mobileInfoAsksForPermissionsThenShowsTheCell() {
        ActivityMain activity = Drive.start();
        assertEquals("Tap to allow location and phone access for mobile info", activity.mobileInfoView.getText().toString());
        activity.mobileInfoView.performClick();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The permission callback is invoked directly with request code 1000. A denial shows a
        // toast.
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Without these permissions no mobile info is shown", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        setCell(TelephonyManager.NETWORK_TYPE_LTE, 2560301);
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The expected text matches 2560301 = 10001 × 256 + 45, and the MNC "01" appears as "1".
        assertEquals("LAC: 100 UCID: 2560301\neNB: 10001 LCID: 45\nCI 2560301\nMCC 250 MNC 1\nPCI 7\nTAC 100",
                activity.mobileInfoView.getText().toString());

        setCell(TelephonyManager.NETWORK_TYPE_UMTS, 19662034);
        // With the second source turned off, only the two lines from the GSM location remain.
        // 19662034 is 300 × 65536 + 1234, which matches the expected RNC and CID.
        Drive.prefs().edit().putBoolean("show_mobile_info_source_2", false).commit();
        activity.refreshButton.performClick();
        assertEquals("LAC: 100 UCID: 19662034\nRNC: 300 CID: 1234", activity.mobileInfoView.getText().toString());
    }
}
