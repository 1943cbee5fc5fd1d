/*
 * Tests saving, loading, overwriting and deleting profiles through the options menu's dialogs,
 * whose fields the helpers find by view type. fill sets every form field to a value that differs
 * from its default, and assertFilled checks each of them, so a field a profile fails to save or
 * restore makes the test fail. The loaded profile's name shows in the form and survives a fresh
 * start. Editing a field detaches it, and saving with the checkbox cleared overwrites the loaded
 * profile under the new name.
 */
package com.ixnolor.pingtrace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profiles. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    static AlertDialog openDialog(ActivityMain activity, int menuItem) {
        // Clicks the options menu item and takes the latest dialog, cast to the appcompat
        // AlertDialog.
        shadowOf(activity).clickMenuItem(menuItem);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The Load profile dialog's list, laid out. */
    static ListView profileList(AlertDialog dialog) {
        // This is the first ListView found anywhere in the dialog's window.
        return Drive.laidOut(Drive.find(dialog.getWindow().getDecorView(), ListView.class));
    }

    static void save(ActivityMain activity, String name, boolean asNew) {
        AlertDialog dialog = openDialog(activity, R.id.menuSaveProfile);
        View root = dialog.getWindow().getDecorView();
        // The first EditText in the dialog holds the profile name.
        EditText input = Drive.find(root, EditText.class);
        input.setText(name);
        // The checkbox chooses whether to save as a new profile instead of overwriting the loaded
        // one.
        Drive.find(root, CheckBox.class).setChecked(asNew);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Drive.idle();
    }

    /** Opens Load profile, taps the row with this name and presses the button. */
    static void pick(ActivityMain activity, String name, int button) {
        AlertDialog dialog = openDialog(activity, R.id.menuLoadProfile);
        ListView list = profileList(dialog);
        // Only rows laid out as children are searched. If no title matches, the button is pressed
        // with nothing selected.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.textViewTitle)).getText().toString().equals(name)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // In these tests the positive button loads the chosen profile and the neutral button
        // deletes it.
        dialog.getButton(button).performClick();
        Drive.idle();
    }

    static void fill(ActivityMain activity) {
        activity.targetHostEdit.setText("127.0.0.1");
        // Count 7 differs from the default of "4", which is restored once the profile is cleared.
        activity.countEdit.setText("7");
        activity.startEdit.setText("100");
        activity.endEdit.setText("200");
        activity.intervalEdit.setText("0.5");
        activity.timeoutEdit.setText("2");
        activity.ttlEdit.setText("30");
        activity.ipv6Switch.setChecked(true);
        activity.numOnlySwitch.setChecked(true);
        activity.protocolOptionGroup.check(R.id.option_q);
    }

    static void assertFilled(ActivityMain activity) {
        assertEquals("Home", activity.profileNameView.getText().toString());
        assertEquals(View.VISIBLE, activity.clearProfileButton.getVisibility());
        assertEquals("127.0.0.1", activity.targetHostEdit.getText().toString());
        assertEquals("7", activity.countEdit.getText().toString());
        assertEquals("100", activity.startEdit.getText().toString());
        assertEquals("200", activity.endEdit.getText().toString());
        assertEquals("0.5", activity.intervalEdit.getText().toString());
        assertEquals("2", activity.timeoutEdit.getText().toString());
        assertEquals("30", activity.ttlEdit.getText().toString());
        assertTrue(activity.ipv6Switch.isChecked());
        assertTrue(activity.numOnlySwitch.isChecked());
        assertEquals(R.id.option_q, activity.protocolOptionGroup.getCheckedRadioButtonId());
    }

    @Test
    public void savesLoadsAndLoadsTheActiveOneAtStart() {
        ActivityMain activity = Drive.start();
        fill(activity);
        save(activity, "Home", true);
        assertFilled(activity);

        // Clearing the profile hides its name and resets the form to its defaults.
        activity.clearProfileButton.performClick();
        assertEquals(View.GONE, activity.profileNameView.getVisibility());
        assertEquals("4", activity.countEdit.getText().toString());
        assertEquals("", activity.targetHostEdit.getText().toString());

        AlertDialog dialog = openDialog(activity, R.id.menuLoadProfile);
        ListView list = profileList(dialog);
        // The subtitle stays empty while no profile is active.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.textViewSubtitle)).getText().toString());
        dialog.dismiss();
        pick(activity, "Home", DialogInterface.BUTTON_POSITIVE);
        assertFilled(activity);

        // A fresh start loads the active profile again.
        assertFilled(Drive.start());
    }

    @Test
    public void overwritesTheLoadedOneAndEditingDetachesIt() {
        ActivityMain activity = Drive.start();
        // With no profile loaded, saving always makes a new one.
        AlertDialog dialog = openDialog(activity, R.id.menuSaveProfile);
        // Before any profile is loaded, the new-profile checkbox is disabled.
        assertFalse(Drive.find(dialog.getWindow().getDecorView(), CheckBox.class).isEnabled());
        dialog.dismiss();
        fill(activity);
        save(activity, "Home", true);
        // Changing any field detaches the profile, which hides its name and sets currentProfileId
        // to -1.
        activity.ttlEdit.setText("31");
        assertEquals(View.GONE, activity.profileNameView.getVisibility());
        assertEquals(-1, (int) activity.currentProfileId);

        pick(activity, "Home", DialogInterface.BUTTON_POSITIVE);
        activity.startEdit.setText("120");
        // Saving with the checkbox cleared overwrites the loaded Home profile and renames it Work,
        // so the list still holds a single profile.
        save(activity, "Work", false);
        assertEquals("Work", activity.profileNameView.getText().toString());
        dialog = openDialog(activity, R.id.menuLoadProfile);
        ListView list = profileList(dialog);
        assertEquals(1, list.getCount());
        // The overwritten profile stays the active one.
        assertEquals("Active", ((TextView) list.getChildAt(0).findViewById(R.id.textViewSubtitle)).getText().toString());
    }

    @Test
    public void deletesAProfileAndRefusesAnEmptyName() {
        ActivityMain activity = Drive.start();
        save(activity, "", true);
        // An empty name only shows a toast, so just the two saves below create profiles.
        assertEquals("The profile name is empty", ShadowToast.getTextOfLatestToast());
        save(activity, "Home", true);
        save(activity, "Work", true);

        // The neutral button deletes the Home row, which leaves only Work.
        pick(activity, "Home", DialogInterface.BUTTON_NEUTRAL);
        AlertDialog dialog = openDialog(activity, R.id.menuLoadProfile);
        ListView list = profileList(dialog);
        assertEquals(1, list.getCount());
        assertEquals("Work", ((TextView) list.getChildAt(0).findViewById(R.id.textViewTitle)).getText().toString());
        dialog.dismiss();

        pick(activity, "Work", DialogInterface.BUTTON_NEUTRAL);
        dialog = openDialog(activity, R.id.menuLoadProfile);
        // Once every profile is gone, the dialog shows a message instead of a list.
        assertEquals("No profiles saved yet", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
