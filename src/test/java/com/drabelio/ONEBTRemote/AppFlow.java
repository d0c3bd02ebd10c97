package com.drabelio.ONEBTRemote;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.ixmezo.melodysmart.ONEBTRemote.ScanActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a user does, starting from the launcher, and opens each screen that the app
 * starts the way Android would.
 */
final class AppFlow {

    private AppFlow() {}

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    /**
     * The launcher started and "select device" tapped, with one advertising period passed. As in a
     * new process, the receivers that an earlier test's screens left registered are dropped with
     * their broadcast manager.
     */
    static ScanActivity scan() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.findViewById(R.id.selectDeviceButton).performClick();
        idle(200);
        return scan;
    }

    /** The screen that activity started, built and shown. */
    static <T extends Activity> ActivityController<T> next(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        idle(0);
        return started;
    }

    /** Row tapped on the scan screen, connected, and the control screen open with the unit's state. */
    static ActivityController<MainControlActivity> connect(ScanActivity scan, int row) {
        ListView list = (ListView) scan.findViewById(R.id.deviceList);
        shadowOf(list).performItemClick(row);
        idle(0);
        return next(scan, MainControlActivity.class);
    }

    /** A quick drag to the right along the title strip of view. */
    static void swipeRight(View view) {
        swipeRight(view, 30);
    }

    /** A right swipe across the view at height y. */
    static void swipeRight(View view, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 300, y, 0));
    }

    /** The control screen of the one unit switched on, then its settings button tapped. */
    static SettingsActivity settings() {
        MainControlActivity control = control();
        control.findViewById(R.id.settingsButton).performClick();
        return next(control, SettingsActivity.class).get();
    }

    /** The launcher to the control screen of the one unit switched on. */
    static MainControlActivity control() {
        return connect(scan(), 0).get();
    }
}
