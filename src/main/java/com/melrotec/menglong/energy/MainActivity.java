/*
 * The app's one activity and its start. It keeps the settings and live state that the listeners
 * and tasks of this package read and write, builds the window in code (a status line, a scroll
 * view holding the current page, and room for the input and notice overlays), records the car's
 * readings from the vehicle broadcast into EnergyDatabase, prices them, and drives the cloud,
 * fuel price and update work on one background executor. Pages: 0 overview, 1 fuel, 2 electricity
 * pricing, 3 settings (tabs: vehicle and prices, records, cloud, about).
 */
package com.melrotec.menglong.energy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most fields are package-visible so the listeners and tasks of the package can read and write
 * them directly. Views and page state are used on the main thread, and work queued on executor
 * reaches them by posting to handler. Where this class reads the province price maps, cloudEvents
 * or the pending-delete list, it holds a lock.
 */
public class MainActivity extends Activity {
    /** The broadcast by which the car's vehicle service hands over its readings. */
    public static final String ACTION_VEHICLE = "com.melrotec.menglong.energy.VEHICLE";
    /**
     * The package installer reports on this action. installApk aims the session result at this
     * package, and the receiver below tells it apart from a vehicle reading by the action alone.
     */
    static final String ACTION_INSTALL = "com.melrotec.menglong.energy.INSTALL";
    static final String CONTACT_QR_URL = "https://cloud-static.example/contact-qr.png";
    /** Cancels of an update after which the update notice is forced. */
    static final int UPDATE_CANCEL_LIMIT = 3;
    /** Smallest rise of the fuel gauge, in percent points, that counts as a refuel. */
    static final double REFUEL_MIN_PERCENT = 5;

    static int TEXT = 0xFFE8EEF5;
    /**
     * ARGB colours of the dark theme. BUTTON and PRESSED are the two background states of every
     * button, and ACCENT with DARK_TEXT marks the chosen settings tab or pricing mode.
     */
    static final int SUB = 0xFF9AA8BA, BG = 0xFF0B1220, CARD = 0xFF16213A, BUTTON = 0xFF24324F,
        PRESSED = 0xFF3A5080, ACCENT = 0xFF3DDC97, DARK_TEXT = 0xFF06111F;

    /**
     * Bound to the main looper in onCreate, so executor work can hand UI changes back to the main
     * thread through it.
     */
    Handler handler;
    /**
     * A single worker thread, so queued network and database jobs run one at a time in the order
     * they were queued. redrawFuelPageLater depends on that order.
     */
    ExecutorService executor;
    EnergyDatabase db;
    SharedPreferences prefs;
    String versionName = "";
    int versionCode;

    FrameLayout root;
    TextView status;
    ScrollView mainScroll;
    LinearLayout page;
    View inputOverlay, noticeOverlay;
    /**
     * While true, back press leaves the notice overlay open. It is set for a forced update notice,
     * the download notice and a failure after downloadingUpdate, and reset whenever a new notice
     * opens.
     */
    boolean noticePersistent;
    boolean uiBuilt;
    LinearLayout settingsRoot;
    LinearLayout recordsBox;
    /**
     * Remembered so that openMainPage(3) comes back to the settings tab that was shown last.
     */
    int settingsTab;
    /**
     * Starts at -1 so the first beginPage counts as a page change and posts CloudTaskRunnable 11.
     */
    int currentPageId = -1;
    /**
     * Kept so showBlockedDialog does not stack a second dialog, and so onDestroy can dismiss the
     * one that is open.
     */
    AlertDialog blockedDialog;

    /**
     * An empty token means unpaired: paired() is false, and every upload, fetch and sync returns
     * early.
     */
    String cloudToken = "";
    String pairCode = "";
    boolean pairVisible;
    String accountName = "";
    boolean fuelVehicle;
    boolean licenseActive;
    int licenseDaysLeft;
    int licenseGraceDays;
    boolean licenseBlocked;
    /**
     * Read and written under its own monitor. showCloudTab copies it before sorting, so no lock is
     * held while views are built.
     */
    final List<JSONObject> cloudEvents = new ArrayList<>();
    /**
     * Set when a fetch is queued, not when it succeeds. showCloudTab uses it to fetch at most once
     * every 60 s.
     */
    long cloudEventsAt;
    /**
     * compareAndSet in requestSync lets at most one sync pass be queued until the flag is cleared
     * again. The same object is also the lock around reads and rewrites of the pending_deletes
     * preference.
     */
    final AtomicBoolean syncing = new AtomicBoolean(false);

    /**
     * Maps a province name to its 92 price, with the 95 prices in the next map. currentOilPrice
     * reads them under each map's lock, and a missing province gives 0.
     */
    final Map<String, Double> provincePrices = new HashMap<>();
    final Map<String, Double> provincePrices95 = new HashMap<>();
    String priceUpdated = "";
    /**
     * liveProvince is the province the live prices belong to. liveAsked is the last province a
     * live price was requested for, so showFuelPage asks only once for each province until
     * refreshFuelPrice clears it.
     */
    String liveProvince = "";
    double livePrice;
    double livePrice95;
    long livePriceAt;
    String liveAsked = "";
    /**
     * A manual province, when set, wins over gpsProvince in priceProvince. An empty string means
     * none.
     */
    String manualProvince = "";
    String gpsProvince = "";
    String priceProvince = "";
    String fuelGrade = "92";
    /**
     * A cache of the last currentOilPrice result. It is refreshed by updateSummaryPrice,
     * showFuelPage and refuel detection, and tripEvent prices a trip's liters with it.
     */
    double oilPrice;
    /**
     * A manual price of 0 means not set and passes the choice on to the live or table price.
     */
    double manualPrice92;
    double manualPrice95;
    double tankLiters;
    double batteryKwh;
    double chargeFactor;
    double fuelCalibration;
    double electricPrice;
    /**
     * These two labels exist only while the fuel page shows. beginPage sets them back to null.
     */
    TextView fuelGradeValue;
    TextView fuelPriceValue;
    boolean downloadingUpdate;

    // Live vehicle state
    long chargeId = -1, tripId = -1;
    /**
     * lastFuel starts at -1 so the first reading can never count as a refuel. chargeStartSoc and
     * tripStartOdo are taken when a charge or trip opens, for the overview's state text.
     */
    double lastSoc, lastFuel = -1, lastOdo, chargeStartSoc, tripStartOdo;
    SocRingView ring;
    TextView odoText, stateText, summaryText;

