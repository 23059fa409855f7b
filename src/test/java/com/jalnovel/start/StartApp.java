/*
 * Runs as a Robolectric test method but asserts nothing; it only prints what the app's screens
 * show. Every activity that answers the launcher intent for this package is opened, and from each,
 * follow() walks the chain of activities it starts. For each screen it runs the services queued
 * with startService, calls host.settle(), then prints the window's visible text, a dialog still
 * showing and a system overlay. The shadow application's queues of started services and activities
 * link one step to the next, and each queue is drained with its getNext call.
 */
package com.jalnovel.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.jalnovel.puppy.android.Host;

import java.util.List;

/**
 * Starts the program in its host: Robolectric opens each launcher activity of the manifest as
 * Android would, runs the services and activities that it starts, and prints what the screens show.
 * Run it with the command in README.md; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The application whose shadow records the activities and services started, which follow()
     * reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Bookery's book service: the stand-in, found through the app's own jalnovel.ini.
        Host host = new Host();
        System.out.println("== book service stand-in at " + host.service.baseUrl());
        // setPackage keeps the query to this app's own activities as declared in its manifest.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo launcher : launchers) {
            // Copying main keeps the action, category and package; setClassName adds the component
            // that follow() loads by name.
            Intent intent = new Intent(main).setClassName(app, launcher.activityInfo.name);
            follow(intent, host);
        }
    }

    /** Opens an activity, then whatever it starts, and prints each screen. */
    @SuppressWarnings("unchecked")
    private void follow(Intent intent, Host host) throws Exception {
        // When an activity starts several others, they are followed one per pass in the order
        // started. The loop ends once no started activity is left.
        while (intent != null) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and visible,
            // so its views exist before printing.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            Intent service;
            // Services started by a service created in this loop are queued too, and they run on a
            // later pass of the same loop.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> serviceType = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                // Each service gets onCreate, then onStartCommand with flags 0 and start id 1.
                Robolectric.buildService(serviceType, service).create().startCommand(0, 1);
                System.out.println("== service started: " + serviceType.getSimpleName());
            }
            host.settle();
            // isFinishing is true when the activity called finish() during setup, and its window
            // is then not printed.
            System.out.println("== " + type.getSimpleName() + (activity.isFinishing() ? " (finished at once)" : ""));
            if (!activity.isFinishing()) {
                print(activity.getWindow().getDecorView(), "  ");
            }
            // ShadowDialog keeps the latest dialog shown anywhere in the app, so the isShowing
            // check leaves out one already dismissed.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("  -- dialog:");
                print(dialog.getWindow().getDecorView(), "    ");
            }
            printOverlays();
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private void printOverlays() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Only the first attached view of type TYPE_SYSTEM_OVERLAY is printed. Its background is
        // cast to ColorDrawable, and toHexString drops leading zeros, so a colour of 0x00112233
        // prints as 112233.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(wm)).getViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            if (lp.type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY && v.isAttachedToWindow()) {
                System.out.println("  [filter overlay up, ARGB #" + Integer.toHexString(((ColorDrawable) v.getBackground()).getColor()) + "]");
                return;
            }
        }
    }

    private void print(View v, String indent) {
        // A view that is not visible is skipped with all its children. The exception is a hidden
        // child of a DrawerLayout, which is printed under a label with one more indent.
        if (v.getVisibility() != View.VISIBLE) {
            if (v.getParent() instanceof DrawerLayout) {
                System.out.println(indent + "(closed drawer:)");
                indent += "  ";
            } else {
                return;
            }
        }
        // Only text views with non-empty text print a line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            // A list's rows, whether or not the list has laid them out yet.
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            // At most 12 rows are built, each by getView with no view to reuse. The else branch
            // keeps the AdapterView's own laid-out children from printing a second time.
            for (int i = 0; i < Math.min(adapter.getCount(), 12); i++) {
                print(adapter.getView(i, null, (ViewGroup) v), indent + "| ");
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent);
            }
        }
    }
}
