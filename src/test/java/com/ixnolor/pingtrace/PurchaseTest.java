/*
 * Drives the drawer's upgrade, donate and consume items through their confirmation dialogs, then
 * checks the log lines, stored flags, drawer items and toasts that result. Each test starts the
 * main screen through Drive. It opens a dialog with open, confirms it with yes so that queued work
 * has run, and then searches the "PAT" log tag with logged.
 */
package com.ixnolor.pingtrace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Purchases through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Fires the drawer item's action and returns the alert dialog Robolectric saw last. This is
     * the new dialog only when the item shows one; otherwise an earlier dialog or null comes back.
     */
    static AlertDialog open(ActivityMain activity, int drawerItem) {
        activity.navigationView.getMenu().performIdentifierAction(drawerItem, 0);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the positive button, then idles so that the work the click posts has run before the
     * caller asserts.
     */
    static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Drive.idle();
    }

    /**
     * The whole message must match exactly, so a line that only contains it does not count.
     */
    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("PAT").stream().anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void upgradeAndDonateLaunchTheFlowAndStayUnpaid() {
        ActivityMain activity = Drive.start();
        Menu drawer = activity.navigationView.getMenu();
        assertTrue(drawer.findItem(R.id.navUpgrade).isVisible());
        assertFalse(drawer.findItem(R.id.navUpgradeOut).isVisible());

        AlertDialog upgrade = open(activity, R.id.navUpgrade);
        assertEquals("Upgrade to the full version", shadowOf(upgrade).getTitle().toString());
        yes(upgrade);
        // The launch reports billing result 0, and the purchase callback reports 1 with no
        // purchases.
        assertTrue(logged("billingResult = BillingResult 0"));
        assertTrue(logged("Purchase finished: BillingResult 1, purchases: null"));
        // Reading with a default of true passes only when false is actually stored.
        assertFalse(Drive.prefs().getBoolean("isPurchased", true));

        AlertDialog donate = open(activity, R.id.navDonate);
        assertEquals("Support the development with a donation?", shadowOf(donate).getMessage().toString());
        // Clearing the log first makes the next match come from the donation, not from the upgrade
        // above.
        ShadowLog.clear();
        yes(donate);
        assertTrue(logged("billingResult = BillingResult 0"));
        assertFalse(Drive.prefs().getBoolean("isDonated", true));

        activity.profileToggleButton.performClick();
        // While unpaid, the profile toggle answers with this toast.
        assertEquals("This needs the full version", ShadowToast.getTextOfLatestToast());

        activity.billingClient.c();
        yes(open(activity, R.id.navUpgrade));
        assertEquals("Play Billing is not connected. Check the internet connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedPurchasesSetTheFlagsAndCanBeConsumed() {
        ActivityMain activity = Drive.start("ping_full", "ping_donate");
        Menu drawer = activity.navigationView.getMenu();
        // After a start given both product ids, both flags are stored as true. The drawer shows
        // the consume item instead of upgrade, and the unacknowledged purchase is logged.
        assertTrue(Drive.prefs().getBoolean("isPurchased", false));
        assertTrue(Drive.prefs().getBoolean("isDonated", false));
        assertTrue(drawer.findItem(R.id.navUpgradeOut).isVisible());
        assertFalse(drawer.findItem(R.id.navUpgrade).isVisible());
        assertTrue(logged("NOT Acknowledged "));

        AlertDialog consume = open(activity, R.id.navUpgradeOut);
        assertEquals("Consume the full version purchase?", shadowOf(consume).getMessage().toString());
        yes(consume);
        // Consuming clears both the stored flag and the purchase object the activity holds.
        assertFalse(Drive.prefs().getBoolean("isPurchased", true));
        assertNull(activity.fullPurchase);

        ShadowLog.clear();
        yes(open(activity, R.id.navDonate));
        assertFalse(Drive.prefs().getBoolean("isDonated", true));
        assertNull(activity.donatePurchase);
        // A consumed donation starts a new donation flow at once.
        assertTrue(logged("billingResult = BillingResult 0"));
    }
}