    private LocationManager locationManager;
    /**
     * A single listener instance, so that removeUpdates in onDestroy removes the same object that
     * was registered.
     */
    private final LocationListener locationListener = this::onLocation;
    /**
     * One receiver takes both the vehicle broadcast and the install result. It tells them apart by
     * action.
     */
    private final BroadcastReceiver vehicleReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (ACTION_INSTALL.equals(intent.getAction())) onInstallStatus(intent);
            else onVehicle(intent.getExtras());
        }
    };

    // ---------------------------------------------------------------- start

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything is queued, because executor jobs post their results back through
        // this handler.
        handler = new Handler(Looper.getMainLooper());
        // One background thread in order; work handed over after onDestroy is dropped.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
            new ThreadPoolExecutor.DiscardPolicy());
        db = new EnergyDatabase(this);
        prefs = getSharedPreferences("energy", MODE_PRIVATE);
        cloudToken = prefs.getString("device_token", "");
        pairCode = prefs.getString("pair_code", "");
        accountName = prefs.getString("account_name", "");
        // Any stored vehicle type other than "fuel", including the default, is treated as plug-in
        // hybrid.
        fuelVehicle = "fuel".equals(prefs.getString("vehicle_type", "phev"));
        manualProvince = prefs.getString("manual_province", "");
        priceProvince = manualProvince;
        fuelGrade = prefs.getString("fuel_grade", "92");
        // Prices and sizes are stored as floats and widened to double. trimPrice rounds away the
        // float noise when they are shown, so 0.6f shows as 0.6.
        manualPrice92 = prefs.getFloat("manual_price_92", 0);
        manualPrice95 = prefs.getFloat("manual_price_95", 0);
        tankLiters = prefs.getFloat("tank_liters", 50);
        batteryKwh = prefs.getFloat("battery_kwh", 18.3f);
        chargeFactor = prefs.getFloat("charge_factor", 1.1f);
        fuelCalibration = prefs.getFloat("fuel_calibration", 1.0f);
        electricPrice = prefs.getFloat("electric_price", 0.6f);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName != null ? info.versionName : "";
            // The long version code is cast to int, which keeps its low 32 bits.
            versionCode = (int) info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException ignored) { }
        // Only the odometer and SoC of the newest stored sample are restored. lastFuel stays at
        // -1, so the first live reading after a start cannot be taken for a refuel.
        double[] sample = db.getLatestSample();
        if (sample != null) { lastOdo = sample[1]; lastSoc = sample[2]; }

        // The window is built before the receiver is registered, so no reading reaches onVehicle
        // before the overview page exists.
        buildUi();
        uiBuilt = true;
        IntentFilter filter = new IntentFilter(ACTION_VEHICLE);
        filter.addAction(ACTION_INSTALL);
        // From API 33 a runtime receiver must declare whether it is exported. RECEIVER_EXPORTED
        // lets broadcasts from other apps, such as the vehicle service, reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(vehicleReceiver, filter, Context.RECEIVER_EXPORTED);
        else registerReceiver(vehicleReceiver, filter);
        startGps();
        loadFuelPrices();
        loadCloudFuelPrices();
        refreshLicense();
        // With a token the app refreshes the account's vehicle type and starts a sync. With only a
        // pair code it binds first, and registerCloud does nothing when the code is empty.
        if (cloudToken.length() > 0) {
            fetchAccountVehicleType();
            requestSync();
        } else if (pairCode.length() > 0) {
            registerCloud(false);
        }
        // These go through handler, so onDestroy's removeCallbacksAndMessages also drops the
        // delayed one if it has not run yet.
        handler.postDelayed(new CloudTaskRunnable(this, 5), 3000);
        handler.post(new CloudTaskRunnable(this, 10));
        handler.post(new CloudTaskRunnable(this, 12));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The licence block is checked again each time the activity comes back to the front.
        if (licenseBlocked) handler.post(new CloudTaskRunnable(this, 6));
    }

    @Override
    protected void onDestroy() {
        // Errors from unregistering are ignored, so onDestroy still reaches the remaining cleanup.
        try { unregisterReceiver(vehicleReceiver); } catch (Throwable ignored) { }
        if (locationManager != null) locationManager.removeUpdates(locationListener);
        if (blockedDialog != null) blockedDialog.dismiss();
        // Drops every pending post, including delayed ones, before the executor stops taking new
        // work.
        handler.removeCallbacksAndMessages(null);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes things in a fixed order: an input overlay first, then a notice unless it is
        // persistent, then any page other than the overview returns to the overview. Only on the
        // bare overview page does back post CloudTaskRunnable 15.
        if (inputOverlay != null) dismissInputOverlay();
        else if (noticeOverlay != null) { if (!noticePersistent) dismissNoticeOverlay(); }
        else if (currentPageId != 0) showOverviewPage();
        else handler.post(new CloudTaskRunnable(this, 15));
    }

    // ---------------------------------------------------------------- window and helpers

    void buildUi() {
        // Rebuilds the whole window. Overlay and settings references are cleared and currentPageId
        // is set to -1, so the overview page that follows counts as a page change.
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        LinearLayout column = ViewFactory.createLinearLayout(this, LinearLayout.VERTICAL);
        column.setPadding(dp(16), dp(8), dp(16), 0);
        status = label(column, "就绪", 13, SUB);
        mainScroll = new ScrollView(this);
        page = ViewFactory.createLinearLayout(this, LinearLayout.VERTICAL);
        page.setPadding(0, dp(4), 0, dp(24));
        mainScroll.addView(page);
        // A height of 0 with weight 1 gives the scroll view all the height left below the status
        // line.
        column.addView(mainScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(column, -1, -1);
        inputOverlay = null;
        noticeOverlay = null;
        setContentView(root);
        settingsRoot = null;
        currentPageId = -1;
        showOverviewPage();
    }

    int dp(int v) {
        // Example: with density 1.5, dp(16) = round(24.0) = 24 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * The label is added to parent and also returned, so callers can keep it and update its text
     * later.
     */
    TextView label(LinearLayout parent, String text, int sp, int color) {
        TextView t = ViewFactory.createTextView(this, text);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setPadding(dp(4), dp(6), dp(4), dp(6));
        parent.addView(t);
        return t;
    }

    TextView button(LinearLayout parent, String text, View.OnClickListener listener) {
        TextView b = label(parent, text, 16, TEXT);
        // The pressed state goes in first, because StateListDrawable uses the first state set that
        // matches. The empty set that follows matches every state.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(PRESSED));
        bg.addState(new int[0], new ColorDrawable(BUTTON));
        b.setBackground(bg);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.setMargins(dp(4), dp(4), dp(4), dp(4));
        b.setLayoutParams(lp);
        b.setOnClickListener(listener);
        return b;
    }

    LinearLayout hrow(LinearLayout parent) {
        LinearLayout row = ViewFactory.createLinearLayout(this, LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(row);
        return row;
    }

    /** A settings line: a name, its value, and a tap that edits it. */
    TextView setting(LinearLayout parent, String name, String value, View.OnClickListener edit) {
        // The name column is fixed at 200 dp so the values line up. With a null edit the line has
        // no button and no tap, and otherwise both the button and the whole row run edit.
        LinearLayout row = hrow(parent);
        TextView n = label(row, name, 16, SUB);
        n.setLayoutParams(new LinearLayout.LayoutParams(dp(200), -2));
        TextView v = label(row, value, 16, TEXT);
        if (edit != null) { button(row, "修改", edit); row.setOnClickListener(edit); }
        return v;
    }

    void postStatus(String text) {
        handler.post(new StatusTextUpdater(this, text));
    }

    /**
     * Call this after a page or overlay is built, so the newly made text views also get the
     * sans-serif family.
     */
    void applyAllFonts() {
        applyFont(getWindow().getDecorView(), Typeface.create("sans-serif", Typeface.NORMAL));
    }

    private void applyFont(View v, Typeface font) {
        if (v instanceof TextView) {
            Typeface old = ((TextView) v).getTypeface();
            ((TextView) v).setTypeface(font, old != null ? old.getStyle() : Typeface.NORMAL);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) applyFont(((ViewGroup) v).getChildAt(i), font);
        }
    }

    /** A dimmed overlay over the window holding one card; the input and notice overlays are such. */
    LinearLayout overlayCard(String title, boolean notice) {
        // Each kind replaces its own earlier overlay, so there is at most one input and one notice
        // overlay, and a notice can lie over an open input overlay.
        if (notice) dismissNoticeOverlay(); else dismissInputOverlay();
        FrameLayout dim = new FrameLayout(this);
        // The 0xCC alpha dims the page below. Being clickable, the dim layer keeps taps from
        // reaching that page.
        dim.setBackgroundColor(0xCC000000);
        dim.setClickable(true);
        LinearLayout card = ViewFactory.createLinearLayout(this, LinearLayout.VERTICAL);
        card.setBackgroundColor(CARD);
        card.setPadding(dp(20), dp(16), dp(20), dp(16));
        // The card is clickable too, so a tap on it is not taken as a tap on the dim layer, whose
        // own listener the update notice uses.
        card.setClickable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(card);
        // The card is 560 dp wide and centered, and sits in a scroll view so long content can
        // still be reached.
        dim.addView(scroll, new FrameLayout.LayoutParams(dp(560), -2, Gravity.CENTER));
        label(card, title, 20, TEXT).setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(dim, -1, -1);
        // A new notice always starts closable. Callers such as showUpdateDialog set
        // noticePersistent after this returns.
        if (notice) { noticeOverlay = dim; noticePersistent = false; } else inputOverlay = dim;
        return card;
    }

    /** The input overlay: labelled fields, OK hands their texts to the callback, cancel closes. */
    void showInput(String title, String[] labels, String[] values, KeysCallback callback) {
        // values must be at least as long as labels, since each field i takes values[i].
        LinearLayout card = overlayCard(title, false);
        EditText[] fields = new EditText[labels.length];
        for (int i = 0; i < labels.length; i++) {
            label(card, labels[i], 14, SUB);
            fields[i] = new EditText(this);
            fields[i].setSingleLine();
            fields[i].setTextColor(TEXT);
            fields[i].setText(values[i]);
            card.addView(fields[i]);
        }
        LinearLayout buttons = hrow(card);
        // The fields and the callback are handed to DialogClickListener 0, which reads the texts
        // when OK is pressed.
        button(buttons, "确定", new DialogClickListener(this, fields, callback, 0));
        button(buttons, "取消", new MenuClickListener(this, 0));
        applyAllFonts();
    }

    /** A picker in the input overlay whose choices go to DialogClickListener 1. */
    void showChoices(String title, String[] choices, SettingsInputHandler handler) {
        // The parameter named handler is only passed on to DialogClickListener 1 and hides the
        // activity's handler field inside this method.
        LinearLayout card = overlayCard(title, false);
        for (String choice : choices) button(card, choice, new DialogClickListener(this, handler, choice, 1));
        button(card, "取消", new MenuClickListener(this, 1));
    }

    void dismissInputOverlay() {
        // Calling this with no input overlay shown only clears the field.
        if (inputOverlay != null) root.removeView(inputOverlay);
        inputOverlay = null;
    }

    void dismissNoticeOverlay() {
        if (noticeOverlay != null) root.removeView(noticeOverlay);
        noticeOverlay = null;
        // Resetting the flag lets the next notice be closed by back, unless its caller marks it
        // persistent again.
        noticePersistent = false;
    }

    LinearLayout showNotice(String title, String message) {
        LinearLayout card = overlayCard(title, true);
        if (message != null) label(card, message, 16, TEXT);
        return card;
    }

    void maybeShowOnboarding() {
        // The flag is saved before the notice shows, so the welcome card appears once only, even
        // if it is closed with back.
        if (prefs.getBoolean("onboarded", false)) return;
        prefs.edit().putBoolean("onboarded", true).apply();
        LinearLayout card = showNotice("欢迎使用能耗记录",
            "本应用自动记录行程、充电和加油，并按电价和油价计算花费。\n"
                + "开始前请在设置里确认：\n1. 车辆类型（插电混动或纯燃油）\n2. 电池容量与充电系数\n"
                + "3. 云同步配对码（可选，用于备份记录）");
        LinearLayout buttons = hrow(card);
        // The settings button closes the notice and then posts CloudTaskRunnable 0.
        button(buttons, "去设置", v -> { dismissNoticeOverlay(); handler.post(new CloudTaskRunnable(this, 0)); });
        button(buttons, "知道了", v -> dismissNoticeOverlay());
        applyAllFonts();
    }

    // ---------------------------------------------------------------- pages

    void openMainPage(int id) {
        // Unknown ids, including -1, fall back to the overview. Id 3 reopens the settings tab that
        // was last shown.
        switch (id) {
            case 1: showFuelPage(); return;
            case 2: showPricingPageNative(); return;
            case 3: showSettingsTab(settingsTab); return;
            default: showOverviewPage();
        }
    }

    /**
     * Drops the references to the old page's views, so callers such as updateOverview see null and
     * skip work while their page is not shown. CloudTaskRunnable 11 is posted only when the page
     * id changes, not when the same page is redrawn.
     */
    private void beginPage(int id) {
        // Leaving settings for another page drops settingsRoot. showSettingsTab builds a new one.
        if (id != 3) closeSettings();
        recordsBox = null;
        fuelGradeValue = null;
        fuelPriceValue = null;
        ring = null;
        odoText = stateText = summaryText = null;
        page.removeAllViews();
        if (id != currentPageId) handler.post(new CloudTaskRunnable(this, 11));
        currentPageId = id;
    }

    void closeSettings() {
        settingsRoot = null;
        recordsBox = null;
    }

    void showOverviewPage() {
        beginPage(0);
        LinearLayout top = hrow(page);
        // The views made here are kept in fields, so updateOverview and updateSummaryPrice can
        // change them on later readings without rebuilding the page.
        ring = new SocRingView(this, this);
        top.addView(ring, new LinearLayout.LayoutParams(dp(180), dp(180)));
        LinearLayout info = ViewFactory.createLinearLayout(this, LinearLayout.VERTICAL);
        info.setPadding(dp(24), 0, 0, 0);
        top.addView(info);
        label(info, fuelVehicle ? "剩余油量" : "剩余电量 SoC", 14, SUB);
        odoText = label(info, "", 20, TEXT);
        stateText = label(info, "", 16, TEXT);
        summaryText = label(info, "", 16, ACCENT);
        LinearLayout nav = hrow(page);
        button(nav, "油价", v -> showFuelPage());
        button(nav, "电价", v -> showPricingPageNative());
        button(nav, "设置", new MenuClickListener(this, 29));
        // Both calls fill the new labels at once from the last known state, before the next
        // reading arrives.
        updateOverview();
        updateSummaryPrice();
        applyAllFonts();
    }

    void updateOverview() {
        // Off the overview page ring is null, so readings change only the fields and not the
        // screen.
        if (ring == null) return;
        // A fuel vehicle shows the fuel gauge, with the unset -1 clamped to 0. A plug-in hybrid
        // shows the SoC.
        ring.setValue((float) (fuelVehicle ? Math.max(0, lastFuel) : lastSoc), fuelVehicle);
        odoText.setText(String.format(Locale.CHINA, "总里程 %.1f km", lastOdo));
        String state = "停车中";
        // Charging takes priority over a trip in the state text. The trip distance is clamped at 0
        // in case the odometer reads lower than at the trip's start.
        if (chargeId >= 0) state = String.format(Locale.CHINA, "充电中 %.0f%% → %.0f%%", chargeStartSoc, lastSoc);
        else if (tripId >= 0) state = String.format(Locale.CHINA, "行程中 %.1f km", Math.max(0, lastOdo - tripStartOdo));
        stateText.setText(state);
    }

    /** Energy charged for a SoC gain: the gain of the battery, scaled by the charge factor; a drop gives 0. */
    double chargeKwh(double socStart, double socEnd) {
        // Example: 20 % to 80 % with 18.3 kWh and factor 1.1 gives 0.6 × 18.3 × 1.1 = 12.078 kWh.
        // A fall from 80 % to 70 % gives 0.
        return Math.max(0.0, (socEnd - socStart) / 100.0 * batteryKwh) * chargeFactor;
    }

    void updateSummaryPrice() {
        // oilPrice is refreshed before the null check, so the cache stays current even when the
        // overview is not shown.
        oilPrice = currentOilPrice();
        if (summaryText == null) return;
        String oil = oilPrice > 0 ? String.format(Locale.CHINA, "¥%.2f/升", oilPrice) : "未获取";
        summaryText.setText(String.format(Locale.CHINA, "当前电价 ¥%.2f/度（%s）· %s# 油价 %s",
            priceAt(System.currentTimeMillis()), "flat".equals(touMode()) ? "全天同价" : "分时", fuelGrade, oil));
    }

    void showSettingsTab(int tab) {
        // The tab is stored before beginPage, so openMainPage(3) returns to it later.
        settingsTab = tab;
        beginPage(3);
        settingsRoot = ViewFactory.createLinearLayout(this, LinearLayout.VERTICAL);
        page.addView(settingsRoot);
        LinearLayout tabs = hrow(settingsRoot);
        String[] names = { "车辆与价格", "记录", "云同步", "关于" };
        for (int i = 0; i < names.length; i++) {
            TextView t = button(tabs, names[i], new ClickDispatcher(this, i, 3));
            // The chosen tab is drawn in the accent colours, which replace its pressed-state
            // background.
            if (i == tab) { t.setBackgroundColor(ACCENT); t.setTextColor(DARK_TEXT); }
        }
        button(tabs, "返回", new MenuClickListener(this, 27));
        LinearLayout body = ViewFactory.createLinearLayout(this, LinearLayout.VERTICAL);
        settingsRoot.addView(body);
        if (tab == 0) {
            setting(body, "车辆类型", fuelVehicle ? "纯燃油" : "插电混动", v -> showChoices("车辆类型",
                new String[] { "纯燃油", "插电混动" }, new SettingsInputHandler(this, 0)));
            setting(body, "电池容量", trimPrice(batteryKwh) + " kWh", v -> editBattery());
            setting(body, "充电系数", trimPrice(chargeFactor), v -> editChargeFactor());
            setting(body, "电价", trimPrice(electricPrice) + " 元/度", v -> showInput("电价",
                new String[] { "电价（元/度，0–5）" }, new String[] { trimPrice(electricPrice) }, new SettingsInputHandler(this, 7)));
            setting(body, "全天同价电价", trimPrice(touFlatPrice()) + " 元/度", v -> editFlatPrice());
            setting(body, "油箱容积", trimPrice(tankLiters) + " 升", v -> editTank());
            setting(body, "油量校准系数", trimPrice(fuelCalibration), v -> editFuelCalibration());
            setting(body, "手动油价", "92# " + priceText(manualPrice92) + "   95# " + priceText(manualPrice95), v -> editFuelPrices());
        } else if (tab == 1) {
            LinearLayout buttons = hrow(body);
            // The backfill forms open with the current local date and time filled in, and
            // parseDateTime reads them back.
            String[] now = nowDateTime();
            button(buttons, "补录充电", v -> showInput("补录充电", new String[] { "日期 yyyy-MM-dd", "时间 HH:mm",
                "起始电量 %", "结束电量 %" }, new String[] { now[0], now[1], "", "" }, new SettingsInputHandler(this, 11)));
            button(buttons, "补录加油", v -> showInput("补录加油", new String[] { "日期 yyyy-MM-dd", "时间 HH:mm",
                "升数", "金额（元）" }, new String[] { now[0], now[1], "", "" }, new SettingsInputHandler(this, 10)));
            recordsBox = ViewFactory.createLinearLayout(this, LinearLayout.VERTICAL);
            body.addView(recordsBox);
            // The records list is filled right away on this thread. onVehicle and deleteTrip post
            // the same PollTask later to refresh it.
            new PollTask(this, 3, 0).run();
        } else if (tab == 2) {
            showCloudTab(body);
        } else {
            label(body, "能耗记录 v" + versionName + "（" + versionCode + "）", 18, TEXT);
            button(body, "检查更新", new MenuClickListener(this, 5));
            button(body, "联系我们", new ItemClickListener(this, CONTACT_QR_URL, 1));
        }
        applyAllFonts();
    }

    private String priceText(double price) {
        // A price of 0 or below shows as not set, matching the rule that 0 means no manual price.
        return price > 0 ? trimPrice(price) : "未设";
    }

    private String[] nowDateTime() {
        LocalDateTime now = LocalDateTime.now();
        return new String[] { now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), now.format(DateTimeFormatter.ofPattern("HH:mm")) };
    }

    void refreshSettingsAfterSave() {
        // Closes the form, recomputes the summary price and redraws whatever page is current, so
        // the saved value shows at once.
        dismissInputOverlay();
        updateSummaryPrice();
        openMainPage(currentPageId);
    }

    // ---------------------------------------------------------------- settings inputs

    void editBattery() {
        showInput("电池容量", new String[] { "容量（kWh，5–100）" }, new String[] { trimPrice(batteryKwh) },
            new SettingsInputHandler(this, 4));
    }

    void editChargeFactor() {
        showInput("充电系数", new String[] { "系数（1.0–1.5，含充电损耗）" }, new String[] { trimPrice(chargeFactor) },
            new SettingsInputHandler(this, 5));
    }

    void editTank() {
        showInput("油箱容积", new String[] { "容积（升）" }, new String[] { trimPrice(tankLiters) },
            new SettingsInputHandler(this, 3));
    }

    void editFuelCalibration() {
        showInput("油量校准系数", new String[] { "系数（0.5–1.5）" }, new String[] { trimPrice(fuelCalibration) },
            new SettingsInputHandler(this, 6));
    }

    void editFuelPrices() {
        showInput("手动油价（0 为不设）", new String[] { "92# 元/升", "95# 元/升" },
            new String[] { trimPrice(manualPrice92), trimPrice(manualPrice95) }, new SettingsInputHandler(this, 2));
    }

    void editFlatPrice() {
        showInput("全天同价电价", new String[] { "单价（元/度，0–5）" }, new String[] { trimPrice(touFlatPrice()) },
            new SettingsInputHandler(this, 9));
    }

    void applySystemCalibration() {
        // Both the field and the stored preference go back to 1.0. Later refuels then use the
        // gauge's liters as they stand.
        fuelCalibration = 1.0;
        prefs.edit().putFloat("fuel_calibration", 1.0f).apply();
        Toast.makeText(this, "已恢复系统油量（校准系数 1.0）", Toast.LENGTH_SHORT).show();
        openMainPage(currentPageId);
    }

    String maskPairCode() {
        // Every character except the last two is masked. Example: "123456" shows as "••••56", and
        // a code of two characters or fewer shows in full.
        if (pairCode.length() == 0) return "未设置";
        if (pairVisible) return pairCode;
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < pairCode.length(); i++) masked.append(i < pairCode.length() - 2 ? '•' : pairCode.charAt(i));
        return masked.toString();
    }

    // ---------------------------------------------------------------- electricity pricing

    String touMode() {
        // The default is time-of-use pricing. Only the exact value "flat" switches to one price
        // for the whole day.
        return prefs.getString("tou_mode", "tou");
    }

    double touFlatPrice() {
        // Until a flat price is stored, the flat price follows electricPrice.
        return prefs.getFloat("tou_flat_price", (float) electricPrice);
    }

    JSONArray touSegments() {
        // The stored JSON is used when it parses. A missing or unparseable value falls back to the
        // default day built below, and each call returns a new array that callers may change.
        try {
            String json = prefs.getString("tou_segments_json", null);
            if (json != null) return new JSONArray(json);
        } catch (Throwable ignored) { }
        JSONArray day = new JSONArray();
        // Spans are minutes since midnight with an exclusive end. The defaults are 00:00–08:00 at
        // 0.30, 08:00–18:00 at 0.60, 18:00–22:00 at 0.90 and 22:00–24:00 at 0.60.
        int[][] spans = { { 0, 480 }, { 480, 1080 }, { 1080, 1320 }, { 1320, 1440 } };
        double[] prices = { 0.30, 0.60, 0.90, 0.60 };
        try {
            for (int i = 0; i < spans.length; i++)
                day.put(new JSONObject().put("s", spans[i][0]).put("e", spans[i][1]).put("p", prices[i]));
        } catch (Throwable ignored) { }
        return day;
    }

    /** The electricity price at the time of day of ms: the flat price, or its time-of-use segment's. */
    double priceAt(long ms) {
        if ("flat".equals(touMode())) return touFlatPrice();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ms);
        // Only the hour and minute of ms count. Example with the default segments: 18:30 is minute
        // 1110, which lies in [1080, 1320), so the price is 0.90.
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        JSONArray segs = touSegments();
        for (int i = 0; i < segs.length(); i++) {
            JSONObject seg = segs.optJSONObject(i);
            if (seg != null && minute >= seg.optInt("s") && minute < seg.optInt("e")) return seg.optDouble("p");
        }
        // A minute that no segment covers, such as in a gap left after edits, is priced at
        // electricPrice.
        return electricPrice;
    }

    /** The price of the latest priced charge that ended before ms, else the price at that time of day. */
    double tripElectricPrice(long ms) {
        // tripEvent passes a trip's start time here. A trip is therefore priced at the stored
        // price of the last finished priced charge before it set out, and by time of day only if
        // there was none.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT price FROM charges WHERE price > 0 AND end_ts IS NOT NULL"
            + " AND end_ts <= ? ORDER BY end_ts DESC LIMIT 1", new String[] { String.valueOf(ms) });
        try {
            if (c.moveToFirst()) return c.getDouble(0);
        } finally { c.close(); }
        return priceAt(ms);
    }

    void showPricingPageNative() {
        beginPage(2);
        // The chosen mode decides both the highlighted button and whether the flat price or the
        // segment list is shown below the bar.
        boolean flat = "flat".equals(touMode());
        LinearLayout modes = hrow(page);
        TextView flatButton = button(modes, "全天同价", new MenuClickListener(this, 18));
        TextView touButton = button(modes, "分时电价", new MenuClickListener(this, 19));
        TextView chosen = flat ? flatButton : touButton;
        chosen.setBackgroundColor(ACCENT);
        chosen.setTextColor(DARK_TEXT);
        button(modes, "返回", new MenuClickListener(this, 17));
        TouBarView bar = new TouBarView(this, this);
        bar.flatMode = flat;
        page.addView(bar, new LinearLayout.LayoutParams(-1, dp(120)));
        JSONArray segs = touSegments();
        if (flat) {
            label(page, "全天电价 ¥" + trimPrice(touFlatPrice()) + "/度", 18, TEXT);
            button(page, "修改单价", new MenuClickListener(this, 20));
        } else {
            // A one-element array lets SegmentViewHolder record the segment picked on the bar, and
            // the edit button's ItemClickListener read it. -1 means nothing is picked.
            int[] sel = { -1 };
            TextView hint = label(page, "点击色条选择时段，拖动分界线调整时间", 15, SUB);
            bar.setOnSegmentSelectListener(new SegmentViewHolder(this, sel, hint));
            button(page, "编辑所选时段", new ItemClickListener(this, sel, 0));
            // The buttons keep the stored order of the segments, and ClickDispatcher 1 gets the
            // index of each.
            for (int i = 0; i < segs.length(); i++) {
                JSONObject seg = segs.optJSONObject(i);
                if (seg == null) continue;
                button(page, String.format(Locale.CHINA, "%s–%s   ¥%s/度", minuteText(seg.optInt("s")),
                    minuteText(seg.optInt("e")), trimPrice(seg.optDouble("p"))), new ClickDispatcher(this, i, 1));
            }
            LinearLayout edits = hrow(page);
            button(edits, "添加时段", new MenuClickListener(this, 23));
            button(edits, "恢复默认", new MenuClickListener(this, 24));
        }
        LinearLayout battery = hrow(page);
        button(battery, "电池容量 " + trimPrice(batteryKwh) + " kWh", new MenuClickListener(this, 21));
        button(battery, "充电系数 " + trimPrice(chargeFactor), new MenuClickListener(this, 22));
        // Called last, so a save that redraws this page also closes any open input overlay.
        dismissInputOverlay();
        applyAllFonts();
    }

    void editSegment(int index) {
        showSegmentDialog(index);
    }

    /** The segment dialog: hour and 5-minute pickers, a keypad for the price; index -1 adds one. */
    void showSegmentDialog(int index) {
        // A new segment (index -1) starts as 08:00–09:00 with an empty price.
        JSONArray segs = touSegments();
        JSONObject seg = index >= 0 ? segs.optJSONObject(index) : null;
        int start = seg != null ? seg.optInt("s") : 480, end = seg != null ? seg.optInt("e") : 540;
        StringBuilder price = new StringBuilder(seg != null ? trimPrice(seg.optDouble("p")) : "");
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        LinearLayout box = ViewFactory.createLinearLayout(this, LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(12), dp(16), dp(12));
        label(box, index >= 0 ? "编辑时段" : "添加时段", 20, TEXT);
        LinearLayout pickers = hrow(box);
        // Minutes are picked in 5-minute steps. The start minute is truncated to its step, so
        // 08:37 opens as 08:35.
        NumberPicker sh = picker(pickers, 0, 23, start / 60, null), sm = picker(pickers, 0, 11, start % 60 / 5, MINUTES);
        label(pickers, " 至 ", 16, TEXT);
        // The end hour goes up to 24, so a segment can end at 24:00, which is minute 1440.
        NumberPicker eh = picker(pickers, 0, 24, end / 60, null), em = picker(pickers, 0, 11, end % 60 / 5, MINUTES);
        // One price builder is shared by the keypad, which edits it, and the save listener, which
        // reads it. An empty price shows as "0".
        TextView display = label(box, price.length() > 0 ? price.toString() : "0", 24, TEXT);
        TextView hint = label(box, "单价（元/度）", 14, SUB);
        KeypadClickListener keypad = new KeypadClickListener(this, price, display, hint);
        String[][] keys = { { "1", "2", "3", "4" }, { "5", "6", "7", "8" }, { "9", "0", ".", "⌫" } };
        for (String[] line : keys) {
            LinearLayout row = hrow(box);
            for (String k : line) button(row, k, keypad);
        }
        LinearLayout actions = hrow(box);
        button(actions, "保存", new SaveSegmentClickListener(this, sh, sm, eh, em, price, index, dialog));
        // Only an existing segment can be deleted. Adding one has no delete button.
        if (index >= 0) button(actions, "删除", new RemoveSegmentClickListener(this, segs, index, dialog));
        button(actions, "取消", new DialogClickListener(this, dialog, null, 3));
        dialog.setView(box);
        dialog.show();
    }

    /**
     * The labels of the minute pickers: index i shows minute 5 × i.
     */
    private static final String[] MINUTES = { "00", "05", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55" };

    private NumberPicker picker(LinearLayout parent, int min, int max, int value, String[] shown) {
        NumberPicker p = new NumberPicker(this);
        p.setMinValue(min);
        p.setMaxValue(max);
        if (shown != null) p.setDisplayedValues(shown); else p.setFormatter(new TwoDigitFormatter());
        // The start value is clamped into the picker's range, so a stored time beyond it cannot
        // make setValue fail.
        p.setValue(Math.max(min, Math.min(max, value)));
        parent.addView(p);
        return p;
    }

    void replaceSegment(int index, int start, int end, double price) {
        JSONArray segs = touSegments();
        try {
            JSONObject seg = new JSONObject().put("s", start).put("e", end).put("p", price);
            // An index out of range, -1 included, appends the segment instead of replacing one.
            if (index >= 0 && index < segs.length()) segs.put(index, seg); else segs.put(seg);
        } catch (Throwable ignored) { }
        saveSegments(segs);
    }

    @SuppressWarnings("unchecked")
    void saveSegments(JSONArray segments) {
        List<JSONObject> list = new ArrayList<>();
        // Entries that are not JSON objects are dropped before sorting and saving.
        for (int i = 0; i < segments.length(); i++) if (segments.optJSONObject(i) != null) list.add(segments.optJSONObject(i));
        Collections.sort(list, new SegmentComparator(this, 1));
        // Saving sorts and stores the list, then refreshes the summary price and redraws the
        // pricing page, so every edit shows at once.
        prefs.edit().putString("tou_segments_json", new JSONArray(list).toString()).apply();
        updateSummaryPrice();
        showPricingPageNative();
    }

    // ---------------------------------------------------------------- fuel page and prices

    void showFuelPage() {
        beginPage(1);
        // A manual province wins over the located one. Both can be empty, and then no live price
        // is asked for.
        priceProvince = manualProvince.length() > 0 ? manualProvince : gpsProvince;
        // A live price is asked for at most once for each province until refreshFuelPrice clears
        // liveAsked.
        if (priceProvince.length() > 0 && !priceProvince.equals(liveProvince) && !priceProvince.equals(liveAsked)) {
            liveAsked = priceProvince;
            refreshLivePrice(priceProvince);
        }
        oilPrice = currentOilPrice();
        LinearLayout top = hrow(page);
        button(top, "刷新油价", new MenuClickListener(this, 10));
        button(top, "返回", new MenuClickListener(this, 16));
        setting(page, "省份", (priceProvince.length() > 0 ? priceProvince : "未定位")
            + (manualProvince.length() > 0 ? "（手动）" : "（定位）"), new MenuClickListener(this, 11));
        // The two value labels are kept in fields so they can be updated later without rebuilding
        // the page.
        fuelGradeValue = setting(page, "油品标号", fuelGrade + "#", new MenuClickListener(this, 7));
        fuelPriceValue = setting(page, "当前油价", fuelPriceLabel(), new MenuClickListener(this, 12));
        if (priceUpdated.length() > 0) label(page, "油价表更新于 " + priceUpdated, 13, SUB);
        setting(page, "手动油价", "92# " + priceText(manualPrice92) + "   95# " + priceText(manualPrice95), new MenuClickListener(this, 6));
        setting(page, "油箱容积", trimPrice(tankLiters) + " 升", new MenuClickListener(this, 8));
        setting(page, "油量校准系数", trimPrice(fuelCalibration), new MenuClickListener(this, 9));
        button(page, "使用系统油量（校准 1.0）", new MenuClickListener(this, 13));
        applyAllFonts();
    }

    /** Manual price of the grade if set, else the live price of the province, else the province tables. */
    double currentOilPrice() {
        // The order is the manual price of the chosen grade, then the live price when it belongs
        // to the current province, then the province table. A table miss returns 0, which callers
        // show as no price.
        boolean p95 = "95".equals(fuelGrade);
        double manual = p95 ? manualPrice95 : manualPrice92;
        if (manual > 0) return manual;
        // Whether a live price is used is decided by the 92 price alone. The 95 grade then returns
        // livePrice95, whatever its value.
        if (priceProvince.length() > 0 && priceProvince.equals(liveProvince) && livePrice > 0) return p95 ? livePrice95 : livePrice;
        Map<String, Double> table = p95 ? provincePrices95 : provincePrices;
        synchronized (table) {
            Double price = table.get(priceProvince);
            return price != null ? price : 0;
        }
    }

    String fuelPriceLabel() {
        double price = currentOilPrice();
        if (price <= 0) return "未获取";
        double manual = "95".equals(fuelGrade) ? manualPrice95 : manualPrice92;
        // The source named in the label follows the same order that currentOilPrice uses.
        String source = manual > 0 ? "手动" : priceProvince.equals(liveProvince) && livePrice > 0
            ? "实时 · " + priceProvince : "省份油价 · " + priceProvince;
        return String.format(Locale.CHINA, "¥%.2f/升（%s）", price, source);
    }

    void loadFuelPrices() {
        // The fetch is queued first, and redrawFuelPageLater queues the redraw after it.
        executor.execute(new CloudTaskRunnable(this, 17));
        redrawFuelPageLater();
    }

    void loadCloudFuelPrices() {
        executor.execute(new CloudTaskRunnable(this, 16));
        redrawFuelPageLater();
    }

    void refreshLivePrice(String province) {
        if (province == null || province.length() == 0) return;
        executor.execute(new CloudTask(this, province, 3));
        redrawFuelPageLater();
    }

    /** After the work queued so far, redraws the fuel page if it still shows. */
    private void redrawFuelPageLater() {
        // The executor runs one job at a time in order, so this redraw runs after every job queued
        // before it, such as a price fetch, and then moves to the main thread. It is skipped while
        // an input overlay is open.
        executor.execute(() -> handler.post(() -> {
            updateSummaryPrice();
            if (currentPageId == 1 && inputOverlay == null) new CloudTaskRunnable(this, 9).run();
        }));
    }

    void refreshFuelPrice() {
        // Clearing liveAsked lets the next showFuelPage ask for the live price again.
        liveAsked = "";
        loadFuelPrices();
        loadCloudFuelPrices();
        refreshLivePrice(priceProvince);
        postStatus("正在刷新油价…");
    }

    void pickProvince() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        LinearLayout box = ViewFactory.createLinearLayout(this, LinearLayout.VERTICAL);
        label(box, "选择省份", 20, TEXT);
        button(box, "自动（按定位）", new ClearProvinceClickListener(this, dialog, 4));
        LinearLayout row = null;
        // Six province buttons go in each row. A new row starts at every index divisible by 6.
        for (int i = 0; i < NetworkApi.provinceData.length; i++) {
            if (i % 6 == 0) row = hrow(box);
            String name = NetworkApi.provinceData[i][0];
            button(row, name, new DialogClickListener(this, name, dialog, 4));
        }
        button(box, "取消", new ClearProvinceClickListener(this, dialog, 0));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        dialog.setView(scroll);
        dialog.show();
    }

    void showFuelGradePicker() {
        showChoices("油品标号", new String[] { "92#汽油", "95#汽油" }, new SettingsInputHandler(this, 1));
    }

    void startGps() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without permission the app asks and returns. onRequestPermissionsResult calls startGps
        // again once the permission is granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
            return;
        }
        try {
            // Updates come at most every 60 s and after at least 100 m of movement, and they are
            // delivered on the main looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 100, locationListener, Looper.getMainLooper());
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // The last known fix is used at once, so the province can be set before the first new
            // update arrives.
            if (last != null) onLocation(last);
        } catch (Throwable t) {
            postStatus("定位不可用");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // The request code is not checked. startGps is the only place in this class that asks for
        // permission.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startGps();
    }

    void onLocation(Location location) {
        // The located province is always stored, but priceProvince still takes the manual province
        // when one is set.
        gpsProvince = NetworkApi.findProvince(location.getLatitude(), location.getLongitude());
        priceProvince = manualProvince.length() > 0 ? manualProvince : gpsProvince;
        refreshLivePrice(priceProvince);
        updateSummaryPrice();
        if (currentPageId == 1 && inputOverlay == null) showFuelPage();
    }

    // ---------------------------------------------------------------- vehicle data

    private static double number(Bundle extras, String key) {
        // Numbers are taken as they are, and other values are parsed from their text, so "12.5"
        // gives 12.5. Missing extras or keys and unparseable text give 0.
        Object value = extras != null ? extras.get(key) : null;
        if (value instanceof Number) return ((Number) value).doubleValue();
        try { return value != null ? Double.parseDouble(value.toString()) : 0; } catch (NumberFormatException e) { return 0; }
    }

    /** One reading of the car: stored as a sample, then charge, trip and refuel bookkeeping. */
    void onVehicle(Bundle extras) {
        // Every reading is stored as a sample first, and then drives the charge, trip and refuel
        // bookkeeping in that order.
        long now = System.currentTimeMillis();
        double odo = number(extras, "odo"), soc = number(extras, "soc"), fuel = number(extras, "fuel"),
            speed = number(extras, "speed"), tripOdo = number(extras, "trip_odo"),
            avgFuel = number(extras, "avg_fuel"), avgEv = number(extras, "avg_ev");
        boolean charging = number(extras, "charging") > 0;
        db.insertSample(now, odo, soc, fuel, speed, charging ? 1 : 0);
        // Only a change of the listed records (charges, closed trips, fuels) redraws the lists.
        boolean recordsChanged = charging || chargeId >= 0;

        // A charge opens on the first charging reading, has its end values updated while charging
        // goes on, and is closed, uploaded and cleared on the first reading that is not charging.
        if (charging && chargeId < 0) { chargeId = db.startCharge(now, soc, odo); chargeStartSoc = soc; }
        else if (charging) db.updateChargeEnd(chargeId, soc, odo);
        else if (chargeId >= 0) {
            db.updateChargeEnd(chargeId, soc, odo);
            db.endCharge(chargeId, now);
            syncCharge(chargeId);
            chargeId = -1;
        }

        // A trip needs movement without charging. Any reading that is charging or has speed 0
        // closes an open trip, so one stopped reading ends it and the next movement starts a new
        // trip.
        if (!charging && speed > 0) {
            if (tripId < 0) { tripId = db.startTrip(now, odo, tripOdo, avgFuel, avgEv); tripStartOdo = odo; }
            else db.updateTrip(tripId, odo, tripOdo, avgFuel, avgEv);
        } else if (tripId >= 0) {
            db.endTrip(tripId, now, odo);
            // UploadTask receives the trip id before tripId is reset to -1.
            executor.execute(new UploadTask(this, tripId, 0));
            tripId = -1;
            recordsChanged = true;
        }

        // A refuel is a gauge rise of at least 5 points since the previous reading. Example: 20 %
        // to 60 % with a 50 L tank and calibration 1.0 gives 40 / 100 × 50 = 20 L, costed at the
        // current oil price.
        if (lastFuel >= 0 && fuel - lastFuel >= REFUEL_MIN_PERCENT) {
            double delta = fuel - lastFuel;
            double liters = delta / 100.0 * tankLiters * fuelCalibration;
            oilPrice = currentOilPrice();
            long id = db.insertFuel(now, liters, liters * oilPrice, delta, odo, fuelGrade);
            syncFuel(id);
            Toast.makeText(this, String.format(Locale.CHINA, "已记录加油 %.1f 升", liters), Toast.LENGTH_SHORT).show();
            recordsChanged = true;
        }
        // The last values are updated only after the comparison. Each reading is therefore
        // compared with the one just before it, and a rise spread over small steps never counts as
        // a refuel.
        lastFuel = fuel;
        lastSoc = soc;
        lastOdo = odo;
        updateOverview();
        // The list redraw is posted rather than run here, so it comes after this reading has been
        // handled.
        if (recordsChanged) handler.post(new PollTask(this, 3, 0));
    }

    void confirmDeleteTrip(long id) {
        // Only queues UploadTask 4 on the executor.
        executor.execute(new UploadTask(this, id, 4));
    }

    /** Runs on the executor: deletes the trip and its cloud event, or queues that delete. */
    void deleteTrip(long id) {
        // The trip is read before it is deleted, because its cloud uuid needs the start time. A
        // cloud delete that fails goes to the pending list, which retryPendingDeletes works
        // through later.
        double[] trip = db.getTrip(id);
        db.getWritableDatabase().delete("trips", "id=?", new String[] { String.valueOf(id) });
        if (trip != null && paired()) {
            String uuid = "trip-" + id + "-" + (long) trip[0];
            if (!NetworkApi.deleteEvent(cloudToken, uuid)) queueCloudDelete(uuid);
        }
        handler.post(new PollTask(this, 3, 0));
    }

    /**
     * ts is handed over as the listener's refId, the timestamp that forms the last part of the
     * fuel's cloud uuid.
     */
    void confirmDeleteFuel(long rowId, long ts, double liters, double cost, LinearLayout layout) {
        new AlertDialog.Builder(this)
            .setTitle("删除加油记录")
            .setMessage(String.format(Locale.CHINA, "%s   %.2f 升   ¥%.2f\n删除本机记录及其云端备份？", PollTask.when(ts), liters, cost))
            .setPositiveButton("删除", new DeleteFuelListener(this, rowId, ts, layout))
            .setNegativeButton("取消", null)
            .show();
    }

    void showFuelEditCard(long rowId, double liters, double cost, String grade, TextView label) {
        // The stored timestamp fuel[0] goes to the save listener, and 0 is used when the row no
        // longer exists.
        double[] fuel = db.getFuel(rowId);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        LinearLayout box = ViewFactory.createLinearLayout(this, LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(12), dp(16), dp(12));
        label(box, "编辑加油记录", 20, TEXT);
        EditText[] fields = new EditText[3];
        String[] names = { "升数", "金额（元）", "标号（92 / 95）" };
        // A record without a grade opens with the current fuel grade filled in.
        String[] values = { trimPrice(liters), trimPrice(cost), grade != null ? grade : fuelGrade };
        for (int i = 0; i < 3; i++) {
            label(box, names[i], 14, SUB);
            fields[i] = new EditText(this);
            fields[i].setSingleLine();
            fields[i].setText(values[i]);
            box.addView(fields[i]);
        }
        LinearLayout actions = hrow(box);
        button(actions, "保存", new SaveFuelRecordListener(this, rowId, fuel != null ? (long) fuel[0] : 0,
            fields[0], fields[1], fields[2], label, dialog));
        button(actions, "取消", new DialogClickListener(this, dialog, null, 3));
        dialog.setView(box);
        dialog.show();
    }

    // ---------------------------------------------------------------- cloud

    String deviceId() {
        // ANDROID_ID is used when the platform gives one. Otherwise a random UUID is made once and
        // kept in preferences, so later calls return the same id.
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && id.length() > 0) return id;
        id = prefs.getString("device_id", "");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    void registerCloud(boolean restart) {
        // Does nothing without a pair code. The device id is computed on the calling thread before
        // the bind job is queued.
        if (pairCode == null || pairCode.length() == 0) return;
        postStatus("正在绑定云同步…");
        executor.execute(new CloudBindTask(this, pairCode, deviceId(), restart));
    }

    private boolean paired() {
        return cloudToken != null && cloudToken.length() > 0;
    }

    void fetchAccountVehicleType() {
        if (paired()) executor.execute(new CloudTaskRunnable(this, 2));
    }

    /** The licence is checked at every start, paired or not; a refusal blocks the app. */
    void refreshLicense() {
        // Runs at every start, whether paired or not, through CloudTaskRunnable 3.
        executor.execute(new CloudTaskRunnable(this, 3));
    }

    void fetchCloudEvents() {
        if (!paired()) return;
        // The time is recorded when the fetch is queued, so the cloud tab's 60 s check holds even
        // if the fetch fails.
        cloudEventsAt = System.currentTimeMillis();
        executor.execute(new CloudTaskRunnable(this, 13));
    }

    /** One sync pass at a time: pending deletes, then unsynced trips, charges and fuels. */
    void requestSync() {
        // While an earlier pass still holds the flag, a second request is ignored, not queued.
        if (paired() && syncing.compareAndSet(false, true)) executor.execute(new CloudTaskRunnable(this, 8));
    }

    void checkUpdate() {
        executor.execute(new CloudTaskRunnable(this, 1));
    }

    void maybeShowLicenseNotice() {
        // When blocked, CloudTaskRunnable 4 is posted and nothing else is shown. Otherwise an
        // expired licence in its grace days gets a reminder, and so does an active one with 7 days
        // or fewer left. Example: 5 days left shows it, 8 days do not.
        if (licenseBlocked) {
            handler.post(new CloudTaskRunnable(this, 4));
            return;
        }
        String text = null;
        if (!licenseActive && licenseGraceDays > 0) text = "授权已到期，宽限期还剩 " + licenseGraceDays + " 天，请尽快续费。";
        else if (licenseActive && licenseDaysLeft <= 7) text = "授权还剩 " + licenseDaysLeft + " 天到期，请及时续费。";
        if (text != null) {
            LinearLayout card = showNotice("授权提醒", text);
            button(card, "知道了", v -> dismissNoticeOverlay());
        }
    }

    void showBlockedDialog() {
        // Only one blocked dialog at a time. It cannot be cancelled, so its only way out is the
        // exit button.
        if (blockedDialog != null && blockedDialog.isShowing()) return;
        blockedDialog = new AlertDialog.Builder(this)
            .setTitle("授权不可用")
            .setMessage("本车机的使用授权未激活或已过期，应用无法继续使用。\n请联系客服开通授权后重新打开应用。")
            .setCancelable(false)
            .setPositiveButton("退出", new DialogButtonClickListener(this, 1))
            .show();
    }

    /** Posts events to the cloud; false without a token or on any failure. */
    boolean postEventArray(JSONArray events) {
        // Returns true only when the reply has ok set. An invalid_token reply also posts
        // CloudTaskRunnable 7 to the main thread, and every exception counts as failure.
        if (!paired()) return false;
        try {
            JSONObject reply = NetworkApi.postJson("/v1/events", cloudToken, new JSONObject().put("events", events));
            if (reply != null && reply.optBoolean("ok")) return true;
            if (reply != null && "invalid_token".equals(reply.optString("error"))) handler.post(new CloudTaskRunnable(this, 7));
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * The trip is marked synced only after the post succeeds, so a failed upload leaves it
     * unsynced for a later sync pass. uploadCharge and uploadFuel follow the same rule.
     */
    boolean uploadTrip(long id) {
        double[] t = db.getTrip(id);
        if (t == null || !paired()) return false;
        try {
            if (!postEventArray(new JSONArray().put(tripEvent(id, t)))) return false;
            db.markTripSynced(id);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The cloud event of a trip row t (getTrip): its uuid trip-<id>-<start ms>, times, distance,
     * energy and fuel from the per-100 km figures, and its cost.
     */
    JSONObject tripEvent(long id, double[] t) throws org.json.JSONException {
        // Example: 50 km at 15 kWh per 100 km gives 7.5 kWh; max clamps a negative rate to zero.
        double kwh = Math.max(0, t[2] * t[4] / 100.0), liters = Math.max(0, t[2] * t[3] / 100.0);
        // The energy is priced at tripElectricPrice for the trip's start. The liters are priced at
        // the current oilPrice field, not at a stored price from the time of the trip.
        return new JSONObject().put("uuid", "trip-" + id + "-" + (long) t[0]).put("type", "trip")
            .put("startAt", iso(t[0])).put("endAt", iso(t[1])).put("distanceKm", t[2]).put("kwh", kwh)
            .put("liters", liters).put("cost", kwh * tripElectricPrice((long) t[0]) + liters * oilPrice);
    }

    boolean uploadCharge(long id) {
        double[] c = db.getCharge(id);
        if (c == null || !paired()) return false;
        try {
            // A charge row holds start and end time, start and end SoC, and its price. Example:
            // the 12.078 kWh from chargeKwh at 0.30 gives a cost of about 3.62.
            double kwh = chargeKwh(c[2], c[3]);
            JSONObject o = new JSONObject().put("uuid", "charge-" + id + "-" + (long) c[0]).put("type", "charge")
                .put("startAt", iso(c[0])).put("endAt", iso(c[1])).put("socStart", c[2]).put("socEnd", c[3])
                .put("kwh", kwh).put("price", c[4]).put("cost", kwh * c[4]);
            if (!postEventArray(new JSONArray().put(o))) return false;
            db.markChargeSynced(id);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    boolean uploadFuel(long id) {
        double[] f = db.getFuel(id);
        if (f == null || !paired()) return false;
        try {
            // A fuel event has the same start and end time, with liters and cost taken from f[1]
            // and f[2].
            JSONObject o = new JSONObject().put("uuid", "fuel-" + id + "-" + (long) f[0]).put("type", "fuel")
                .put("startAt", iso(f[0])).put("endAt", iso(f[0])).put("liters", f[1]).put("cost", f[2]);
            if (!postEventArray(new JSONArray().put(o))) return false;
            db.markFuelSynced(id);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    void syncCharge(long id) {
        executor.execute(new UploadTask(this, id, 1));
    }

    void syncFuel(long id) {
        executor.execute(new UploadTask(this, id, 2));
    }

    void resyncTripsAfter(long ms) {
        // The time ms goes into UploadTask's id argument, and kind 3 selects the trip resync.
        executor.execute(new UploadTask(this, ms, 3));
    }

    void queueCloudDelete(String uuid) {
        // The syncing object is the lock, so this append and retryPendingDeletes never interleave
        // their read and rewrite of the stored list. A uuid that is already queued is not added
        // again.
        synchronized (syncing) {
            try {
                JSONArray pending = new JSONArray(prefs.getString("pending_deletes", "[]"));
                for (int i = 0; i < pending.length(); i++) if (uuid.equals(pending.optString(i))) return;
                prefs.edit().putString("pending_deletes", pending.put(uuid).toString()).apply();
            } catch (Throwable ignored) { }
        }
    }

    void retryPendingDeletes() {
        if (!paired()) return;
        synchronized (syncing) {
            try {
                // Every queued delete is tried once. Only the failures are written back, so an
                // empty result clears the list.
                JSONArray pending = new JSONArray(prefs.getString("pending_deletes", "[]")), left = new JSONArray();
                for (int i = 0; i < pending.length(); i++)
                    if (!NetworkApi.deleteEvent(cloudToken, pending.optString(i))) left.put(pending.optString(i));
                prefs.edit().putString("pending_deletes", left.toString()).apply();
            } catch (Throwable ignored) { }
        }
    }

    void deleteCloudEvent(String uuid) {
        // Runs CloudTask 2 on the calling thread, not on the executor.
        new CloudTask(this, uuid, 2).run();
    }

    void confirmDeleteCloud(String uuid, String label) {
        new AlertDialog.Builder(this)
            .setTitle("删除云端" + label)
            .setMessage("从云端删除这条" + label + "？本机记录不受影响。")
            .setPositiveButton("删除", (d, w) -> executor.execute(new CloudTask(this, uuid, 0)))
            .setNegativeButton("取消", null)
            .show();
    }

    void restoreFromCloud() {
        postStatus("正在从云端恢复…");
        executor.execute(new CloudTaskRunnable(this, 14));
    }

    @SuppressWarnings("unchecked")
    private void showCloudTab(LinearLayout body) {
        // The account line shows for both states. Without a token the tab ends after the pair-code
        // row.
        label(body, paired() ? "已绑定账号：" + (accountName.length() > 0 ? accountName : "（未命名）") : "未绑定云同步", 17, TEXT);
        LinearLayout pair = hrow(body);
        label(pair, "配对码", 16, SUB).setLayoutParams(new LinearLayout.LayoutParams(dp(200), -2));
        TextView code = label(pair, maskPairCode(), 16, TEXT);
        // The eye button has no listener at first. It gets DialogClickListener 2 next, with the
        // code label and the button itself, so it can switch the masked text.
        TextView eye = button(pair, pairVisible ? "\ud83d\ude48" : "\ud83d\udc41", null);
        eye.setOnClickListener(new DialogClickListener(this, code, eye, 2));
        button(pair, "修改", v -> showInput("云同步配对码", new String[] { "配对码（清空即解绑）" },
            new String[] { pairCode }, new SettingsInputHandler(this, 8)));
        if (!paired()) return;
        LinearLayout actions = hrow(body);
        button(actions, "刷新云端记录", v -> fetchCloudEvents());
        button(actions, "从云端恢复", v -> new AlertDialog.Builder(this)
            .setTitle("从云端恢复")
            .setMessage("将用云端记录替换本机已同步的记录，确定继续？")
            .setPositiveButton("恢复", new CloudRestoreAction(this))
            .setNegativeButton("取消", null)
            .show());
        // A fetch is queued when the last one was asked for more than 60 s ago. The list below is
        // drawn from the events held now.
        if (System.currentTimeMillis() - cloudEventsAt > 60000) fetchCloudEvents();
        List<JSONObject> events;
        // The events are copied under the lock and sorted outside it.
        synchronized (cloudEvents) { events = new ArrayList<>(cloudEvents); }
        Collections.sort(events, new SegmentComparator(this, 0));
        label(body, "云端记录 " + events.size() + " 条（长按删除）", 17, TEXT);
        for (JSONObject e : events) {
            String type = e.optString("type");
            String when = PollTask.when(parseIso(e.optString("startAt")));
            String text = "charge".equals(type)
                ? String.format(Locale.CHINA, "充电  %s   %.0f%% → %.0f%%   %.1f kWh", when, e.optDouble("socStart", 0), e.optDouble("socEnd", 0), e.optDouble("kwh", 0))
                : "fuel".equals(type)
                ? String.format(Locale.CHINA, "加油  %s   %.2f 升   ¥%.2f", when, e.optDouble("liters", 0), e.optDouble("cost", 0))
                : String.format(Locale.CHINA, "行程  %s   %.1f km   ¥%.2f", when, e.optDouble("distanceKm", 0), e.optDouble("cost", 0));
            TextView row = label(body, text, 15, TEXT);
            // CloudDeleteLongClickListener gets kind 0 for a charge, 1 for a fuel and 2 for any
            // other type, which this list shows as a trip.
            row.setOnLongClickListener(new CloudDeleteLongClickListener(this, e.optString("uuid"),
                "charge".equals(type) ? 0 : "fuel".equals(type) ? 1 : 2));
        }
    }

    // ---------------------------------------------------------------- update and contact

    void countUpdateCancel(int count) {
        prefs.edit().putInt("update_cancel_count", count).apply();
    }

    void showUpdateDialog(String name, int code, String url, String notes) {
        // After UPDATE_CANCEL_LIMIT stored cancels the notice is forced. Example: with 2 cancels
        // the later button passes 3 on, and the next notice is forced, with exit in place of
        // later.
        int cancels = prefs.getInt("update_cancel_count", 0);
        boolean forced = cancels >= UPDATE_CANCEL_LIMIT;
        // One flag is shared by the tap-outside listener and the download button.
        boolean[] handled = { false };
        LinearLayout card = showNotice("发现新版本 v" + name, notes != null && notes.length() > 0 ? notes : null);
        // Set after showNotice, which resets the flag, so a forced notice cannot be closed with
        // back.
        noticePersistent = forced;
        // Taps on the dim area go to NoticeCancelListener with the next cancel count. Taps on the
        // card are absorbed because the card is clickable.
        noticeOverlay.setOnClickListener(new NoticeCancelListener(this, forced, handled, cancels + 1));
        if (forced) label(card, "已多次推迟，此版本需更新后才能继续使用。", 15, SUB);
        LinearLayout buttons = hrow(card);
        button(buttons, "立即更新", new UpdateDownloadListener(this, handled, forced, url, code));
        if (forced) button(buttons, "退出", new MenuClickListener(this, 4));
        else button(buttons, "稍后", new ClickDispatcher(this, cancels + 1, 0));
        applyAllFonts();
    }

    void showDownloadingOverlay() {
        showNotice("正在下载更新", "下载完成后将打开系统安装，请稍候…");
        // Marked persistent after showNotice, so back cannot close the download notice.
        noticePersistent = true;
    }

    /** Downloads the APK into the app's storage and hands it to the platform installer. */
    void downloadApk(String url, int code) {
        postStatus("正在下载更新…");
        executor.execute(() -> {
            try {
                // The file is named by version code in app-private storage.
                File apk = new File(getFilesDir(), "update-" + code + ".apk");
                HttpURLConnection connection = NetworkApi.open(url);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);
                // Any answer other than 200 throws, so it ends in the same failure notice as a
                // network error.
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    copy(in, out);
                }
                // The install starts on the main thread once the whole file is written.
                handler.post(() -> installApk(apk));
            } catch (Throwable t) {
                handler.post(() -> showDownloadFailed(t.getMessage()));
            }
        });
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        // Copies until read signals the end of the stream with -1.
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) out.write(buffer, 0, n);
    }

    private void installApk(File apk) {
        try {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            // A full-install session. The file is written into it, synced with fsync, and
            // committed with a broadcast that carries the result back.
            int id = installer.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(id)) {
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("update.apk", 0, apk.length())) {
                    copy(in, out);
                    session.fsync(out);
                }
                // The result intent is bound to this package, so it reaches only the receiver
                // registered for ACTION_INSTALL here.
                Intent result = new Intent(ACTION_INSTALL).setPackage(getPackageName());
                // FLAG_MUTABLE lets the installer add its status extras to the broadcast. The
                // session id as request code keeps a separate PendingIntent for each session.
                session.commit(PendingIntent.getBroadcast(this, id, result,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
            postStatus("更新包已下载，正在安装…");
        } catch (Throwable t) {
            showDownloadFailed(t.getMessage());
        }
    }

    private void onInstallStatus(Intent intent) {
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return;
        int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // When the installer needs the user's consent, its confirm activity is started.
        // FLAG_ACTIVITY_NEW_TASK is added because the start comes from the receiver callback.
        if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (result != PackageInstaller.STATUS_SUCCESS) {
            showDownloadFailed(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    private void showDownloadFailed(String reason) {
        // The flag is read, then cleared. After a forced download the failure notice cannot be
        // closed with back and offers exit in place of close.
        boolean forced = downloadingUpdate;
        downloadingUpdate = false;
        LinearLayout card = showNotice("更新失败", "下载或安装没有完成：" + reason);
        noticePersistent = forced;
        LinearLayout buttons = hrow(card);
        button(buttons, "重试", new MenuClickListener(this, 5));
        if (forced) button(buttons, "退出", new MenuClickListener(this, 4));
        else button(buttons, "关闭", v -> dismissNoticeOverlay());
        postStatus("更新失败");
    }

    void showContactQr(String url) {
        LinearLayout box = ViewFactory.createLinearLayout(this, LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView qr = new ImageView(this);
        box.addView(qr, new LinearLayout.LayoutParams(dp(220), dp(220)));
        TextView hint = label(box, "正在加载二维码…", 15, SUB);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("联系我们").setView(box)
            .setNegativeButton("关闭", null).show();
        // The dialog shows first with its loading hint. QrLoader then gets the dialog, hint and
        // image view to fill from the executor.
        executor.execute(new QrLoader(this, dialog, hint, qr, url));
    }

    // ---------------------------------------------------------------- formatters

    String iso(double ms) {
        // Instant.toString gives ISO-8601 in UTC with a trailing Z.
        return Instant.ofEpochMilli((long) ms).toString();
    }

    long parseIso(String text) {
        // Three forms are tried in turn: an instant in UTC, a time with an offset, then a local
        // time in the device's zone. Null, empty or unparseable text gives 0.
        if (text == null || text.length() == 0) return 0;
        try { return Instant.parse(text).toEpochMilli(); } catch (Throwable ignored) { }
        try { return OffsetDateTime.parse(text).toInstant().toEpochMilli(); } catch (Throwable ignored) { }
        try { return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(); } catch (Throwable ignored) { }
        return 0;
    }

    /** The backfill forms' date "yyyy-MM-dd" and time "HH:mm" in local time; throws when they don't parse. */
    long parseDateTime(String date, String time) {
        // The "H:mm" pattern takes a one- or two-digit hour, so "7:05" and "07:05" both parse.
        // Both parts are trimmed first.
        return LocalDateTime.parse(date.trim() + " " + time.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd H:mm"))
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    String duration(long startMs, long endMs) {
        // An end of 0 or below, or one before the start, shows as still running. Example: 135
        // minutes shows as 2小时15分, and 45 minutes as 45分钟.
        if (endMs <= 0 || endMs < startMs) return "进行中";
        long minutes = (endMs - startMs) / 60000;
        return minutes >= 60 ? String.format(Locale.CHINA, "%d小时%02d分", minutes / 60, minutes % 60) : minutes + "分钟";
    }

    String minuteText(int minute) {
        // Example: 1440 shows as "24:00", which is how a segment ending at midnight is shown.
        return String.format(Locale.CHINA, "%02d:%02d", minute / 60, minute % 60);
    }

    String trimPrice(double price) {
        // Rounds half-up to 3 decimals and drops trailing zeros. Example: 0.6f widened to
        // 0.6000000238… becomes "0.6", 50.0 becomes "50", and 0 becomes "0".
        return BigDecimal.valueOf(price).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
