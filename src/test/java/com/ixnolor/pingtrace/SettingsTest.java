/*
 * Checks the settings screen and theme handling. It covers summaries and locked entries, the
 * app-details link, the toolbar's up button, theme changes recreating both screens, night mode,
 * and main-screen options that take effect on resume. Screens are built through Robolectric
 * controllers, so a test can pause and resume them or reach a recreated instance. The applied
 * theme is read back through a resolved attribute.
 */
package com.ixnolor.pingtrace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The settings and the themes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Takes the settings screen through create, start and resume. It returns the controller so
     * tests can get the current instance after a recreation.
     */
    static ActivityController<ActivityPreference> settings() {
        return Robolectric.buildActivity(ActivityPreference.class).setup();
    }

    /**
     * Resolves the theme's textColorPrimarySecond to its colour int, which tells which theme is
     * applied.
     */
    static int textColor(android.app.Activity activity) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.textColorPrimarySecond, value, true);
        return value.data;
    }

    @Test
    public void showsSummariesLocksAndOpensTheAppsSettings() {
        Drive.prefs().edit().putString("default_email", "me@example.com").commit();
        ActivityPreference activity = settings().get();
        // With no theme saved, the summary is "follow the system". The landscape entry is absent.
        // Without the full version, hide_ipv4 is disabled and hide_ipv6's summary says so.
        assertEquals("Follow the system", activity.findPreference("theme").getSummary().toString());
        assertEquals("1.0", activity.findPreference("app_version").getSummary().toString());
        assertEquals("Permissions: denied", activity.findPreference("permissions").getSummary().toString());
        assertEquals("me@example.com", activity.findPreference("default_email").getSummary().toString());
        assertNull(activity.findPreference("landscape"));
        assertFalse(activity.findPreference("hide_ipv4").isEnabled());
        assertEquals("Available in the full version", activity.findPreference("hide_ipv6").getSummary().toString());

        Preference permissions = activity.findPreference("permissions");
        // Calls the listener directly. It starts the system app details screen for this package,
        // read back here as the next started activity.
        permissions.getOnPreferenceClickListener().onPreferenceClick(permissions);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.ixnolor.pingtrace", opened.getDataString());

        Toolbar toolbar = Drive.find(activity.getWindow().getDecorView(), Toolbar.class);
        // The toolbar's first ImageButton is taken as its navigation button, and clicking it
        // finishes the screen.
        Drive.find(toolbar, ImageButton.class).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFullVersionUnlocksTheAddressBoxes() {
        Drive.start("ping_full");
        // A start that owns the full version unlocks the option on a settings screen opened later.
        assertTrue(settings().get().findPreference("hide_ipv4").isEnabled());
    }

    @Test
    public void aThemeChangeRecreatesBothScreensInThatTheme() {
        ActivityController<ActivityPreference> settings = settings();
        ActivityPreference before = settings.get();
        assertEquals(0xFF212121, textColor(before));
        ((ListPreference) before.findPreference("theme")).setValue("2");
        Drive.idle();
        assertNotSame(before, settings.get());
        assertEquals("Dark", settings.get().findPreference("theme").getSummary().toString());
        assertEquals(0xFFEEEEEE, textColor(settings.get()));

        ActivityController<ActivityMain> main = Drive.controller();
        // A main screen started afterwards already uses that colour. Theme "3" written straight to
        // the preferences is applied on pause and resume: the background resolves to 0xFF000000
        // and the tab button's text colour becomes 0xFFB0BEC5.
        assertEquals(0xFFEEEEEE, textColor(main.get()));
        Drive.prefs().edit().putString("theme", "3").commit();
        main.pause().resume();
        Drive.idle();
        TypedValue background = new TypedValue();
        main.get().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertEquals(0xFF000000, background.data);
        assertEquals(0xFFB0BEC5, main.get().inputTabButton.getCurrentTextColor());

        Drive.prefs().edit().putString("theme", "1").commit();
        // Theme "1" gives the same text colour seen at the test's start.
        assertEquals(0xFF212121, textColor(Drive.start()));
    }

    @Test
    @Config(qualifiers = "night")
    public void theSystemThemeFollowsNightMode() {
        // Under the night qualifier, the default theme resolves to the Dark colour on both
        // screens.
        assertEquals(0xFFEEEEEE, textColor(Drive.start()));
        assertEquals(0xFFEEEEEE, textColor(settings().get()));
    }

    @Test
    public void theMainScreenAppliesTheSettingsOnResume() {
        ActivityController<ActivityMain> controller = Drive.controller();
        ActivityMain activity = controller.get();
        Drive.prefs().edit().putBoolean("hide_ttl", true).putBoolean("hide_ipv4ipv6_switch", true)
                .putBoolean("hide_num_only_switch", true).putBoolean("show_mobile_info", false)
                .putBoolean("show_interfaces_info", false).putBoolean("keep_screen_on", true).commit();
        // These options are read on pause and resume, so the cards hide without restarting the
        // screen.
        controller.pause().resume();
        assertEquals(View.GONE, activity.ttlCard.getVisibility());
        assertEquals(View.GONE, activity.ipVersionCard.getVisibility());
        assertEquals(View.GONE, activity.numOnlyCard.getVisibility());
        assertEquals(View.GONE, activity.interfacePanel.getVisibility());

        Drive.startRun(activity, "127.0.0.1", "3", "56");
        // keep_screen_on sets FLAG_KEEP_SCREEN_ON only while a run is going: it is set once the
        // progress bar shows and cleared when the run ends.
        Drive.waitFor(() -> activity.progressBar.getVisibility() == View.VISIBLE);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Drive.waitForRun(activity);
        flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // With these options, no row starting "Tap to allow" appears on the result page.
        assertFalse(Drive.pageRows(activity, 0).stream().anyMatch(row -> row.startsWith("Tap to allow")));
    }
}
