package com.t3a.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<RadioPlayerService> service =
            Robolectric.buildService(RadioPlayerService.class).create();

    @BeforeClass
    public static void startStation() throws Exception {
        Station.start();
    }

    @Test
    public void controlsTheServiceAndShowsItsState() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(RadioPlayerService.ACTION_BROADCAST_STATE, deliverToService().getAction());
        assertEquals("Paused", find(activity, "Paused").getText().toString());

        find(activity, "Play").performClick();
        assertEquals(RadioPlayerService.ACTION_PLAY, deliverToService().getAction());
        find(activity, "Sleep 30m").performClick();
        assertEquals(30, deliverToService().getIntExtra(RadioPlayerService.EXTRA_SLEEP_MINUTES, -1));
        assertNotNull(find(activity, "Pause"));
        assertTrue(find(activity, "Playing \u2022 Sleep in 30:00") != null
                || find(activity, "Playing \u2022 Sleep in 29:59") != null);

        find(activity, "Timer Off").performClick();
        assertEquals(0, deliverToService().getIntExtra(RadioPlayerService.EXTRA_SLEEP_MINUTES, -1));
        find(activity, "Pause").performClick();
        assertEquals(RadioPlayerService.ACTION_PAUSE, deliverToService().getAction());
        assertNotNull(find(activity, "Paused"));
        find(activity, "Stop").performClick();
        assertEquals(RadioPlayerService.ACTION_STOP, deliverToService().getAction());

        find(activity, "Request a Song").performClick();
        assertEquals(RequestSongActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Hands the intent that the screen started to the service, as Android would. */
    private Intent deliverToService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RadioPlayerService.class.getName(), intent.getComponent().getClassName());
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** The view on the screen whose text or hint is the label, or null. */
    static TextView find(Activity activity, String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    private static TextView find(View view, String label) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (label.equals(text.getText().toString()) || (text.getHint() != null && label.equals(text.getHint().toString()))) {
                return text;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
