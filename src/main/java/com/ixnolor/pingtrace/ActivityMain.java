/*
 * Drives the single screen of a ping tool. It builds /system/bin/ping or ping6 command lines from
 * the form for three modes: a repeated ping, one single-packet ping per payload size across a
 * range, and a hop-by-hop run that raises -t by one per command. It runs them and shows and stores
 * their output. The start button first runs InterfaceListTask to refresh the interface text, and
 * that task starts PingTask with commandLines because pendingRun is set. PingTask turns output
 * lines into typed rows of a MatrixCursor, which pager page 0 shows while the run goes on and
 * which PingDatabase saves when the task finishes or is cancelled. Form values can be saved to and
 * restored from PingDatabase profiles, and the isPurchased and isDonated preferences, rewritten by
 * the billing listeners, gate profile filtering, comments and long IPv6 ranges.
 */
package com.ixnolor.pingtrace;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.BillingStateListener;
import billing.ConsumeListener;
import billing.ConsumeRequest;
import billing.ProductDetailsListener;
import billing.PurchaseQueryParams;
import billing.PurchaseUpdateListener;
import billing.PurchasesListener;

import logging.Logger;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;

public class ActivityMain extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Action codes compared with actionType and stored under the actionType preference. PingTask
     * also writes the current code into the session's action row, and updateShareIntent maps the
     * strings "1", "2" and "3" back to mode names, so these values and that mapping must stay in
     * step.
     */
    static int actionPing = 1;
    static int actionRange = 2;
    static int actionTraceroute = 3;
    /**
     * Request code passed with the location and phone-state permission request;
     * onRequestPermissionsResult ignores results that carry any other code.
     */
    private static int permissionRequestCode = 1000;

    /**
     * Screen size in density-independent pixels, computed once in onCreate; onCreate and onResume
     * compare the larger side with 820 to decide whether the landscape preference applies.
     */
    private float screenHeightDp;
    private float screenWidthDp;

    /**
     * Item ids of the two context menus. The history list uses 1, 2, 3 and 8 and the results lists
     * use 4 to 7; onCreateContextMenu adds them and onContextItemSelected compares them with
     * getItemId through unboxing.
     */
    static final Integer menuShowResult = 1;
    static final Integer menuClearHistory = 2;
    static final Integer menuDeleteEntry = 3;
    static final Integer menuCopyResultText = 4;
    static final Integer menuUseResultText = 5;
    static final Integer menuCopyTarget = 6;
    static final Integer menuUseTarget = 7;
    static final Integer menuShowProfile = 8;

    TextView networkInfoView;
    TextView mobileInfoView;
    ProgressBar progressBar;
    /**
     * Current mode, one of the three action codes. It is read from preferences in onCreate and
     * afterwards assigned only in onNavigationItemSelected, which also stores it.
     */
    Integer actionType = actionPing;

    ImageButton refreshButton;
    ImageButton toggleDetailsButton;

    /**
     * Set by the start button just before it runs InterfaceListTask, so that task's showInterfaces
     * starts PingTask once and clears the flag; refreshes started from other places leave it false
     * and only update the interface text.
     */
    Boolean pendingRun = false;
    Boolean detailsVisible = true;
    /**
     * Commands built by the start button for PingTask: one entry in ping mode, one per size in
     * range mode and one per hop in traceroute mode.
     */
    String[] commandLines = {""};

    PingDatabase database;
    SessionListAdapter resultsPagerAdapter;

    Context activityContext;
    ActivityMain selfActivity;
    private SharedPreferences prefs;
    private int infoTextColor;
    private int normalTextColor;
    private int highlightTextColor;

    ImageButton commentToggleButton;
    ImageButton profileToggleButton;
    ImageButton clearProfileButton;

    ImageButton startButton;
    Button historyTabButton;
    Button inputTabButton;
    ListView historyListView;
    ListView resultsListView;
    ViewPager2 resultsPager;

    CardView rangeCard;
    CardView pingCard;
    CardView numOnlyCard;
    CardView ipVersionCard;
    CardView ttlCard;

    LinearLayout inputPanel;
    RelativeLayout resultsPanel;
    RelativeLayout historyPanel;
    RelativeLayout interfacePanel;
    /**
     * -1 means the form is not tied to a saved profile; the save dialog then disables its
     * overwrite checkbox because there is no id to overwrite.
     */
    Integer currentProfileId;
    /**
     * True only while restoreForm writes into the fields; the setText calls there fire
     * resetWatcher, and clearForm does nothing while this is set, so the profile id being loaded
     * is kept.
     */
    Boolean restoringState = false;
    /**
     * Set by the start button while a run is in progress and read by PingTask between output
     * chunks or between hops; PingTask clears it when it stops or starts.
     */
    Boolean cancelRequested = false;
    String themeValue;

    TextView profileNameView;
    TextView helpView;

    EditText targetHostEdit;
    EditText commentEdit;
    EditText countEdit;
    EditText intervalEdit;
    EditText startEdit;
    EditText endEdit;
    EditText timeoutEdit;
    EditText ttlEdit;
    EditText profileEdit;

    SwitchCompat numOnlySwitch;
    SwitchCompat ipv6Switch;

    PingLogAdapter historyAdapter;

    RadioGroup protocolOptionGroup;
    RadioButton selectedOptionRadio;
    NavigationView navigationView;

    private ShareActionProvider shareProvider;
    SharedPreferences.Editor prefsEditor;
    /**
     * Cursor of the results list whose row was long-pressed. onCreateContextMenu takes it from the
     * view's tag, and onContextItemSelected moves it to the same position to reread the row text.
     */
    Cursor resultCursor;

