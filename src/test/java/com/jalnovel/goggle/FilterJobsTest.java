/*
 * Drives the screen filter end to end under Robolectric: launch opens InitActivity, which must
 * finish at once, then runs the FilterService it started. overlays counts the system-overlay views
 * the service attached, and prefs reads what it stored. Tests use up the started-service and
 * started-activity queues in order, so each helper works on the intent the previous step left. The
 * expected overlay alpha fits strength × 1.6, e.g. 30 → 48 and 75 → 120.
 */
package com.jalnovel.goggle;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The screen filter's jobs F1-F6, each run from its start as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class FilterJobsTest {

    /**
     * One application per test, shared by every helper, so prefs, services and windows all come
     * from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The store the filter writes; tests seed it before launch and read it after clicks.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("jalnovel_goggle", Context.MODE_PRIVATE);
    }

    /** Runs the service that the last start asked for, as Android would. */
    private FilterService runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", started);
        assertEquals(FilterService.class.getName(), started.getComponent().getClassName());
        // create then startCommand(flags 0, startId 1) runs onCreate and onStartCommand in order,
        // and get returns the live service.
        return Robolectric.buildService(FilterService.class, started).create().startCommand(0, 1).get();
    }

    private ActivityController<SettingActivity> openSettingsFrom(Intent started) {
        assertNotNull("no activity was started", started);
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, started).setup();
    }

    private List<View> overlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Idling the main looper first runs any posted addView or removeView, so the count
        // reflects the latest toggle.
        shadowOf(Looper.getMainLooper()).idle();
        // Distinct attached views: the shadow lists a view again when addView is called on it twice.
        List<View> views = new ArrayList<>();
        // Only attached system overlays count, so a removed filter view or a window of another
        // type leaves the list empty.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            if (!views.contains(v) && v.isAttachedToWindow()
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                views.add(v);
            }
        }
        return views;
    }

    /** The overlay is kept in a static field that outlives one test's application. */
    @After
    public void dropOverlay() throws Exception {
        java.lang.reflect.Field f = FilterService.class.getDeclaredField("filterView");
        f.setAccessible(true);
        // The receiver is null because the field is static; the value is null so the next test's
        // service starts with no overlay.
        f.set(null, null);
    }

    /**
     * Asserts exactly one overlay, then reads its ColorDrawable colour as ARGB; any other
     * background type would fail the cast.
     */
    private int overlayColor() {
        List<View> views = overlays();
        assertEquals(1, views.size());
        return ((ColorDrawable) views.get(0).getBackground()).getColor();
    }

    private FilterService launch() {
        // InitActivity must finish during setup; the service start it leaves queued is then run,
        // and any settings intent the start left stays queued for the test to open.
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        assertTrue(init.isFinishing());
        return runStartedService();
    }

    @Test
    public void f1_startShowsOverlayNotificationAndSettings() {
        FilterService service = launch();
        assertEquals(1, overlays().size());
        // defaults: colour 1, strength 30 -> alpha 48
        assertEquals(android.graphics.Color.argb(48, 110, 110, 12), overlayColor());
        // The service must be in the foreground with a notification, and getBoolean defaults to
        // false here, so true proves the on flag was written.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertTrue(prefs().getBoolean(Constants.SHARED_PREF_GOGGLE_IS_ON, false));

        // The settings screen opened by the launch must show the default 30% strength, the toggle
        // on and colour 1 picked.
        SettingActivity settings = openSettingsFrom(shadowOf(app).getNextStartedActivity()).get();
        assertEquals("選擇強度: 30%", ((TextView) settings.findViewById(R.id.label_alpha_value)).getText().toString());
        assertTrue(settings.findViewById(R.id.button_filter_toggle).isSelected());
        assertTrue(settings.findViewById(R.id.button_color_1).isSelected());
    }

    @Test
    public void f2_bootStartsServiceOnly() {
        // The boot receiver starts InitActivity rather than the service, tagged start_type boot;
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context.
        new BootDoneReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("boot", started.getStringExtra("start_type"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Robolectric.buildActivity(InitActivity.class, started).setup();
        runStartedService();
        assertEquals(1, overlays().size());
        // Unlike a normal launch, a boot start must not open the settings screen, so the activity
        // queue is empty afterwards.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void f2_bootReceiverIsRegistered() {
        List<android.content.pm.ResolveInfo> receivers = app.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
        assertEquals(BootDoneReceiver.class.getName(), receivers.get(0).activityInfo.name);
    }

    @Test
    public void f3_toggleTurnsOverlayOffAndOnAndStoresIt() {
        launch();
        SettingActivity settings = openSettingsFrom(shadowOf(app).getNextStartedActivity()).get();
        View toggle = settings.findViewById(R.id.button_filter_toggle);

        // Each click flips the overlay, the button state and the stored flag together; getBoolean
        // defaults to the opposite value, so each assertion proves a write.
        toggle.performClick();
        assertTrue(overlays().isEmpty());
        assertFalse(toggle.isSelected());
        assertFalse(prefs().getBoolean(Constants.SHARED_PREF_GOGGLE_IS_ON, true));

        toggle.performClick();
        assertEquals(1, overlays().size());
        assertTrue(toggle.isSelected());
        assertTrue(prefs().getBoolean(Constants.SHARED_PREF_GOGGLE_IS_ON, false));
    }

    @Test
    public void f3_storedOffStateKeepsOverlayHiddenOnNextStart() {
        prefs().edit().putBoolean(Constants.SHARED_PREF_GOGGLE_IS_ON, false).commit();
        launch();
        assertTrue(overlays().isEmpty());
        SettingActivity settings = openSettingsFrom(shadowOf(app).getNextStartedActivity()).get();
        assertFalse(settings.findViewById(R.id.button_filter_toggle).isSelected());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void f4_colourButtonsRecolourAndStore() {
        launch();
        SettingActivity settings = openSettingsFrom(shadowOf(app).getNextStartedActivity()).get();
        int[][] rgb = {{110, 110, 12}, {68, 37, 0}, {110, 31, 31}, {25, 25, 25}};
        int[] ids = {R.id.button_color_1, R.id.button_color_2, R.id.button_color_3, R.id.button_color_4};
        // Runs from colour 4 down to 1, so the first click moves away from the default colour 1;
        // the stored colour is 1-based (i + 1), and only the clicked button stays selected.
        for (int i = 3; i >= 0; i--) {
            settings.findViewById(ids[i]).performClick();
            assertEquals(i + 1, prefs().getInt(Constants.SHARED_PREF_GOGGLE_COLOR, 0));
            assertEquals(android.graphics.Color.argb(48, rgb[i][0], rgb[i][1], rgb[i][2]), overlayColor());
            for (int j = 0; j < 4; j++) {
                assertEquals(i == j, settings.findViewById(ids[j]).isSelected());
            }
        }
    }

    @Test
    public void f4_f5_storedColourAndStrengthAreUsedWhenShownAgain() {
        // Colour 3 and strength 75, seeded before launch, must give rgb(110, 31, 31) at alpha 120,
        // i.e. 75 × 1.6.
        prefs().edit().putInt(Constants.SHARED_PREF_GOGGLE_COLOR, 3)
                .putInt(Constants.SHARED_PREF_ALPHA_SEEK_BAR_VALUE, 75).commit();
        launch();
        assertEquals(android.graphics.Color.argb(120, 110, 31, 31), overlayColor());
    }

    @Test
    public void f5_strengthSetsLabelStoreAndAlpha() {
        launch();
        SettingActivity settings = openSettingsFrom(shadowOf(app).getNextStartedActivity()).get();
        SeekBar bar = settings.findViewById(R.id.seekBar1);
        bar.setProgress(100);
        assertEquals("選擇強度: 100%", ((TextView) settings.findViewById(R.id.label_alpha_value)).getText().toString());
        // The unsigned shift >>> 24 keeps the alpha byte as 0–255; strength 100 gives 160 and 55
        // gives 88, matching strength × 1.6.
        assertEquals(160, overlayColor() >>> 24);
        assertEquals(100, prefs().getInt(Constants.SHARED_PREF_ALPHA_SEEK_BAR_VALUE, 0));
        bar.setProgress(55);
        assertEquals(88, overlayColor() >>> 24);
    }

    @Test
    public void f5_strengthSetWhileOffIsUsedWhenTurnedOn() {
        launch();
        SettingActivity settings = openSettingsFrom(shadowOf(app).getNextStartedActivity()).get();
        View toggle = settings.findViewById(R.id.button_filter_toggle);
        toggle.performClick();
        assertTrue(overlays().isEmpty());
        ((SeekBar) settings.findViewById(R.id.seekBar1)).setProgress(85);
        // While the filter is off there is no overlay to recolour, yet 85 is stored, and turning
        // it on again shows alpha 136 = 85 × 1.6.
        toggle.performClick();
        assertEquals(136, overlayColor() >>> 24);
        assertEquals(85, prefs().getInt(Constants.SHARED_PREF_ALPHA_SEEK_BAR_VALUE, 0));
    }

    @Test
    public void f6_notificationButtonsToggleAndOpenSettings() throws Exception {
        FilterService service = launch();
        // Discards the settings intent the launch queued, so the next started activity is the one
        // from a notification button.
        shadowOf(app).getNextStartedActivity();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Inflating the notification's RemoteViews gives real buttons whose clicks queue the
        // handler activity's intent.
        View content = n.contentView.apply(app, null);

        content.findViewById(R.id.button_toggle).performClick();
        Intent toggle = shadowOf(app).getNextStartedActivity();
        assertEquals("turn_on_or_off", toggle.getStringExtra("do_action"));
        // The handler applies the do_action toggle and finishes at once; replaying the same intent
        // below turns the filter back on.
        assertTrue(Robolectric.buildActivity(NotificationButtonHandlerActivity.class, toggle).setup().get().isFinishing());
        assertTrue(overlays().isEmpty());
        assertFalse(prefs().getBoolean(Constants.SHARED_PREF_GOGGLE_IS_ON, true));

        Robolectric.buildActivity(NotificationButtonHandlerActivity.class, toggle).setup();
        assertEquals(1, overlays().size());

        content.findViewById(R.id.button_setting).performClick();
        Intent setting = shadowOf(app).getNextStartedActivity();
        openSettingsFrom(setting);
    }
}
