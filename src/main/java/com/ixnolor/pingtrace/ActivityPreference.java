/*
 * Shows the settings screen from R.xml.default_settings, applies the stored theme before any view
 * is built, and keeps each preference's summary in step with its value. onResume walks the
 * preference tree once through updateSummary and updateSummaries, then registers the activity as a
 * shared-preference listener so later edits reach updateSummary through onSharedPreferenceChanged;
 * onPause removes that registration. Nested PreferenceScreens open as dialogs, and showToolbar
 * adds a toolbar to each one; onPostCreate adds one to the main list. A change to the "theme" key
 * recreates the activity when the stored value differs from the one read in onCreate.
 */
package com.ixnolor.pingtrace;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class ActivityPreference extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
  private SharedPreferences preferences;

  /**
   * Runs for each changed key while registered, between onResume and onPause. findPreference
   * returns null for keys with no preference on this screen, such as "isPurchased", and
   * updateSummary ignores a null preference.
   */
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    Preference pref = findPreference(key);
    updateSummary(pref, key);
  }

  /**
   * Theme value read in onCreate. updateSummary compares the stored value with it to decide
   * whether the activity must be recreated.
   */
  String themeValue;
  /**
   * Sets one preference's summary by its key. A ListPreference first shows its selected entry's
   * label, and the key checks that follow may then replace that summary. The casts for
   * "default_email" and for "hide_ipv4"/"hide_ipv6" require those keys to be an EditTextPreference
   * and CheckBoxPreferences.
   */
  private void updateSummary(Preference p, String key) {
    if (p != null) {
      if (p instanceof ListPreference) {
        final ListPreference listPref = (ListPreference) p;
        p.setSummary(listPref.getEntry());
      }
      // The permission summary is written only on API 23 and up; below that onCreate has already
      // removed this preference.
      if (key != null && key.equals("permissions")) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
          String on = getString(R.string.settings_permissions_granted);
          String off = getString(R.string.settings_permissions_denied);
          String perm = "";
          // Reports granted when either fine or coarse location is not denied, and denied only
          // when both are denied.
          if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED) {
            perm = on;
          } else perm = off;
          p.setSummary(getString(R.string.settings_permissions) + ": " + perm);
        }
      } else if (key != null && key.equals("app_version")) {
        try {
          PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
          String version = pInfo.versionName;
          p.setSummary(version);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
      } else if (key != null && key.equals("default_email")) {
        EditTextPreference editPref = (EditTextPreference) p;
        p.setSummary(editPref.getText());
      } else if (key != null && key.equals("theme")) {
        // recreate runs onCreate again, which reads the new value into themeValue and applies the
        // matching style. Comparing first means an unchanged value does not trigger a recreate.
        if (!themeValue.equals(preferences.getString("theme", "0"))) recreate();
      } else if (key != null && (key.equals("hide_ipv4") || key.equals("hide_ipv6"))) {
        // Without the "isPurchased" flag these two checkboxes are disabled and show the locked
        // summary. With the flag, this branch leaves them unchanged.
        if (!preferences.getBoolean("isPurchased", false)) {
          CheckBoxPreference cbPref = (CheckBoxPreference) p;
          cbPref.setSummary(getString(R.string.preference_summary_locked));
          cbPref.setEnabled(false);
        }
      }
    }
  }

  /**
   * Refreshes summaries under a PreferenceScreen by walking its root adapter. Groups are visited
   * child by child, nested screens recurse, and any other item goes straight to updateSummary. p
   * must be a PreferenceScreen, or the cast throws.
   */
  protected void updateSummaries(Preference p) {
    PreferenceScreen s = (PreferenceScreen) p;
    ListAdapter r = s.getRootAdapter();
    for (int i=0;i < r.getCount();i++) {
      if (r.getItem(i) instanceof PreferenceGroup) {
        PreferenceGroup g = (PreferenceGroup) r.getItem(i);
        for (int j=0;j < g.getPreferenceCount(); j++) {
          Preference pp = g.getPreference(j);
          if (pp instanceof PreferenceScreen) {
            updateSummaries(pp);
          } else {
            updateSummary(pp, pp.getKey());
          }
        }
      } else {
        updateSummary((Preference) r.getItem(i), ((Preference) r.getItem(i)).getKey());
      }
      
    }
  }

  /**
   * Inserts a toolbar at index 0 of the container around the nested screen's list inside its
   * dialog. The toolbar takes the screen's title, and its navigation button dismisses the dialog.
   * From API 24 the container is the list's grandparent, handled as a LinearLayout or FrameLayout,
   * and otherwise cast to RelativeLayout. Earlier versions cast the list's direct parent to
   * LinearLayout. Any exception is caught here, and its message is shown as a toast only when
   * "show_developer" is set in the "default" preferences file.
   */
  public void showToolbar(PreferenceScreen preference) {
    Toolbar tb;
    final Dialog dialog = preference.getDialog();
    try {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
        ViewParent root = dialog.findViewById(android.R.id.list).getParent().getParent();
        if (root instanceof LinearLayout) {
          LinearLayout root1 = (LinearLayout) root;
          tb = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root1, false);
          root1.addView(tb, 0);
        } else if (root instanceof FrameLayout) {
          FrameLayout root2 = (FrameLayout) root;
          tb = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root2, false);
          root2.addView(tb, 0);
        } else {
          RelativeLayout root3 = (RelativeLayout) root;
          tb = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root3, false);
          root3.addView(tb, 0);
        }

      } else {
        LinearLayout root1 = (LinearLayout) dialog.findViewById(android.R.id.list).getParent();
        tb = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root1, false);
        root1.addView(tb, 0);
      }
      tb.setTitle(preference.getTitle());
      tb.setNavigationOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
    } catch (Exception ex) {
        SharedPreferences devPrefs = getSharedPreferences("default", MODE_PRIVATE);
        if (devPrefs.getBoolean("show_developer", false)) {
          Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // Theme values: "0" follows the system night mode, "1" light, "2" dark, "3" black. Under "0",
    // an undefined night mode sets no theme, and so does any other stored value.
    themeValue = preferences.getString("theme", "0");
    if (themeValue.equals("0")) {
      int mode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      switch (mode) {
        case Configuration.UI_MODE_NIGHT_NO:
          setTheme(R.style.PingTraceTheme);
          break;
        case Configuration.UI_MODE_NIGHT_YES:
          setTheme(R.style.PingTraceTheme_Dark);
          break;
      }
    } else if (themeValue.equals("1")) {
      setTheme(R.style.PingTraceTheme);
    } else if (themeValue.equals("2")) {
      setTheme(R.style.PingTraceTheme_Dark);
    } else if (themeValue.equals("3")) {
      setTheme(R.style.PingTraceTheme_Black);
    }
    // setTheme has to run before super.onCreate so that views built from here on use the chosen
    // style.
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.default_settings);
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // Takes the larger screen side in dp. For example, 720x1280 px at density 2.0 gives max(640,
    // 360) = 640, which is below 820: orientation is locked to portrait and the "landscape" option
    // is removed. 1440x2560 at 2.0 gives 1280, so rotation is left free.
    float dp = Math.max(metrics.heightPixels / metrics.density, metrics.widthPixels / metrics.density);
    if (dp < 820) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      final PreferenceCategory pcView = (PreferenceCategory) findPreference("view");
      pcView.removePreference(findPreference("landscape"));
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    // Below API 23 there are no runtime permissions, so the "permissions" entry is removed. On
    // later versions, clicking it opens the system's details page for this app.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
      PreferenceCategory pcOther = (PreferenceCategory) findPreference("other");
      pcOther.removePreference(findPreference("permissions"));
    } else {
      findPreference("permissions").setOnPreferenceClickListener(
        new Preference.OnPreferenceClickListener() {
          @Override
          public boolean onPreferenceClick(Preference p1) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
            return true;
          }
        });
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Adds the activity's toolbar at index 0 of the list's great-grandparent, which is cast to
    // LinearLayout. Its navigation button finishes the activity. This runs in onPostCreate, after
    // onCreate has set up the list.
    ViewGroup root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
    Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar, root, false);
    root.addView(bar, 0);
    bar.setNavigationOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          finish();
        }
      });
  }

  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
    // For a nested PreferenceScreen, adds a toolbar to its dialog. The method returns false in
    // every case.
    super.onPreferenceTreeClick(preferenceScreen, preference);
    if (preference instanceof PreferenceScreen) {
      showToolbar((PreferenceScreen) preference);
    }
    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Refreshes summaries starting from the top-level children. It uses the same group and
    // nested-screen handling as updateSummaries, and registers the listener only after this first
    // pass.
    for (int i=0; i < getPreferenceScreen().getPreferenceCount(); i++) {
      Preference preference = getPreferenceScreen().getPreference(i);
      if (preference instanceof PreferenceScreen) updateSummaries(preference);
      else if (preference instanceof PreferenceGroup) {
        PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
        for (int j=0; j < preferenceGroup.getPreferenceCount(); j++) {
          Preference singlePref = preferenceGroup.getPreference(j);
          if (singlePref instanceof PreferenceScreen) {
            updateSummaries(singlePref);
          } else {
            updateSummary(singlePref, singlePref.getKey());
          }
        }
      } else updateSummary(preference, preference.getKey());
    }
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Matches the registration in onResume, so no change callbacks reach the activity while it is
    // paused.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }
  
}