//  Purchase
    com.android.billingclient.api.BillingClient billingClient;
    /**
     * Purchases and product details filled in by the billing listeners. A non-null purchase makes
     * showPurchaseDialog offer a consume confirmation instead of a purchase, and the product
     * details are what the purchase flows are built from.
     */
    com.android.billingclient.api.Purchase donatePurchase = null;
    com.android.billingclient.api.Purchase fullPurchase = null;
    com.android.billingclient.api.ProductDetails donateProduct = null;
    com.android.billingclient.api.ProductDetails fullProduct = null;

    /**
     * Loads a profile into the form from database.getProfile(active, id). Each row has a type and
     * a value, and the type picks the field that receives the value, so a profile may fill any
     * subset of fields and leave the rest untouched. onCreate and the save dialog call it with (1,
     * 0), and the load dialog calls it with 0 and the chosen id. With a null or empty cursor
     * nothing changes.
     */
    private void restoreForm(Integer active, Integer id) {
        Cursor cursor;

        cursor = database.getProfile(active, id);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Set before the first setText so that the resetWatcher calls it triggers cannot
                // clear currentProfileId or the name label while the rows are being applied.
                restoringState = true;
                do {
                    int type  = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

                    // Every row carries the profile id, so the last row read decides
                    // currentProfileId and the database's current profile.
                    currentProfileId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));

                    database.setActiveProfile(currentProfileId);

                    if (type == PingDatabase.TYPE_HOST) {
                        targetHostEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                    } else if (type == PingDatabase.TYPE_COUNT) {
                        countEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                    } else if (type == PingDatabase.TYPE_SIZE) {
                        startEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                    } else if (type == PingDatabase.TYPE_END_SIZE) {
                        endEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                    } else if (type == PingDatabase.TYPE_INTERVAL) {
                        intervalEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                    } else if (type == PingDatabase.TYPE_TIMEOUT) {
                        timeoutEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                    } else if (type == PingDatabase.TYPE_TTL) {
                        ttlEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                    } else if (type == PingDatabase.TYPE_FRAGMENTATION) {
                        // The stored value is compared with the same TYPE_EXTRA constants the save
                        // dialog writes, and each maps back to one radio button; any other value
                        // leaves the current choice checked.
                        Integer flags = cursor.getInt(cursor.getColumnIndexOrThrow("value"));
                        if (flags.equals(PingDatabase.TYPE_EXTRA_R)) {
                            protocolOptionGroup.check(R.id.option_r);
                        } else if (flags.equals(PingDatabase.TYPE_EXTRA_P)) {
                            protocolOptionGroup.check(R.id.option_p);
                        } else if (flags.equals(PingDatabase.TYPE_EXTRA_Q)) {
                            protocolOptionGroup.check(R.id.option_q);
                        }
                    } else if (type == PingDatabase.TYPE_NAME) {
                        // An empty name hides the name label and the clear button, while
                        // currentProfileId above still points at the profile.
                        if (cursor.getString(cursor.getColumnIndexOrThrow("value")).equals("")) {
                            profileNameView.setText("");
                            profileNameView.setVisibility(View.GONE);
                            clearProfileButton.setVisibility(View.GONE);
                        } else {
                            profileNameView.setText(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                            profileNameView.setVisibility(View.VISIBLE);
                            clearProfileButton.setVisibility(View.VISIBLE);
                        }
                    } else if (type == PingDatabase.TYPE_IPV6) {
                        // Switch values are stored as strings, and only "1" turns a switch on; any
                        // other text, including "0" or an empty string, turns it off.
                        ipv6Switch.setChecked(cursor.getString(cursor.getColumnIndexOrThrow("value")).equals("1"));
                    } else if (type == PingDatabase.TYPE_NUM_ONLY) {
                        numOnlySwitch.setChecked(cursor.getString(cursor.getColumnIndexOrThrow("value")).equals("1"));
                    }
                } while (cursor.moveToNext());
                cursor.close();
                // Once the flag is cleared, the next user edit of a watched field detaches the
                // form from the loaded profile again.
                restoringState = false;
            }
        }
    }

    /**
     * Detaches the form from any loaded profile by setting currentProfileId to -1. With
     * withDefaults it also resets the fields: countEdit to 4, startEdit and endEdit to 56,
     * intervalEdit to 1.0, timeoutEdit to 1, ttlEdit to 64, and option_p. It is ignored while
     * restoreForm is filling the fields, because those setText calls trigger resetWatcher.
     */
    private void clearForm(Boolean withDefaults) {
        if (!restoringState) {
            // withDefaults comes from the clear-profile button; resetWatcher passes false, so
            // typing into a field keeps every value and only drops the profile link and the name
            // label.
            if (withDefaults) {
                profileNameView.setVisibility(View.GONE);
                profileNameView.setText("");
                clearProfileButton.setVisibility(View.GONE);
                currentProfileId = -1;
                countEdit.setText("4");
                targetHostEdit.setText("");
                startEdit.setText("56");
                endEdit.setText("56");
                intervalEdit.setText("1.0");
                timeoutEdit.setText("1");
                ttlEdit.setText("64");
                protocolOptionGroup.check(R.id.option_p);
                database.clearActiveProfile();
            } else {
                profileNameView.setVisibility(View.GONE);
                profileNameView.setText("");
                currentProfileId = -1;
                database.clearActiveProfile();
                clearProfileButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reloads the history list and hands the same cursor to the results pager, so history row n
     * and pager page n + 1 show the same session while page 0 holds the live run. With isPurchased
     * the list is filtered through database.getLogs by the text in profileEdit; otherwise
     * database.getAllLogs is used and the filter text has no effect.
     */
    private void refreshHistory() {
        if (prefs.getBoolean("isPurchased", false)) {
            historyAdapter.changeCursor(database.getLogs(profileEdit.getText().toString()));
            historyAdapter.notifyDataSetChanged();
        } else {
            historyAdapter.changeCursor(database.getAllLogs());
            historyAdapter.notifyDataSetChanged();
        }
        // The pager must receive the cursor after changeCursor, or its session pages would index a
        // different list than the history rows.
        resultsPagerAdapter.setCursor(historyAdapter.getCursor());
        resultsPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Splits an int into four bytes, lowest byte first. Example: 1310730, which is 0x0014000A,
     * gives {0x0A, 0x00, 0x14, 0x00}; readCellField reads 16-bit halves back out of this order.
     */
    public static byte[] intToBytes(int integer) {

        byte[] byteArray = new byte[4];
        for (int index = 0; index <= 3; index++) {
            byteArray[index] = (byte)((integer >> (index * 8)) & 0xff);
        }

        return byteArray;

    }

    /**
     * Field 1 rebuilds the upper 16 bits from bytes 2 and 3, and field 2 the lower 16 bits from
     * bytes 0 and 1. With the bytes of 1310730 they give 20 and 10. Any other field number returns
     * 0, and the buffer must hold at least four bytes.
     */
    public int readCellField(byte[] buffer, int field) {
        int fieldInt = 0;

        switch (field) {
        case 1:
            fieldInt = (buffer[2] & 0xff) + ((buffer[3] & 0xff) << 8);
            break;
        case 2:
            fieldInt = (buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8);
            break;
        }

        return fieldInt;
    }


    /**
     * Fills mobileInfoView with cell data from two sources, each behind its own preference: the
     * legacy GsmCellLocation, split according to the network type, and the first entry of
     * getAllCellInfo. When either permission is missing the view shows a prompt instead, and
     * tapping it asks for both. The start button, the refresh button, onResume, a granted
     * permission result and PingTask.publishRows call it, and PingTask copies its text into the
     * run header.
     */
    private void updateMobileInfo() {
        
        // With mobile info switched off the text is cleared before any permission check, so no
        // prompt appears and nothing is read from TelephonyManager.
        if (!prefs.getBoolean("show_mobile_info", true)) {
            mobileInfoView.setText("");
            return;
        }
        
        // Both permissions must be granted. If either is missing the method returns after
        // installing the tap handler, leaving the prompt text in the accent colour.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            mobileInfoView.setText(R.string.locationInfoPermissionTitle);
            mobileInfoView.setTextColor(highlightTextColor);
            mobileInfoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The explanation dialog comes first when the platform reports that a
                        // rationale should be shown for either permission; otherwise the system
                        // request is made at once. The answer reaches onRequestPermissionsResult
                        // under permissionRequestCode.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(ActivityMain.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(ActivityMain.this, Manifest.permission.READ_PHONE_STATE)) {
                            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityMain.this);
                            builder
                                .setTitle(getString(R.string.locationInfoPermissionTitle))
                                .setMessage(getString(R.string.locationInfoPermissionRequest))
                                .setPositiveButton(getString(R.string.requestPermissionOk), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityCompat.requestPermissions(ActivityMain.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
                                        }
                                    })
                                .setNegativeButton(getString(R.string.btnCancel), null)
                                .create()
                                .show();
                        } else {
                            ActivityCompat.requestPermissions(ActivityMain.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
                        }
                    }
                });
            return;
        }

        // Restores the info colour that the permission prompt may have replaced with the accent
        // colour on an earlier call.
        mobileInfoView.setTextColor(infoTextColor);
        String infoString = "";
        String info2String = "";
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        
        if (prefs.getBoolean("show_mobile_info_source_1", true)) {
            infoString = getString(R.string.supportByAppModel);
            // Each branch reads the same GsmCellLocation but splits the cell id differently. Any
            // other network type keeps the supportByAppModel text.
            if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GSM || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS) {
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                if (location != null) {
                    infoString = "LAC: " + location.getLac() + " CID: " + location.getCid();
                }
            } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSDPA || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSUPA || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPA || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_HSPAP) {
                // For UMTS-family networks the 32-bit cell id is split into two 16-bit halves with
                // intToBytes and readCellField. Example: a cell id of 1310730 prints UCID 1310730,
                // RNC 20 and CID 10.
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                if (location != null) {
                    int cid = location.getCid();
                    byte[] cid_bytes = ActivityMain.intToBytes(cid);
                    
                    int rnc = readCellField(cid_bytes, 1);
                    cid = readCellField(cid_bytes, 2);
                    infoString = "LAC: " + location.getLac() + " UCID: " + location.getCid() + "\nRNC: " + rnc + " CID: " + cid;
                }
            } else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
                GsmCellLocation location = (GsmCellLocation) telephonyManager.getCellLocation();
                if (location != null) {
                    // The LTE id is split by 256 with integer division. Example: 65793 gives eNB
                    // 257 and LCID 65793 - 257 * 256 = 1.
                    Integer eNB = location.getCid() / 256;
                    infoString = "LAC: " + location.getLac() + " UCID: " + location.getCid() + "\neNB: " + eNB + " LCID: " + (location.getCid() - eNB * 256);
                }
            }
        }
        
        if (prefs.getBoolean("show_mobile_info_source_2", true)) {
            info2String = getString(R.string.supportByAppAPI);
            // Only the first CellInfo is read. A zero cell id, or a cell of any class other than
            // GSM, LTE or WCDMA, leaves the supportByAppAPI text in place.
            List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
            if (cellInfoList != null && cellInfoList.size() > 0) {
                String cellname = "";
                CellInfo cell = cellInfoList.get(0);
                if (cell instanceof CellInfoGsm) {
                    CellIdentityGsm cid = ((CellInfoGsm) cell).getCellIdentity();
                    if (cid.getCid() != 0) {
                        cellname = "CI " + cid.getCid() +
                            "\nMCC " + cid.getMcc() + " MNC " + cid.getMnc() +
                            "\nLAC " + cid.getLac();
                        info2String = cellname;
                    }
                } else if (cell instanceof CellInfoLte) {
                    CellIdentityLte cid = ((CellInfoLte) cell).getCellIdentity();
                    if (cid.getCi() != 0) {
                        cellname = "CI " + cid.getCi() +
                            "\nMCC " + cid.getMcc() + " MNC " + cid.getMnc() +
                            "\nPCI " + cid.getPci() + "\nTAC " + cid.getTac();
                        info2String = cellname;
                    }
                } else if (cell instanceof CellInfoWcdma) {
                    CellIdentityWcdma cid = ((CellInfoWcdma) cell).getCellIdentity();
                    if (cid.getCid() != 0) {
                        cellname = "CI " + cid.getCid() +
                            "\nMCC " + cid.getMcc() + " MNC " + cid.getMnc() +
                            "\nLAC " + cid.getLac();
                        info2String = cellname;
                    }
                }
            }
        }
        
        // Joins the two texts with a newline when both are non-empty; a source whose preference is
        // off contributes an empty string and is left out, and with both off the view is cleared.
        if (!infoString.equals("") && !info2String.equals("")) {
            mobileInfoView.setText(infoString + "\n" + info2String);
        } else if (!infoString.equals("")) {
            mobileInfoView.setText(infoString);
        } else if (!info2String.equals("")) {
            mobileInfoView.setText(info2String);
        } else {
            mobileInfoView.setText("");
        }
        
    }

    /**
     * Attached to the host, count, interval, timeout and ttl fields, so any change there detaches
     * the form from its profile without touching the values. startEdit and endEdit carry
     * rangeWatcher instead, so editing the sizes keeps the profile link.
     */
    TextWatcher resetWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearForm(false);
            }
        };

    /**
     * Only range mode requires start <= end, and in other modes the button is always re-enabled.
     * Empty or non-numeric text throws in valueOf and is caught, which disables the button in range
     * mode and leaves the colours as they were.
     */
    private void validateRange() {
        try {
            Integer start = Integer.valueOf(startEdit.getText().toString());
            Integer end = Integer.valueOf(endEdit.getText().toString());
            // Example: start 100 and end 56 in range mode disable the button and colour both
            // fields; the same values in ping or traceroute mode keep the button enabled.
            if (start > end && actionType == ActivityMain.actionRange) {
                startButton.setEnabled(false);
                startEdit.setTextColor(highlightTextColor);
                endEdit.setTextColor(highlightTextColor);
            } else {
                startButton.setEnabled(true);
                startEdit.setTextColor(normalTextColor);
                endEdit.setTextColor(normalTextColor);
            }
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            startButton.setEnabled(actionType != ActivityMain.actionRange);
            return;
        }
    }

    /**
     * Rechecks the range on each change of startEdit or endEdit. onNavigationItemSelected also
     * calls validateRange, because the same sizes can be valid in one mode and blocking in
     * another.
     */
    TextWatcher rangeWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateRange();
            }
        };

    /**
     * Chooses one of four dialogs. With saveToFullPro it handles the full upgrade, otherwise the
     * donation, and in both cases an existing purchase leads to a consume confirmation instead of
     * a new purchase. The full-version consume button is handled by ConsumePurchaseClickListener,
     * while the donation consume is written inline and, once its callback reports OK, launches a
     * new donation flow.
     */
    void showPurchaseDialog(boolean saveToFullPro) {
        if (saveToFullPro) {

            if (fullPurchase != null)
            {
                Logger.debug("PAT", "Consume Full");
                // The listener receives this activity, so it can reach the billing client and
                // purchase fields when the Yes button is pressed.
                DialogInterface.OnClickListener purchaseDialogClickListener = new ConsumePurchaseClickListener(this);

                AlertDialog.Builder builderConsume = new AlertDialog.Builder(this);

                builderConsume.setMessage(getString(R.string.consumeConfirmContext));
                builderConsume.setPositiveButton(getString(R.string.btnYes), purchaseDialogClickListener);
                builderConsume.setNegativeButton(getString(R.string.btnCancel), null);
                builderConsume.create().show();
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.upgradeConfirmHeader));
                builder.setMessage(getString(R.string.upgradeConfirmContext));
                builder.setPositiveButton(getString(R.string.btnYes), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {

                            Logger.debug("PAT", "Upgrade button clicked; launching purchase flow for upgrade.");
                            // When billingClient.d() returns false, the internetProblem toast is
                            // shown and no flow is built.
                            if (!billingClient.d()) {
                                Toast.makeText(activityContext, R.string.internetProblem, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The flow is built from fullProduct, which productDetailsListener
                            // fills in after billing setup has succeeded.
                            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.a().b(fullProduct).a());
                            BillingFlowParams billingFlowParams = BillingFlowParams.a().b(productDetailsParamsList).a();
                            BillingResult billingResult = billingClient.e(selfActivity, billingFlowParams);
                            Logger.debug("PAT", "billingResult = " + billingResult);
                        } } );
                builder.setNegativeButton(getString(R.string.btnCancel), null);
                builder.create().show();
            }

        } else {

            if (donatePurchase != null)
            {
                Logger.debug("PAT", "Consume Donate");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(getString(R.string.consumeDonationConfirmContext));
                builder.setPositiveButton(getString(R.string.btnYes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!billingClient.d()) {
                                Toast.makeText(activityContext, R.string.internetProblem, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The request carries the purchase token taken from donatePurchase,
                            // and the listener below decides what happens after the reply.
                            ConsumeRequest consumeParams = ConsumeRequest.newBuilder().setPurchaseToken(donatePurchase.d()).build();
                            ConsumeListener listener = new ConsumeListener() {
                                @Override
                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                    // On OK the stored isDonated flag is cleared with commit,
                                    // which writes synchronously, and donatePurchase is forgotten
                                    // before a new donation flow starts; any other result leaves
                                    // both as they were.
                                    if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                                        prefsEditor.putBoolean("isDonated", false);
                                        prefsEditor.commit();
                                        donatePurchase = null;
                                        launchDonateFlow();
                                    }
                                }
                            };

                            billingClient.b(consumeParams, listener);
                        }
                    });
                builder.setNegativeButton(getString(R.string.btnCancel), null);
                builder.create().show();

            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.donationConfirmHeader));
                builder.setMessage(getString(R.string.donationConfirmContext));
                builder.setPositiveButton(getString(R.string.btnYes), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
                            Logger.debug("PAT","Upgrade button clicked; launching purchase flow for upgrade.");
                            // The new-donation button goes straight to launchDonateFlow, which
                            // repeats the billingClient.d() check used by the upgrade button.
                            launchDonateFlow();
                        } } );
                builder.setNegativeButton(getString(R.string.btnCancel), null);
                builder.create().show();

            }

        }
    }

    /**
     * Handles drawer items and also the start button's popup, through onPopupMenuItemSelected, and
     * the stored mode, through onResume. The three action items store the new actionType, swap the
     * start icon only when no run is in progress, rerun validateRange and show the card for the
     * mode: the range card for range, the ping card for ping, and neither for traceroute.
     * Whichever item was chosen, the drawer is closed and true is returned.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.navSettings) {
            Intent apref = new Intent(this, ActivityPreference.class);
            startActivity(apref);
        } else if (id == R.id.navMarketCheck) {
            Intent rateApp = new Intent(Intent.ACTION_VIEW);
            rateApp.setData(Uri.parse("market://details?id=com.ixnolor.pingtrace"));
            startActivity(rateApp);
        } else if (id == R.id.navDonate) {
            showPurchaseDialog(false);
        } else if (id == R.id.navUpgrade) {
            showPurchaseDialog(true);
        } else if (id == R.id.navUpgradeOut) {
            showPurchaseDialog(true);
        } else if (id == R.id.navPing) {
            actionType = actionPing;
            prefsEditor.putInt("actionType", actionType);
            prefsEditor.apply();
            // During a run the button shows the stop icon, so the mode icon is only set while the
            // progress bar is hidden; PingTask restores the icon for the current actionType when
            // it ends.
            if (progressBar.getVisibility() == View.GONE) {
                startButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            }
            validateRange();
            rangeCard.setVisibility(View.GONE);
            pingCard.setVisibility(View.VISIBLE);
        } else if (id == R.id.navRange) {
            actionType = actionRange;
            prefsEditor.putInt("actionType", actionType);
            prefsEditor.apply();
            if (progressBar.getVisibility() == View.GONE) {
                startButton.setImageResource(R.drawable.ic_swap_horiz_white_24dp);
            }
            validateRange();
            rangeCard.setVisibility(View.VISIBLE);
            pingCard.setVisibility(View.GONE);
        } else if (id == R.id.navTracert) {
            actionType = actionTraceroute;
            prefsEditor.putInt("actionType", actionType);
            prefsEditor.apply();
            if (progressBar.getVisibility() == View.GONE) {
                startButton.setImageResource(R.drawable.ic_trending_flat_white_24dp);
            }
            validateRange();
            rangeCard.setVisibility(View.GONE);
            pingCard.setVisibility(View.GONE);
        }

        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The start button's popup menu uses the drawer's action ids, so a choice there switches the
     * action and is checked in the drawer.
     */
    void onPopupMenuItemSelected(MenuItem item) {
        navigationView.setCheckedItem(item.getItemId());
        onNavigationItemSelected(item);
    }

    /**
     * Back first closes an open drawer. On layouts without resultsPanel it then returns from the
     * input panel to the history panel through the history tab's click handler; otherwise the
     * default back handling runs.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (inputPanel.getVisibility() == View.VISIBLE && resultsPanel == null) {
                historyTabButton.callOnClick();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The "address" or "host (address)" text of a reply row, after "rom " and up to ": ", or up
     * to " icmp_seq" in an error row ("From <address> icmp_seq=1 Time to live exceeded"), or null
     * in any other row, such as a comment "from home". Both context menu methods parse with it,
     * so the offered items and the extracted text match.
     */
    private String replyAddress(String message) {
        int positionFrom = message.indexOf("rom ");
        if (positionFrom < 0) return null;
        // The search for the end starts after "rom ", so a ": " earlier in the line cannot be
        // taken; with neither ": " nor " icmp_seq" after it, the row yields null.
        int positionTo = message.indexOf(": ", positionFrom + 4);
        if (positionTo < 0) positionTo = message.indexOf(" icmp_seq", positionFrom + 4);
        return positionTo < 0 ? null : message.substring(positionFrom + 4, positionTo);
    }

    /**
     * Acts on the ids added by onCreateContextMenu. The four copy and use ids reread the pressed
     * result row through resultCursor, pick either the address or the host name, and then copy it
     * to the clipboard or put it into the host field. The history ids show a session, fill the
     * profile filter, or delete entries after a confirmation dialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == menuCopyResultText || item.getItemId() == menuUseResultText || item.getItemId() == menuCopyTarget || item.getItemId() == menuUseTarget) {
            if (resultCursor.moveToPosition(info.position)) {
                String message = resultCursor.getString(resultCursor.getColumnIndexOrThrow("value"));
                int positionFrom;
                int positionTo;

                String address = replyAddress(message);
                if (address != null) {

                    if (item.getItemId() == menuCopyResultText || item.getItemId() == menuUseResultText) {
                        if (address.contains("(")) {
                            positionFrom = address.indexOf("(");
                            positionTo = address.indexOf(")", address.indexOf("("));
                            address = address.substring(positionFrom + 1, positionTo);
                        }
                    } else {
                        // The target items exist only for the "host (address)" form, so "(" is present
                        // here, and the host name is everything before the space before it.
                        positionTo = address.indexOf("(");
                        address = address.substring(0, positionTo).trim();
                    }

                    if (item.getItemId() == menuCopyTarget || item.getItemId() == menuCopyResultText) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Ping&Trace", address);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(activityContext, "Copied '" + address + "'", Toast.LENGTH_SHORT).show();
                    } else {
                        // setText on the host field fires resetWatcher, so using a result also
                        // detaches the form from its profile.
                        targetHostEdit.setText(address);
                        targetHostEdit.setSelection(targetHostEdit.getText().length());
                    }

                } else if (message.startsWith("PING ")) {
                    if (item.getItemId() == menuCopyResultText || item.getItemId() == menuUseResultText) {
                        positionFrom = message.indexOf("(");
                        positionTo = message.indexOf(")");
                        address = message.substring(positionFrom + 1, positionTo);
                    } else {
                        positionFrom = message.indexOf(" ");
                        positionTo = message.indexOf(" ", positionFrom + 1);
                        // ping6 writes "PING ::1(::1) ...", with no space before "("
                        if (message.indexOf("(") > positionFrom && message.indexOf("(") < positionTo) {
                            positionTo = message.indexOf("(");
                        }
                        address = message.substring(positionFrom + 1, positionTo);
                    }

                    if (item.getItemId() == menuCopyTarget || item.getItemId() == menuCopyResultText) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Ping&Trace", address);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(activityContext, "Copied '" + address + "'", Toast.LENGTH_SHORT).show();
                    } else {
                        targetHostEdit.setText(address);
                        targetHostEdit.setSelection(targetHostEdit.getText().length());
                    }
                }
            }

            return true;
        }

        // Shows profileEdit filled with the session's profile column; the field's watcher then
        // calls refreshHistory, which filters the list by that text. Without isPurchased only a
        // toast is shown.
        if (item.getItemId() == menuShowProfile) {
            if (prefs.getBoolean("isPurchased", false)) {
                Cursor cursor = historyAdapter.getCursor();
                if (cursor.moveToPosition(info.position)) {

                    profileEdit.setVisibility(View.VISIBLE);
                    profileEdit.setText(cursor.getString(cursor.getColumnIndexOrThrow("profile")));
                }
            } else {
                Toast.makeText(activityContext, R.string.canUseOnFullVersion, Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        // Page position + 1 matches history row position because page 0 holds the live run; the
        // input tab is then selected, as a plain history item click does.
        if (item.getItemId() == menuShowResult) {
            resultsPager.setCurrentItem(info.position + 1, false);
            inputTabButton.callOnClick();
            return true;
        }

        if (item.getItemId() == menuClearHistory) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);

            confirmDialog.setTitle(getString(R.string.clearHistoryConfirm) + "?");
            // The Yes label sits on the negative button and Cancel on the positive one; the log is
            // cleared only from the Yes button, and the list is reloaded afterwards.
            confirmDialog.setNegativeButton(getString(R.string.btnYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        database.clearLog();
                        refreshHistory();
                    }
                });
            confirmDialog.setPositiveButton(getString(R.string.btnCancel), null);

            AlertDialog alert = confirmDialog.create();
            alert.show();
            return true;
        }

        if (item.getItemId() == menuDeleteEntry) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
            confirmDialog.setTitle(getString(R.string.deleteHistoryConfirm) + "?");
            confirmDialog.setNegativeButton(getString(R.string.btnYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // info.id is the adapter's item id for the pressed row, so the entry is
                        // removed by id rather than by its position in the list.
                        database.deleteLogEntry(info.id);
                        refreshHistory();
                    }
                });
            confirmDialog.setPositiveButton(getString(R.string.btnCancel), null);

            AlertDialog alert = confirmDialog.create();
            alert.show();
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the menu for the pressed row. The history list gets four fixed items. A results list,
     * with id listViewLog2, gets items from the row's text: reply and error lines with an address
     * get the two result-text items, plus the two host items when the text has the "host
     * (address)" form, and a PING header gets all four; other rows get no items.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (v == findViewById(R.id.historyListView)) {
            menu.add(0, menuShowResult, 0, getString(R.string.showSelectedSession));
            menu.add(0, menuShowProfile, 0, getString(R.string.showSelectedProfile));
            menu.add(0, menuDeleteEntry, 0, getString(R.string.deleteHistoryConfirm));
            menu.add(0, menuClearHistory, 0, getString(R.string.clearHistoryConfirm));
        } else if (v.getId() == R.id.listViewLog2) {
            String message;
            // The cursor is taken from the list's tag and kept in resultCursor, because
            // onContextItemSelected only receives the position and must reread the same row.
            resultCursor = (Cursor) v.getTag();
            if (resultCursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position)) {
                message = resultCursor.getString(resultCursor.getColumnIndexOrThrow("value"));
                String address = replyAddress(message);
                if (address != null) {
                    menu.add(0, menuCopyResultText, 0, R.string.copyResultOnlyAIP);
                    menu.add(0, menuUseResultText, 0, R.string.useResultOnlyAIP);
                    if (address.contains("(")) {
                        menu.add(0, menuCopyTarget, 0, R.string.copyResultAIP);
                        menu.add(0, menuUseTarget, 0, R.string.useResultAIP);
                    }
                } else if (message.startsWith("PING ")) {
                    menu.add(0, menuCopyResultText, 0, R.string.copyResultOnlyAIP);
                    menu.add(0, menuUseResultText, 0, R.string.useResultOnlyAIP);
                    menu.add(0, menuCopyTarget, 0, R.string.copyResultAIP);
                    menu.add(0, menuUseTarget, 0, R.string.useResultAIP);
                }
            }
        }
    }

    /**
     * Sets up the screen in a fixed order: preferences, orientation and theme, then
     * setContentView, theme colours, the billing client and database, the drawer and stored mode,
     * the history list, the form fields with their watchers, the tab buttons and the results
     * pager, and finally restoreForm(1, 0). setTheme has to run before setContentView for the
     * theme to apply to the inflated layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;
        selfActivity = this;

        Logger.debug("PAT", "start");

        // Preference defaults from R.xml.default_settings are applied with readAgain false, so
        // values already stored are left as they are.
        PreferenceManager.setDefaultValues(this, "default", Context.MODE_PRIVATE, R.xml.default_settings, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Pixels divided by density give dp: 1080 px at a density of 2.625 is about 411 dp.
        screenHeightDp = metrics.heightPixels / metrics.density;
        screenWidthDp = metrics.widthPixels / metrics.density;

        // The landscape preference is honoured only when the longer side exceeds 820 dp; otherwise
        // portrait is forced. onResume repeats the check, so a changed preference applies on
        // return from the settings screen.
        if (Math.max(screenHeightDp, screenWidthDp) > 820 && prefs.getBoolean("landscape", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        themeValue = prefs.getString("theme", "0");
        if (themeValue.equals("0")) {
            // Theme "0" follows the system night mode. An undefined night mode matches neither
            // case and keeps the theme from the manifest, as does any stored value other than "0"
            // to "3".
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
            {
                setTheme(R.style.ActivityStyleDark);
                break;
            }
            case Configuration.UI_MODE_NIGHT_NO:
            {
                setTheme(R.style.ActivityStyleDefault);
                break;
            }
            }
        } else if (themeValue.equals("1")) {
            setTheme(R.style.ActivityStyleDefault);
        } else if (themeValue.equals("2")) {
            setTheme(R.style.ActivityStyleDark);
        } else if (themeValue.equals("3")) {
            setTheme(R.style.ActivityStyleBlack);
        }

        setContentView(R.layout.activity_main);

        // Colours are read after setTheme so they come from the chosen theme; the immutable colour
        // resources are used when an attribute is not defined in that theme.
        TypedArray typedArray = obtainStyledAttributes(new int[] { R.attr.secondaryTextColor });
        normalTextColor = typedArray.getColor(0, getResources().getColor(R.color.immutableSecondaryTextColor));
        typedArray.recycle();
        typedArray = obtainStyledAttributes(new int[] { com.google.android.material.R.attr.colorAccent });
        highlightTextColor = typedArray.getColor(0, getResources().getColor(R.color.immutableAccentColor));
        typedArray.recycle();
        typedArray = obtainStyledAttributes(new int[] { R.attr.infoTextColor });
        infoTextColor = typedArray.getColor(0, getResources().getColor(R.color.immutableInfoTextColor));
        typedArray.recycle();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The client is created with purchaseUpdateListener and then handed billingStateListener;
        // the product and purchase queries start from that listener's onSetupFinished.
        billingClient = BillingClient.f(selfActivity).d(purchaseUpdateListener).b().a();

        billingClient.i(billingStateListener);

        database = new PingDatabase(this);

        // The database is opened here and closed in onDestroy; every history, profile and log call
        // below needs it open.
        database.open();

        FloatingActionButton fab = findViewById(R.id.fab);
        // -1 marks that no profile is loaded until restoreForm at the end of onCreate finds one.
        currentProfileId = -1;
        fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.navView);
        navigationView.setNavigationItemSelectedListener(this);

        // Here the stored mode only checks the drawer item; the cards, the start icon and
        // validateRange are applied when onResume passes the same mode to
        // onNavigationItemSelected.
        actionType = prefs.getInt("actionType", actionPing);
        if (actionType == actionPing) {
            navigationView.setCheckedItem(R.id.navPing);
        } else if (actionType == actionRange) {
            navigationView.setCheckedItem(R.id.navRange);
        } else if (actionType == actionTraceroute) {
            navigationView.setCheckedItem(R.id.navTracert);
        }

        // isPurchased comes from the last purchase query; purchasesListener makes the same menu
        // changes when it finds the full product.
        if (prefs.getBoolean("isPurchased", false)) {
            navigationView.getMenu().findItem(R.id.navUpgradeOut).setVisible(true);
            navigationView.getMenu().findItem(R.id.navUpgrade).setEnabled(false);
            navigationView.getMenu().findItem(R.id.navUpgrade).setVisible(false);
        } else {
            navigationView.getMenu().findItem(R.id.navUpgrade).setEnabled(true);
            navigationView.getMenu().findItem(R.id.navUpgrade).setVisible(true);
        }

        historyListView = findViewById(R.id.historyListView);
        registerForContextMenu(historyListView);
        // History row position maps to pager page position + 1, since page 0 holds the live run.
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                    resultsPager.setCurrentItem(position + 1, false);
                    inputTabButton.callOnClick();
                }
            });

        // The adapter starts without a cursor; the first cursor is set near the end of onCreate,
        // once profileEdit has been found, because its text is the filter.
        historyAdapter = new PingLogAdapter(this, null, true);
        historyListView.setAdapter(historyAdapter);
        historyListView.setEmptyView(findViewById(R.id.emptyHistory));

        progressBar = findViewById(R.id.progressBar);

        commentToggleButton = findViewById(R.id.toggleComment);
        commentToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without isPurchased the comment field stays hidden and a toast is shown
                    // instead.
                    if (prefs.getBoolean("isPurchased", false)) {
                        commentEdit.setVisibility(commentEdit.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    } else {
                        Toast.makeText(activityContext, R.string.canUseOnFullVersion, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        numOnlySwitch = findViewById(R.id.numOnlySwitch);
        // Writes the switch state to num_only on each change; restoreForm setting the switch
        // triggers it as well, so a loaded profile's value also reaches the preference.
        numOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        prefsEditor.putBoolean("num_only", true);
                    } else {
                        prefsEditor.putBoolean("num_only", false);
                    }
                    prefsEditor.apply();
                }
            });

        ipv6Switch = findViewById(R.id.ipvSwitch);

        profileToggleButton = findViewById(R.id.toggleProfile);
        profileToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefs.getBoolean("isPurchased", false)) {
                        profileEdit.setVisibility(profileEdit.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                    } else {
                        Toast.makeText(activityContext, R.string.canUseOnFullVersion, Toast.LENGTH_SHORT).show();
                    }
                }
            });

        clearProfileButton = findViewById(R.id.clearProfileButton);
        clearProfileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearForm(true);
                }
            });

        startButton = findViewById(R.id.startButton);
        // A long press opens start_button_menu, and its clicks go to PopupMenuItemListener, which
        // is built with this activity.
        startButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    PopupMenu popup = new PopupMenu(activityContext, view);
                    // force the popup to show item icons through its internal helper
                    try {
                        Field[] fields = popup.getClass().getDeclaredFields();
                        for (Field field : fields) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popup);
                                Class< ? > classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // If the popup's field or the setForceShowIcon method is not found, the
                        // exception lands here and the menu opens without icons.
                        e.printStackTrace();
                    }
                    popup.inflate(R.menu.start_button_menu);

                    popup.setOnMenuItemClickListener(new PopupMenuItemListener(selfActivity));
                    popup.show();
                    return true;
                }
            });

        startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The same button stops a run. While the progress bar is visible it only sets
                    // cancelRequested and disables itself; PingTask checks the flag and re-enables
                    // the button in onPostExecute or onCancelled.
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        cancelRequested = true;
                        startButton.setEnabled(false);
                    } else {
                        // Mobile info is refreshed first, so the radio text that PingTask copies
                        // into the run header is current.
                        updateMobileInfo();

                        int startVal;
                        int endVal;

                        String execString = "/system/bin/ping";

                        if (ipv6Switch.isChecked()) {

                            execString = "/system/bin/ping6";

                        }

                        // Ping mode builds one command. Example with count 4, size 56, interval
                        // 1.0, timeout 1, ttl 64, option_p and host h: "/system/bin/ping -c 4 -s
                        // 56 -i 1.0 -W 1 -t 64 -M dont h". An empty count falls back to -c 3, and
                        // any other empty field drops its option.
                        if (actionType == actionPing) {
                            commandLines = new String[1];

                            commandLines[0] = execString;

                            if (!countEdit.getText().toString().isEmpty()) {
                                commandLines[0] += " -c " + countEdit.getText().toString();
                            } else {
                                commandLines[0] += " -c 3";
                            }

                            if (!startEdit.getText().toString().isEmpty()) {
                                commandLines[0] += " -s " + startEdit.getText().toString();
                            }

                            if (!intervalEdit.getText().toString().isEmpty()) {
                                commandLines[0] += " -i " + intervalEdit.getText().toString();
                            }

                            if (!timeoutEdit.getText().toString().isEmpty()) {
                                commandLines[0] += " -W " + timeoutEdit.getText().toString();
                            }

                            if (!ttlEdit.getText().toString().isEmpty()) {
                                commandLines[0] += " -t " + ttlEdit.getText().toString();
                            }

                            if (numOnlySwitch.isChecked()) commandLines[0] += " -n";

                            // The three radio buttons map to the -M values do, dont and want; with
                            // none checked no -M option is added.
                            switch (protocolOptionGroup.getCheckedRadioButtonId()) {
                            case R.id.option_r:
                                commandLines[0] += " -M do";
                                break;
                            case R.id.option_p:
                                commandLines[0] += " -M dont";
                                break;
                            case R.id.option_q:
                                commandLines[0] += " -M want";
                                break;
                            }

                            if (!targetHostEdit.getText().toString().isEmpty()) {
                                commandLines[0] += " " + targetHostEdit.getText().toString();
                            }

                        } else if (actionType == actionRange) {
                            // parseInt throws NumberFormatException on empty or non-numeric start
                            // or end text, for which validateRange disables the button.
                            startVal = Integer.parseInt(startEdit.getText().toString());
                            endVal = Integer.parseInt(endEdit.getText().toString());
                            // Range mode builds one single-packet command per size from start to
                            // end inclusive: 56 to 58 gives three commands with -s 56, -s 57 and
                            // -s 58, each carrying the interval, timeout, ttl, -n and -M options.
                            // The count field is not used here.
                            if (endVal >= startVal) {
                                // Without isPurchased an IPv6 range wider than 50 sizes is cut to
                                // 50 commands, with a toast. Example: 56 to 200 becomes 56 to 105,
                                // and 105 - 56 + 1 = 50.
                                if (ipv6Switch.isChecked() && endVal - 49 > startVal && !prefs.getBoolean("isPurchased", false)) {
                                    endVal = startVal + 49;
                                    Toast.makeText(getApplicationContext(), R.string.canUseIPv6PingRestrict, Toast.LENGTH_SHORT).show();
                                }
                                commandLines = new String[endVal - startVal + 1];
                                for (int i = startVal; i <= endVal; i++) {
                                    commandLines[i - startVal] = execString;
                                    commandLines[i - startVal] += " -c 1";
                                    commandLines[i - startVal] += " -s " + i;
                                    if (!intervalEdit.getText().toString().isEmpty()) {
                                        commandLines[i - startVal] += " -i " + intervalEdit.getText().toString();
                                    }
                                    if (!timeoutEdit.getText().toString().isEmpty()) {
                                        commandLines[i - startVal] += " -W " + timeoutEdit.getText().toString();
                                    }

                                    if (!ttlEdit.getText().toString().isEmpty()) {
                                        commandLines[i - startVal] += " -t " + ttlEdit.getText().toString();
                                    }

                                    if (numOnlySwitch.isChecked()) commandLines[i - startVal] += " -n";

                                    switch (protocolOptionGroup.getCheckedRadioButtonId()) {
                                    case R.id.option_r:
                                        commandLines[i - startVal] += " -M do";
                                        break;
                                    case R.id.option_p:
                                        commandLines[i - startVal] += " -M dont";
                                        break;
                                    case R.id.option_q:
                                        commandLines[i - startVal] += " -M want";
                                        break;
                                    }

                                    if (!targetHostEdit.getText().toString().isEmpty()) {
                                        commandLines[i - startVal] += " " + targetHostEdit.getText().toString();
                                    }
                                }
                            } else {
                                // A reversed range puts the rangeParametersInvalid text in the one
                                // entry instead of a command.
                                commandLines = new String[1];
                                commandLines[0] = getString(R.string.rangeParametersInvalid);
                            }

                        } else if (actionType == actionTraceroute) {
                            // Traceroute builds one single-packet command per hop with -t set to
                            // the hop number from 1 up; a filled TTL field sets the hop count in
                            // place of 30. Example: ttl 3 gives commands with -t 1, -t 2 and -t 3,
                            // plus the size, interval, timeout, -n and -M options as in ping mode.
                            int commandsCount = 30;

                            if (!ttlEdit.getText().toString().isEmpty()) {
                                commandsCount = Integer.parseInt(ttlEdit.getText().toString());
                            }

                            commandLines = new String[commandsCount];

                            for (int i = 0; i < commandsCount; i++) {

                                commandLines[i] = execString + " -t " + (i + 1) + " ";
                                commandLines[i] += " -c 1";

                                if (!startEdit.getText().toString().isEmpty()) {
                                    commandLines[i] += " -s " + startEdit.getText().toString();
                                }

                                if (!intervalEdit.getText().toString().isEmpty()) {
                                    commandLines[i] += " -i " + intervalEdit.getText().toString();
                                }

                                if (!timeoutEdit.getText().toString().isEmpty()) {
                                    commandLines[i] += " -W " + timeoutEdit.getText().toString();
                                }

                                if (numOnlySwitch.isChecked()) commandLines[i] += " -n";

                                switch (protocolOptionGroup.getCheckedRadioButtonId()) {
                                case R.id.option_r:
                                    commandLines[i] += " -M do";
                                    break;
                                case R.id.option_p:
                                    commandLines[i] += " -M dont";
                                    break;
                                case R.id.option_q:
                                    commandLines[i] += " -M want";
                                    break;

                                }

                                if (!targetHostEdit.getText().toString().isEmpty()) {
                                    commandLines[i] += " " + targetHostEdit.getText().toString();
                                }

                            }
                        }

                        // The run starts only from InterfaceListTask's showInterfaces, after the
                        // interface text has been refreshed, so the header rows that PingTask
                        // copies from networkInfoView are current.
                        pendingRun = true;
                        new InterfaceListTask().execute(new Void[0]);
                    }
                }
            });

        rangeCard = findViewById(R.id.RangeCardView);
        pingCard = findViewById(R.id.PingCardView);
        numOnlyCard = findViewById(R.id.NumOnlyCardView);
        ttlCard = findViewById(R.id.TTLCardView);
        ipVersionCard = findViewById(R.id.IPversionCardView);

        profileNameView = findViewById(R.id.profileNameView);

        helpView = findViewById(R.id.helpView);
        // Tapping the help text opens a dialog with a single button and no further action.
        helpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
                    builder.setTitle(activityContext.getString(R.string.helpDialogHeader));
                    builder.setMessage(R.string.helpDialogMessage);
                    builder.setPositiveButton(activityContext.getString(R.string.requestPermissionOk), null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

        resultsListView = findViewById(R.id.resultsListView);
        resultsPager = findViewById(R.id.resultsPager);

        historyPanel = findViewById(R.id.history_panel);
        inputPanel = findViewById(R.id.inputPanel);
        resultsPanel = findViewById(R.id.resultsPanel);
        interfacePanel = findViewById(R.id.interface_panel);

        refreshButton = findViewById(R.id.refreshInfoButton);
        toggleDetailsButton = findViewById(R.id.toggleDetails);
        mobileInfoView = findViewById(R.id.mobileInfoView);
        networkInfoView = findViewById(R.id.ipListTextView);

        targetHostEdit = findViewById(R.id.targetHostEdit);
        // The keyboard's Next action on the host field starts a run exactly as a tap on the start
        // button would.
        targetHostEdit.addTextChangedListener(resetWatcher);
        targetHostEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    switch (actionId) {
                    case EditorInfo.IME_ACTION_NEXT:
                        startButton.callOnClick();
                        return true;
                    default:
                        return false;
                    }
                }
            });
        commentEdit = findViewById(R.id.commentEdit);
        endEdit = findViewById(R.id.endEdit);
        // Start and end sizes get rangeWatcher only, so editing them checks the range but keeps
        // the loaded profile.
        endEdit.addTextChangedListener(rangeWatcher);
        countEdit = findViewById(R.id.countEdit);
        countEdit.addTextChangedListener(resetWatcher);
        intervalEdit = findViewById(R.id.intervalEdit);
        intervalEdit.addTextChangedListener(resetWatcher);
        startEdit = findViewById(R.id.startEdit);
        startEdit.addTextChangedListener(rangeWatcher);
        timeoutEdit = findViewById(R.id.timeoutEdit);
        timeoutEdit.addTextChangedListener(resetWatcher);
        ttlEdit = findViewById(R.id.ttlEdit);
        ttlEdit.addTextChangedListener(resetWatcher);
        profileEdit = findViewById(R.id.profileEdit);
        // Each change of the filter text reloads the history; refreshHistory only applies the text
        // when isPurchased is set.
        profileEdit.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    refreshHistory();
                }
            });

        historyTabButton = findViewById(R.id.historyTabButton);
        // Both tab buttons recolour themselves; they swap the history and input panels only on
        // layouts without resultsPanel, and the history tab reloads the list before showing it.
        historyTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    historyTabButton.setTextColor(highlightTextColor);
                    inputTabButton.setTextColor(normalTextColor);
                    if (resultsPanel == null) {
                        refreshHistory();
                        historyPanel.setVisibility(View.VISIBLE);
                        inputPanel.setVisibility(View.GONE);
                    }
                }
            });
        historyTabButton.setTextColor(highlightTextColor);

        inputTabButton = findViewById(R.id.inputTabButton);
        inputTabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    inputTabButton.setTextColor(highlightTextColor);
                    historyTabButton.setTextColor(normalTextColor);
                    if (resultsPanel == null) {
                        historyPanel.setVisibility(View.GONE);
                        inputPanel.setVisibility(View.VISIBLE);
                    }
                }
            });

        protocolOptionGroup = findViewById(R.id.protocolOptionGroup);

        // Moves the accent colour from the previously checked radio button to the newly checked
        // one.
        protocolOptionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    if (selectedOptionRadio != null) {
                        selectedOptionRadio.setTextColor(normalTextColor);
                    }

                    selectedOptionRadio = group.findViewById(checkedId);

                    selectedOptionRadio.setTextColor(highlightTextColor);
                }

            });

        // option_p is checked after the listener is set, so it starts highlighted; restoreForm may
        // pick another option at the end of onCreate.
        protocolOptionGroup.check(R.id.option_p);
        // pendingRun is false for this tap unless a run is waiting, so the task usually only
        // refreshes the interface text.
        networkInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new InterfaceListTask().execute(new Void[0]);
                }
            });

        // Refreshes both info texts without starting a run.
        refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new InterfaceListTask().execute(new Void[0]);
                    updateMobileInfo();
                }
            });

        // Hides or shows the two info texts and the refresh button together, and swaps the toggle
        // icon to match.
        toggleDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (detailsVisible) {
                        networkInfoView.setVisibility(View.GONE);
                        mobileInfoView.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.GONE);
                        toggleDetailsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_list_white_24dp));
                        detailsVisible = false;
                    } else {
                        networkInfoView.setVisibility(View.VISIBLE);
                        mobileInfoView.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.VISIBLE);
                        toggleDetailsButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_unfold_less_white_24dp));
                        detailsVisible = true;
                    }
                }
            });

        // The first load uses getLogs with the current filter text, whatever the purchase state;
        // later loads go through refreshHistory, which checks isPurchased.
        historyAdapter.swapCursor(database.getLogs(profileEdit.getText().toString()));
        resultsPagerAdapter = new SessionListAdapter(this, historyAdapter.getCursor());
        resultsPager.setAdapter(resultsPagerAdapter);
        // Page 0 holds the live run and page n shows history row n - 1. Each page change selects
        // that history row and rebuilds the share intent from the page's rows; a session cursor
        // from getSessionLogs is closed once updateShareIntent has read it.
        resultsPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                public void onPageSelected(int position) {
                    if (position > 0) {
                        historyListView.setSelection((position - 1));
                    }

                    if (position == 0) {
                        updateShareIntent(resultsPagerAdapter.getAdapterCursor());
                    } else {
                        Cursor sessionLogs = resultsPagerAdapter.getSessionLogs(position);
                        updateShareIntent(sessionLogs);
                        sessionLogs.close();
                    }

                    super.onPageSelected(position);
                }
            });
        // Refills the form from the database; with no rows the values from the layout and the
        // defaults set above stay.
        restoreForm(1, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Find Share menu item
        MenuItem shareItem = menu.findItem(R.id.shareItem);

        // shareProvider stays null when the item has no ShareActionProvider, and updateShareIntent
        // then returns without doing anything.
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

        if (shareProvider != null) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareDefaultText));
            intent.setType("text/*");
            shareProvider.setShareIntent(intent);

            shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

                    @Override
                    public boolean onShareTargetSelected(ShareActionProvider shareable, Intent intent) {
                        // A text longer than 110000 characters only triggers a warning toast;
                        // updateShareIntent stops adding rows once its text reaches that length.
                        if (intent.getStringExtra(Intent.EXTRA_TEXT).length() > 110000) {
                            Toast.makeText(activityContext, getString(R.string.shareIntentTooHeavy), Toast.LENGTH_SHORT).show();
                        }

                        return false;
                    }

                });

        }

        // With isDonated the donate item is hidden and disabled in the action bar.
        if (prefs.getBoolean("isDonated", false)) {
            MenuItem donateItem = menu.findItem(R.id.menuDonate);
            donateItem.setEnabled(false);
            donateItem.setVisible(false);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The database is closed here; after this, billingClient.c() is called on the client
        // created in onCreate.
        if (database != null) {
            database.close();

        }

        billingClient.c();

    }

    /**
     * Handles the action bar. The share item returns at once because its provider does the work,
     * donate opens the donation dialog, and the save and load items open profile dialogs; after
     * showing the load dialog the method falls through to the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.shareItem) {
            return true;
		} else if (id == R.id.menuDonate) {
            showPurchaseDialog(false);
            return true;
        } else if (id == R.id.menuSaveProfile) {
            androidx.appcompat.app.AlertDialog.Builder confirmDialog = new androidx.appcompat.app.AlertDialog.Builder(this);

            confirmDialog.setTitle(R.string.saveProfile);

            final EditText input = new EditText(this);
            final CheckBox check = new CheckBox(this);
            check.setText(R.string.confSaveOnlyData);
            check.setChecked(true);

            // The checkbox picks between a new id from database.nextProfileId when checked and
            // overwriting currentProfileId when unchecked; with no profile loaded it stays checked
            // and disabled, since -1 is no id to overwrite.
            if (currentProfileId == -1) check.setEnabled(false);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
                );
            input.setLayoutParams(lp);
            // The name field starts with the loaded profile's name, and is empty when no profile
            // is loaded.
            input.append(profileNameView.getText().toString());
            input.setHint(R.string.nameHint);
            check.setLayoutParams(lp);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(lp);
            layout.addView(input);
            layout.addView(check);

            confirmDialog.setView(layout);

            confirmDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String profileName = input.getText().toString();
                        
                        // An empty name only shows a toast and saves nothing.
                        if (profileName.equals("")) {
                            Toast.makeText(getApplicationContext(), getString(R.string.emptyNameError), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Integer lastId;
                        
                        if (check.isChecked()) {
                            lastId = database.nextProfileId();
                        } else {
                            lastId = currentProfileId;
                        }
                        
                        // TYPE_EXTRA_R is kept for option_r and for no selection; restoreForm maps
                        // the stored value back to the radio buttons.
                        Integer commandFlags = PingDatabase.TYPE_EXTRA_R;
                        switch (protocolOptionGroup.getCheckedRadioButtonId()) {
                        case R.id.option_p:
                            commandFlags = PingDatabase.TYPE_EXTRA_P;
                            break;
                        case R.id.option_q:
                            commandFlags = PingDatabase.TYPE_EXTRA_Q;
                            break;
                        }

                        database.saveProfile(lastId, profileName, targetHostEdit.getText().toString(),
                                              countEdit.getText().toString(), startEdit.getText().toString(),
                                              intervalEdit.getText().toString(), timeoutEdit.getText().toString(),
                                              commandFlags, 1,
                                              endEdit.getText().toString(),
                                              ipv6Switch.isChecked(),
                                              numOnlySwitch.isChecked(),
                                              ttlEdit.getText().toString());

                        // After saving, the form is reloaded with restoreForm(1, 0), the same call
                        // onCreate uses.
                        restoreForm(1, 0);
                    }
                });

            confirmDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

            confirmDialog.show();
            return true;
        } else if (id == R.id.menuLoadProfile) {
            androidx.appcompat.app.AlertDialog.Builder confirmDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
            TextView customTitle = new TextView(this);
            customTitle.setText(getText(R.string.deleteLoadProfileTitle));
            customTitle.setPadding(10, 10, 10, 10);
            customTitle.setGravity(Gravity.CENTER);
            customTitle.setTextColor(normalTextColor);
            customTitle.setTextSize(20);
            confirmDialog.setCustomTitle(customTitle);

            final ListView list = new ListView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
                );
            list.setLayoutParams(lp);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setSelector(R.color.immutableListItemSelector);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(lp);
            layout.addView(list);

            CursorAdapter profileListAdapter = new ProfileListAdapter(this, null, false);
            list.setAdapter(profileListAdapter);

            // A one-element array lets the click listener store the chosen row id for the dialog
            // buttons; it stays null until a row is tapped.
            final Long[] id_selected = new Long[1];
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                        id_selected[0] = id;
                    }
                });

            Cursor cursor = database.getProfileTable();
            // The cursor is advanced once only to test for a row; the adapter then positions the
            // cursor itself, and with no rows the dialog shows the emptyListError message instead
            // of the list.
            if (cursor != null && cursor.moveToNext()) {
                profileListAdapter.swapCursor(cursor);
                confirmDialog.setView(layout);
            } else {
                confirmDialog.setMessage(R.string.emptyListError);
            }

            confirmDialog.setPositiveButton(R.string.loadProfile, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The chosen list id is turned into a profile id by database.getProfileId
                        // and loaded with active set to 0.
                        restoreForm(0, database.getProfileId(id_selected));
                    }
                });
            confirmDialog.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            confirmDialog.setNeutralButton(R.string.deleteProfile, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deleting does not touch the form, so a loaded profile's values stay in
                        // the fields.
                        database.deleteProfile(id_selected);
                        dialog.cancel();
                    }
                });
            confirmDialog.show();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes mobile info only when every requested permission was granted; a denial shows a
     * toast, and an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ActivityMain.permissionRequestCode) {
            if (grantResults.length > 0) {
                boolean isAllGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                    }
                }
                if (isAllGranted) {
                    updateMobileInfo();
                } else {
                    Toast.makeText(this, getString(R.string.locationInfoPermissionDenied), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Reapplies preferences that may have changed while another screen was open. A changed theme
     * recreates the activity; then the orientation, the panel and card switches and the stored
     * mode are applied, and the interface and mobile info are refreshed.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!themeValue.equals(prefs.getString("theme", "0"))) {
            recreate();
        }

        if (Math.max(screenHeightDp, screenWidthDp) > 820 && prefs.getBoolean("landscape", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The interface panel is hidden only when both mobile info and interface info are switched
        // off.
        if (!prefs.getBoolean("show_mobile_info", true) && !prefs.getBoolean("show_interfaces_info", true)) {
            interfacePanel.setVisibility(View.GONE);
        } else {
            interfacePanel.setVisibility(View.VISIBLE);
        }

        if (prefs.getBoolean("hide_ipv4ipv6_switch", false)) {
            ipVersionCard.setVisibility(View.GONE);
        } else {
            ipVersionCard.setVisibility(View.VISIBLE);
        }

        if (prefs.getBoolean("hide_num_only_switch", false)) {
            numOnlyCard.setVisibility(View.GONE);
        } else {
            numOnlyCard.setVisibility(View.VISIBLE);
        }

        if (prefs.getBoolean("hide_ttl", false)) {
            ttlCard.setVisibility(View.GONE);
        } else {
            ttlCard.setVisibility(View.VISIBLE);
        }

        // re-apply the stored action type through the navigation handler
        onNavigationItemSelected(new MenuItem() {
                // onNavigationItemSelected reads only getItemId, so the other members return
                // neutral values. A stored value other than range or traceroute maps to ping.
                @Override
                public int getItemId() {
                    if (prefs.getInt("actionType", actionPing) == actionTraceroute) {
                        return R.id.navTracert;
                    }
                    if (prefs.getInt("actionType", actionPing) == actionRange) {
                        return R.id.navRange;
                    }
                    return R.id.navPing;
                }

                @Override
                public MenuItem setActionView(int resId) {
                    return null;
                }

                @Override
                public MenuItem setIcon(int iconRes) {
                    return null;
                }

                @Override
                public MenuItem setTitle(int title) {
                    return null;
                }

                @Override
                public MenuItem setActionView(View view) {
                    return null;
                }

                @Override
                public MenuItem setIcon(Drawable icon) {
                    return null;
                }

                @Override
                public MenuItem setTitle(CharSequence title) {
                    return null;
                }

                @Override
                public boolean collapseActionView() {
                    return false;
                }

                @Override
                public boolean expandActionView() {
                    return false;
                }

                @Override
                public ActionProvider getActionProvider() {
                    return null;
                }

                @Override
                public View getActionView() {
                    return null;
                }

                @Override
                public char getAlphabeticShortcut() {
                    return '\0';
                }

                @Override
                public int getGroupId() {
                    return 0;
                }

                @Override
                public Drawable getIcon() {
                    return null;
                }

                @Override
                public Intent getIntent() {
                    return null;
                }

                @Override
                public ContextMenu.ContextMenuInfo getMenuInfo() {
                    return null;
                }

                @Override
                public char getNumericShortcut() {
                    return '\0';
                }

                @Override
                public int getOrder() {
                    return 0;
                }

                @Override
                public SubMenu getSubMenu() {
                    return null;
                }

                @Override
                public CharSequence getTitle() {
                    return null;
                }

                @Override
                public CharSequence getTitleCondensed() {
                    return null;
                }

                @Override
                public boolean hasSubMenu() {
                    return false;
                }

                @Override
                public boolean isActionViewExpanded() {
                    return false;
                }

                @Override
                public boolean isCheckable() {
                    return false;
                }

                @Override
                public boolean isChecked() {
                    return false;
                }

                @Override
                public boolean isEnabled() {
                    return false;
                }

                @Override
                public boolean isVisible() {
                    return false;
                }

                @Override
                public MenuItem setActionProvider(ActionProvider actionProvider) {
                    return null;
                }

                @Override
                public MenuItem setAlphabeticShortcut(char alphaChar) {
                    return null;
                }

                @Override
                public MenuItem setCheckable(boolean checkable) {
                    return null;
                }

                @Override
                public MenuItem setChecked(boolean checked) {
                    return null;
                }

                @Override
                public MenuItem setEnabled(boolean enabled) {
                    return null;
                }

                @Override
                public MenuItem setIntent(Intent intent) {
                    return null;
                }

                @Override
                public MenuItem setNumericShortcut(char numericChar) {
                    return null;
                }

                @Override
                public MenuItem setOnActionExpandListener(MenuItem.OnActionExpandListener listener) {
                    return null;
                }

                @Override
                public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener menuItemClickListener) {
                    return null;
                }

                @Override
                public MenuItem setShortcut(char numericChar, char alphaChar) {
                    return null;
                }

                @Override
                public void setShowAsAction(int actionEnum) {}

                @Override
                public MenuItem setShowAsActionFlags(int actionEnum) {
                    return null;
                }

                @Override
                public MenuItem setTitleCondensed(CharSequence title) {
                    return null;
                }

                @Override
                public MenuItem setVisible(boolean visible) {
                    return null;
                }
            });

        new InterfaceListTask().execute(new Void[0]);
        updateMobileInfo();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the share text from a log cursor. The subject is the current mode name, prefixed with
     * the value of a profile row when there is one; action rows become mode names and every other
     * row is added as one line. Reading stops at the end of the cursor or once the text reaches
     * 110000 characters, so the last line can push it past that. A null or empty cursor restores
     * the default share text.
     */
    private void updateShareIntent(Cursor cursor) {
        if (shareProvider == null) return;

        if (cursor != null && cursor.moveToFirst()) {

            // The subject uses actionType at share time, not the action row stored with the
            // session.
            String subj = (actionType == actionPing) ? getString(R.string.actionTypePingName) : (actionType == actionRange) ? getString(R.string.actionTypeRangeName) : getString(R.string.actionTypeTracerouteName);

            String sText = "";

            // Row types come from PingTask: action rows hold the mode code, profile rows a name or
            // host, and the date, comment, protocol, interface, radio, command and test rows are
            // copied as text.
            do { if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("action")) {
                    String valueType = cursor.getString(cursor.getColumnIndexOrThrow("value"));
                    if (valueType.equals("1")) {
                        sText += getString(R.string.actionTypePingName) + "\n";
                    } else if (valueType.equals("2")) {
                        sText += getString(R.string.actionTypeRangeName) + "\n";
                    } else if (valueType.equals("3")) {
                        sText += getString(R.string.actionTypeTracerouteName) + "\n";
                    }
                } else if (cursor.getString(cursor.getColumnIndexOrThrow("type")).equals("profile")) {
                    subj = cursor.getString(cursor.getColumnIndexOrThrow("value")) + " : " + ((actionType == actionPing) ? getString(R.string.actionTypePingName) : (actionType == actionRange) ? getString(R.string.actionTypeRangeName) : getString(R.string.actionTypeTracerouteName));
                } else {
                    sText += cursor.getString(cursor.getColumnIndexOrThrow("value")) + "\n";
                }
            } while (cursor.moveToNext() && sText.length() < 110000);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // A stored default address, when not empty, is added as the recipient.
            if (!prefs.getString("default_email", "").equals("")) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {prefs.getString("default_email", "")});
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, subj);
            intent.putExtra(Intent.EXTRA_TEXT, sText);
            intent.setType("text/*");
            shareProvider.setShareIntent(intent);
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareDefaultText));
        intent.setType("text/*");
        shareProvider.setShareIntent(intent);

    }

    /**
     * Lists interface addresses on a worker thread and shows them under the active network's
     * status in networkInfoView. When pendingRun is set it then starts PingTask with commandLines,
     * which gives the start button its order: interface refresh first, then the run.
     */
    class InterfaceListTask extends AsyncTask { @Override
        protected void onPreExecute()
        {

            super.onPreExecute();

        }

        protected String listInterfaces(Void ... unused) {
            String infoString = null;
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();  en.hasMoreElements();)
                {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                    {
                        String thisAddrString = enumIpAddr.nextElement().toString().replace("/", "");
                        // With both hide preferences set, each address fails one of the two checks
                        // and is skipped, so the list comes back empty.
                        if (prefs.getBoolean("hide_ipv6", false) && !Logger.isIpv4Address(thisAddrString))
                        {
                            continue;
                        }
                        if (prefs.getBoolean("hide_ipv4", false) && Logger.isIpv4Address(thisAddrString))
                        {
                            continue;
                        }
                        if (infoString == null) {
                            infoString = intf.getDisplayName() + " " + thisAddrString;
                        } else
                        {
                            infoString += "\n" + intf.getDisplayName() + " " + thisAddrString;
                        }
                    }
                }
            } catch (SocketException e) {
                // A SocketException replaces the list with its message.
                infoString = "Error retrieving network interface list:\n" + e.getLocalizedMessage();
            }
            // An empty string rather than null goes to showInterfaces, which concatenates it.
            return (infoString == null) ? "" : infoString;
    }

        protected void showInterfaces(String output)
        {
            // The overridden onPostExecute delegates here, so the superclass is called with the
            // same result.
            super.onPostExecute(output);

            String infoString = "";

            if (prefs.getBoolean("show_interfaces_info", true))
            {
                ConnectivityManager connManager = (ConnectivityManager) activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connManager != null)
                {
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                    // Only Wi-Fi, mobile and Ethernet get a status line; another type or no active
                    // network shows the bare list.
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        infoString = getString(R.string.networkWifiNetwork) + ": " + (networkInfo.isConnected() ? getString(R.string.connectedInfo) : getString(R.string.disconnectedInfo)) + "\n";
                    } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    {
                        infoString = getString(R.string.networkMobileNetwork) + ": " + (networkInfo.isConnected() ? getString(R.string.connectedInfo) : getString(R.string.disconnectedInfo)) + "\n";
                    } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        infoString = getString(R.string.networkEthernetNetwork) + ": " + (networkInfo.isConnected() ? getString(R.string.connectedInfo) : getString(R.string.disconnectedInfo)) + "\n";
                    }
                }

                networkInfoView.setText(infoString + output);
            } else
            {
                networkInfoView.setText("");
            }
            // The flag is cleared before PingTask starts, so a later refresh does not run the same
            // commands again.
            if (pendingRun)
            {
                pendingRun = false;
                new PingTask().execute(commandLines);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return listInterfaces((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showInterfaces((String) result);
        }
    }

    /**
     * Runs the command lines one after another on a worker thread and turns their output into
     * typed rows of resultRows. Pager page 0 shows those rows during the run, and they are saved
     * to the database when the task finishes or is cancelled. updateShareIntent reads the action
     * and profile types, while publishRows assigns the command, test, test_packets,
     * test_packets_range and test_rrt types.
     */
    class PingTask extends AsyncTask {
        MatrixCursor resultRows;
        int rowId;
        /**
         * True once a summary or timeout line has been added as test_packets; onCancelled then
         * types its cancel line as plain test instead of test_packets.
         */
        boolean summaryShown;
        String lastRadioInfo;
        String lastInterfaceInfo;
        /**
         * actionType copied when the run starts, so a mode change during the run does not change
         * parsing; onPostExecute and onCancelled still use actionType for the icon.
         */
        int mode;

        ConnectivityManager connManager;

        String output = "";
        /**
         * Set in traceroute mode when a hop line contains time=; runPings then stops after that
         * command.
         */
        boolean replyReceived = false;

        /**
         * Range counters: each summary line read counts as transmitted, and one with 0% loss also
         * counts as received.
         */
        int xmitCounter = 0;
        int recvCounter = 0;
        /**
         * Starts at 1 to match the first command's -t 1 and rises by one after each traceroute
         * command.
         */
        int hopCount = 1;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            mode = actionType;
            // A stop request left over from an earlier run is cleared, so it cannot end this one.
            cancelRequested = false;


            if (prefs.getBoolean("keep_screen_on", false))
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            startButton.setImageResource(R.drawable.ic_stop_white_24dp);
            output = networkInfoView.getText().toString() + "\n" + mobileInfoView.getText().toString() + "\n";
            inputTabButton.callOnClick();
            final Calendar c = Calendar.getInstance();
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // output starts with the date and then the interface and radio text; runPings appends
            // each command with its raw output.
            output = df.format(c.getTime());
            connManager = (ConnectivityManager) activityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            output += "\n" + networkInfoView.getText().toString() + "\n" + mobileInfoView.getText().toString() + "\n";
            progressBar.setVisibility(View.VISIBLE);

            // A fresh MatrixCursor for each run; swapLogCursor puts it on page 0, which is then
            // shown.
            resultRows = new MatrixCursor(new String[] { "_id", "value", "type" });
            resultsPagerAdapter.swapLogCursor(resultRows);
            resultsPager.setCurrentItem(0, true);
            rowId = 0;

            resultRows.addRow(new Object[] {rowId, df.format(c.getTime()), "date" });
            rowId++;
            refreshHistory();
            // The profile row holds the profile name, or the host when no profile is loaded;
            // updateShareIntent uses it in the subject.
            if (!profileNameView.getText().toString().equals("")) {
                resultRows.addRow(new Object[] {rowId, profileNameView.getText().toString(), "profile" });
            } else {
                resultRows.addRow(new Object[] {rowId, targetHostEdit.getText().toString(), "profile" });
            }
            rowId++;
            
            if (!commentEdit.getText().toString().equals("")) {
                resultRows.addRow(new Object[] {rowId, commentEdit.getText().toString(), "comment" });
            }
            rowId++;
            
            // The action row stores the integer code, which updateShareIntent reads back as the
            // string "1", "2" or "3".
            resultRows.addRow(new Object[] {rowId, actionType, "action" });
            rowId++;

            resultRows.addRow(new Object[] {rowId, ipv6Switch.isChecked() ? "IPv6" : "IPv4", "protocol" });
            rowId++;
            
            if (prefs.getBoolean("show_interfaces_info", true)) {
                resultRows.addRow(new Object[] {rowId, networkInfoView.getText().toString(), "interface" });
                rowId++;
            }
            
            if (prefs.getBoolean("show_mobile_info", true)) {
                // lastRadioInfo and lastInterfaceInfo hold the texts at start, so publishRows adds
                // a new radio or interface row only when a text changes during the run.
                lastRadioInfo = mobileInfoView.getText().toString();
                resultRows.addRow(new Object[] {rowId, mobileInfoView.getText().toString(), "radio" });
                rowId++;
            }

            lastInterfaceInfo = networkInfoView.getText().toString();
            
            resultsPagerAdapter.notifyLogChanged();

            summaryShown = false;
        }

        /**
         * Executes each command with Runtime.exec and reads its standard output in chunks of up to
         * 4096 characters. Each chunk is published for row parsing, after line filtering in
         * traceroute and range mode, and the full output is appended to output. Traceroute stops
         * at the first hop that replies, after the last hop, or on a stop request between hops;
         * ping and range stop on a request after any chunk.
         */
        protected String runPings(String ... strings)
        {
            // An empty test row separates the header rows from the results.
            resultRows.addRow(new Object[] {rowId, "", "test" });
            rowId++;

            for (String command: strings) {

                Process pingProcess = null;
                try { pingProcess = Runtime.getRuntime().exec(command);

                    BufferedReader pingStdoutReader = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));

                    // Traceroute does not show its commands; in the other modes the command is
                    // published and publishRows types it as a command row.
                    if (mode != ActivityMain.actionTraceroute) {
                        publishProgress(new String[] {command});
                    }

                    char[] stdoutBuffer = new char[4096];

                    StringBuffer outputBuffer = new StringBuffer();

                    boolean outputReceived = false;

                    int bytesRead;

                    // read returns -1 at the end of the stream, which ends the loop; a chunk may
                    // hold several lines or part of one.
                    while ((bytesRead = pingStdoutReader.read(stdoutBuffer)) > 0) {

                        outputBuffer.append(stdoutBuffer, 0, bytesRead);

                        StringBuffer ping = new StringBuffer();

                        ping.append(stdoutBuffer, 0, bytesRead);

                        // With update_network_info the interface list is reread after each chunk
                        // and published as a "network" pair; publishRows adds an interface row
                        // only when that text changed.
                        if (prefs.getBoolean("update_network_info", false)) { String infoString = null; try {
                                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();  en.hasMoreElements();)
                                {
                                    NetworkInterface intf = en.nextElement();
                                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
                                    {
                                        String thisAddrString = enumIpAddr.nextElement().toString().replace("/", "");
                                        if (prefs.getBoolean("hide_ipv6", false) && !Logger.isIpv4Address(thisAddrString))
                                        {
                                            continue;
                                        }
                                        if (prefs.getBoolean("hide_ipv4", false) && Logger.isIpv4Address(thisAddrString))
                                        {
                                            continue;
                                        }
                                        if (infoString == null) {
                                            infoString = intf.getDisplayName() + " " + thisAddrString;
                                        } else
                                        {
                                            infoString += "\n" + intf.getDisplayName() + " " + thisAddrString;
                                        }
                                    }
                                }

                                publishProgress(new String[] {"network", (infoString == null) ? "" : infoString});
                            } catch (SocketException e) {
                                // interface list unavailable; skip this update
                            }

                        }

                        // Per hop, a line with " 0% packet loss" is published as it is, " 100%
                        // packet loss" becomes "Hop n: Timeout", and a reply or error line gets
                        // the hop prefix. The leading space keeps "100%" from matching " 0%".
                        if (mode == ActivityMain.actionTraceroute) {
                            String[] lines = ping.toString().split("\n");
                            for (int i = 0; i < lines.length; i++) {
                                if (lines[i].contains(" 0% packet loss")) {
                                    publishProgress(new String[] {lines[i]});
                                } else if (lines[i].contains(" 100% packet loss")) {
                                    publishProgress(new String[] {"Hop " + hopCount + ": Timeout"});
                                } else if (lines[i].contains("icmp_seq")) {
                                    publishProgress(new String[] {"Hop " + hopCount + ": " + lines[i]});
                                    // A line with time= marks the target as reached; an icmp_seq
                                    // line without it, such as a Time to live exceeded report,
                                    // ends the scan of this chunk.
                                    if (lines[i].contains("time=")) {
                                        replyReceived = true;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        } else if (mode == ActivityMain.actionRange) {
                            // Each icmp_seq line and each summary line is published. Example:
                            // three sizes with one lost reply give xmitCounter 3 and recvCounter
                            // 2.
                            String[] lines = ping.toString().split("\n");
                            for (String textLine: lines) {
                                if (textLine.contains("icmp_seq")) {
                                    publishProgress(new String[] {textLine});
                                } else if (textLine.contains("% packet loss")) {
                                    publishProgress(new String[] {textLine});
                                    xmitCounter++;
                                    if (textLine.contains(" 0% packet loss")) {
                                        recvCounter++;
                                    }
                                }
                            }
                        } else {
                            publishProgress(new String[] {ping.toString()});
                        }

                        // A stop in ping or range mode kills the process after the current chunk;
                        // cancel(true) makes onCancelled run instead of onPostExecute.
                        if (cancelRequested && mode != ActivityMain.actionTraceroute) {
                            pingProcess.destroy();
                            cancelRequested = false;
                            cancel(true);
                            return output;
                        }

                        outputReceived = true;
                    }

                    // A command that wrote nothing publishes "Failed!"; in range mode a pending
                    // stop is also checked here, since the chunk loop never ran to check it.
                    if (!outputReceived) {
                        publishProgress(new String[] {"Failed!"});
                        if (cancelRequested && mode == ActivityMain.actionRange) {
                            pingProcess.destroy();
                            cancelRequested = false;
                            cancel(true);
                            return output;
                        }
                    }
                    pingStdoutReader.close();

                    // Each command and its full output are appended to output, which becomes the
                    // task's result.
                    output += "\n" + command + "\n" + outputBuffer.toString();

                } catch (IOException e) { publishProgress(new String[] {"Error"}); e.printStackTrace(); if (pingProcess != null) pingProcess.destroy(); }

                // replyReceived is set only in traceroute mode, so this ends a traceroute once the
                // target has replied.
                if (replyReceived) {
                    return output;
                }

                // hopCount follows the command index. Example: with 30 commands, an unanswered
                // 30th hop raises it to 31 and ends the run with the tracerouteTimeoutInfo line.
                if (mode == ActivityMain.actionTraceroute) {
                    hopCount ++;
                    if (hopCount > strings.length) {
                        publishProgress(new String[] {getString(R.string.tracerouteTimeoutInfo)});
                        cancelRequested = false;
                        return output;
                    }
                    // A traceroute stop is checked here, between hops, because the chunk-loop
                    // check excludes traceroute.
                    if (cancelRequested && mode == ActivityMain.actionTraceroute) {
                        cancelRequested = false;
                        cancel(true);
                        return output;
                    }
                }


            }
            // Range total with integer division: 3 sent and 2 received give 100 - 100 * 2 / 3 =
            // 100 - 66 = 34% loss. The "total summary" text makes publishRows type this line as
            // test_packets.
            if (mode == ActivityMain.actionRange) {
                publishProgress(new String[] {xmitCounter + " packets transmitted, " + recvCounter + " received, " + ((xmitCounter > 0) ? (100 - (100 * recvCounter / xmitCounter)) : 110) + "% packet loss, total summary"});
            }
            return output;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runPings((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            super.onPostExecute(result);

            if (prefs.getBoolean("keep_screen_on", false))
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            // Results are saved once, after the last command, and refreshHistory then picks up the
            // new session. The share intent takes the finished rows, as after a cancel.
            updateShareIntent(resultRows);
            database.insertLogs(resultRows);
            refreshHistory();
            progressBar.setVisibility(View.GONE);
            startButton.setEnabled(true);
            // The icon follows actionType, which may differ from the mode the run used.
            if (actionType == ActivityMain.actionPing) {
                startButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            } else if (actionType == ActivityMain.actionRange) {
                startButton.setImageResource(R.drawable.ic_swap_horiz_white_24dp);
            } else if (actionType == ActivityMain.actionTraceroute) {
                startButton.setImageResource(R.drawable.ic_trending_flat_white_24dp);
            }
        }

        /**
         * Runs instead of onPostExecute after cancel(true). It restores the button, adds a cancel
         * row typed test_packets when no summary was shown and test otherwise, and saves and
         * shares the rows as a finished run would.
         */
        @Override
        protected void onCancelled(Object result)
        {
            super.onCancelled(result);

            if (prefs.getBoolean("keep_screen_on", false))
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            progressBar.setVisibility(View.GONE);
            if (actionType == ActivityMain.actionPing) {
                startButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            } else if (actionType == ActivityMain.actionRange) {
                startButton.setImageResource(R.drawable.ic_swap_horiz_white_24dp);
            } else if (actionType == ActivityMain.actionTraceroute) {
                startButton.setImageResource(R.drawable.ic_trending_flat_white_24dp);
            }
            startButton.setEnabled(true);

            if (!summaryShown) {
                resultRows.addRow(new Object[] {rowId, getString(R.string.canceledInfoText), "test_packets" });
            } else {
                resultRows.addRow(new Object[] {rowId, getString(R.string.canceledInfoText), "test" });
            }
            rowId++;
            updateShareIntent(resultRows);
            database.insertLogs(resultRows);
            refreshHistory();

            resultsPagerAdapter.notifyLogChanged();
        }

        /**
         * Runs on the main thread for each published array and appends typed rows to resultRows.
         * Summary lines, those with "packets transmitted" or the traceroute timeout text, become
         * test_packets, except range mode's per-size summaries, which become test_packets_range;
         * the range total carries "total summary" and becomes test_packets. RTT lines become
         * test_rrt, command lines command and the rest test. A "network" pair instead adds an
         * interface row when its text changed.
         */
        protected void publishRows(String ... strings)
        {
            super.onProgressUpdate(strings);

            if (!strings[0].equals("network"))
            {
                String pingOutput = strings[0];
                // A chunk may hold several lines, and each gets its own row and id.
                String[] lines = pingOutput.split("\n");

                // With update_network_info the radio text is refreshed on each published chunk and
                // recorded as a new radio row only when it differs from the last one.
                if (prefs.getBoolean("update_network_info", false))
                {
                    if (prefs.getBoolean("show_mobile_info", true))
                    {
                        updateMobileInfo();

                        if (!lastRadioInfo.equals(mobileInfoView.getText().toString()))
                        {
                            lastRadioInfo = mobileInfoView.getText().toString();
                            resultRows.addRow(new Object[] {rowId, mobileInfoView.getText().toString(), "radio" });
                            rowId++;
                        }
                    }
                }

                for (String textLine: lines) {
                    if (textLine.contains("packets transmitted") || textLine.contains(getString(R.string.tracerouteTimeoutInfo)))
                    {
                        if (mode == ActivityMain.actionRange && !textLine.contains("total summary"))
                        {
                            resultRows.addRow(new Object[] {rowId, textLine, "test_packets_range" });
                        }
                        else
                        {
                            resultRows.addRow(new Object[] {rowId, textLine, "test_packets" });
                            summaryShown = true;
                        }
                    }
                    else if (textLine.contains("min/avg/max"))
                    {
                        resultRows.addRow(new Object[] {rowId, textLine, "test_rrt" });
                    }
                    else if (textLine.contains("/system/bin/ping"))
                    {
                        resultRows.addRow(new Object[] {rowId, textLine, "command" });
                    }
                    else if (textLine.contains("Failed!"))
                    {
                        // Only a ping run's "Failed!" stands in for its missing summary.
                        resultRows.addRow(new Object[] {rowId, textLine, (mode == ActivityMain.actionPing) ? "test_packets" : "test_packets_range" });
                    }
                    else
                    {
                        resultRows.addRow(new Object[] {rowId, textLine, "test" });
                    }

                    rowId++;
                }
            }
            else
            {
                String infoString = "";
                if (connManager != null)
                {
                    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        infoString = getString(R.string.networkWifiNetwork) + ": " + (networkInfo.isConnected() ? getString(R.string.connectedInfo) : getString(R.string.disconnectedInfo)) + "\n";
                    } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                    {
                        infoString = getString(R.string.networkMobileNetwork) + ": " + (networkInfo.isConnected() ? getString(R.string.connectedInfo) : getString(R.string.disconnectedInfo)) + "\n";
                    } else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        infoString = getString(R.string.networkEthernetNetwork) + ": " + (networkInfo.isConnected() ? getString(R.string.connectedInfo) : getString(R.string.disconnectedInfo)) + "\n";
                    }
                }

                // The status line is added before comparing, so a change of network type alone
                // also produces a new interface row.
                strings[1] = infoString + strings[1];

                if (!lastInterfaceInfo.equals(strings[1]))
                {
                    lastInterfaceInfo = strings[1];

                    resultRows.addRow(new Object[] {rowId, strings[1], "interface" });
                    rowId++;
                    networkInfoView.setText(strings[1]);
                }
            }

            resultsPagerAdapter.notifyLogChanged();
        }

        /**
         * Bridges the raw AsyncTask signature to publishRows; each publishProgress call in
         * runPings passes a String[], so the cast holds.
         */
        @Override
        protected void onProgressUpdate(Object[] params)
        {
            publishRows((String[]) params);
        }
    }

    /**
     * Starts the donation purchase from donateProduct, after the same billingClient.d() check that
     * the upgrade dialog makes; donateProduct is set by productDetailsListener once billing setup
     * succeeds.
     */
    private void launchDonateFlow() {
        
        if (!billingClient.d()) {
            Toast.makeText(activityContext, R.string.internetProblem, Toast.LENGTH_SHORT).show();
            return;
        }
        
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.a().b(donateProduct).a());
        BillingFlowParams billingFlowParams = BillingFlowParams.a().b(productDetailsParamsList).a();
        BillingResult billingResult = billingClient.e(selfActivity, billingFlowParams);
        Logger.debug("PAT", "billingResult = " + billingResult);
    }

    
    /**
     * Rebuilds both flags from a purchase query. isDonated and isPurchased start false and become
     * true only when a matching product id appears in a purchase whose c() is 1 or 2, so an OK
     * query without such a purchase clears both. Purchases whose f() is false are passed to
     * billingClient.a as AcknowledgeParams with acknowledgeListener. A result other than OK, or a
     * null list, leaves the stored flags as they were.
     */
    private final PurchasesListener purchasesListener = new PurchasesListener() {
            @Override
            public void onPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {
                Logger.debug("PAT", "purchasesResponseListener.  billingResult = " + billingResult);
                if (billingResult.b() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    boolean isDonated = false;
                    boolean isPurchased = false;
                    for (com.android.billingclient.api.Purchase purchase : purchases) {
                        Logger.debug("PAT", "purchase = " + purchase);
                        if (purchase.c() == 2 || purchase.c() == 1) {
                            Logger.debug("PAT", "PURCHASED or Pending");
                            if (!purchase.f()) {
                                Logger.debug("PAT", "NOT Acknowledged ");
                                AcknowledgeParams acknowledgePurchaseParams = AcknowledgeParams.newBuilder().setPurchaseToken(purchase.d()).build();
                                billingClient.a(acknowledgePurchaseParams, acknowledgeListener);
                            }
                            // The ids from purchase.b() select which field and flag are set, and
                            // unknown ids are ignored. A full purchase also swaps the drawer's
                            // upgrade items as onCreate does.
                            for (String productId : purchase.b()) {
                                Logger.debug("PAT", "product = " + productId);
                                switch(productId) {

                                case "ping_donate":
                                    donatePurchase = purchase;
                                    Logger.debug("PAT", "Found Donate purchase.");
                                    isDonated = true;
                                    break;

                                case "ping_full":
                                    fullPurchase = purchase;
                                    Logger.debug("PAT", "Found Full purchase.");
                                    navigationView.getMenu().findItem(R.id.navUpgradeOut).setVisible(true);
                                    navigationView.getMenu().findItem(R.id.navUpgrade).setEnabled(false);
                                    navigationView.getMenu().findItem(R.id.navUpgrade).setVisible(false);
                                    isPurchased = true;

                                    break;

                                }
                            }
                        }
                    }
                    // The flags are written together with commit, so the log lines below read back
                    // the new values.
                    prefsEditor.putBoolean("isDonated", isDonated);
                    prefsEditor.putBoolean("isPurchased", isPurchased);
                    prefsEditor.commit();
                    Logger.debug("PAT", "User is " + (prefs.getBoolean("isDonated", false) ? "DONATED" : "NOT DONATED"));
                    Logger.debug("PAT", "User is " + (prefs.getBoolean("isPurchased", false) ? "FULL" : "NOT FULL"));
                    Logger.debug("PAT", "onQueryPurchasesResponse done");
                }
            }
        };

    /**
     * Receives the outcome of purchase flows. On OK, each purchase calls acknowledgePurchase,
     * which starts a fresh in-app purchase query so purchasesListener rebuilds the flags; any
     * other result changes nothing.
     */
    private PurchaseUpdateListener purchaseUpdateListener = new PurchaseUpdateListener() {
        @Override
        public void onPurchasesUpdated(
            BillingResult billingResult,
            List<com.android.billingclient.api.Purchase> purchases) {
            Logger.debug("PAT", "Purchase finished: " + billingResult + ", purchases: " + purchases);
            if (billingResult.b() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (com.android.billingclient.api.Purchase purchase : purchases) {
                    acknowledgePurchase(purchase);
                }
            } else {
                billingResult.b();
            }
        }
    };
    
    /**
     * Does not use its argument: it starts an in-app purchase query with purchasesListener, which
     * sends AcknowledgeParams for purchases whose f() is false and rewrites the stored flags.
     */
    void acknowledgePurchase(com.android.billingclient.api.Purchase purchase) {
        Logger.debug("PAT","Purchase successful.");
        billingClient.h(PurchaseQueryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), purchasesListener);
    }

    /**
     * Only logs the result of the AcknowledgeParams calls made in purchasesListener.
     */
    AcknowledgeListener acknowledgeListener = new AcknowledgeListener() {
        @Override
        public void onAcknowledgeResponse(BillingResult result) {
            Logger.debug("PAT", "onAcknowledgePurchaseResponse billingResult = " + result);
        }
    };

    /**
     * Stores the two products by the id that product.b() returns; launchDonateFlow and the upgrade
     * dialog build their flows from them. Only an OK result is used, and unknown ids are skipped.
     */
    private final ProductDetailsListener productDetailsListener = new ProductDetailsListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<com.android.billingclient.api.ProductDetails> productDetailsList) {
            if (billingResult.b() == BillingClient.BillingResponseCode.OK) {
                for (com.android.billingclient.api.ProductDetails product : productDetailsList) {

                    Logger.debug("PAT", "Found product = " + product);
                    switch(product.b()) {
                        case "ping_donate":
                        donateProduct = product;
                        Logger.debug("PAT", "Found productDonate.");
                        break;
                        case "ping_full":
                        fullProduct = product;
                        Logger.debug("PAT", "Found productFull.");
                        break;
                    }

                }
            }
        }
    };


    /**
     * After a successful setup it queries the details of the two in-app product ids and then the
     * existing in-app purchases, which fill the product fields and the stored flags; a disconnect
     * is only logged.
     */
    private final BillingStateListener billingStateListener = new BillingStateListener() { @Override
        public void onServiceDisconnected() {

            Logger.debug("PAT", "Found onBillingServiceDisconnected");

        }
        @Override
        public void onSetupFinished(BillingResult billingResult) {
            Logger.debug("PAT", "Found onBillingSetupFinished. billingResult = " + billingResult);
            if (billingResult.b() ==  BillingClient.BillingResponseCode.OK) {
                // Each entry is built from one product id and the string "inapp", and the purchase
                // query below uses ProductType.INAPP.
                List<String> productIds = Arrays.asList("ping_full", "ping_donate");
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String productId : productIds) {
                    productList.add(QueryProductDetailsParams.Product.a()
                            .b(productId)
                            .c("inapp")
                            .a());
                }

                QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.a()
                    .b(productList)
                    .a();

                billingClient.g(queryProductDetailsParams, productDetailsListener);

                billingClient.h(PurchaseQueryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), purchasesListener);

            }
        }

    };
    
}
