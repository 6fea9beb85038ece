package com.t3a.radio;

import static com.t3a.radio.MainActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestSongActivityTest {
    private static final String[] FIELDS = {"Name", "Email address", "Country listening from", "Song choice", "Short message"};

    private final Activity activity = Robolectric.buildActivity(RequestSongActivity.class).setup().get();

    @BeforeClass
    public static void startStation() throws Exception {
        Station.start();
    }

    @Test
    public void showsItsArtAndChecksEveryFieldBeforeSending() {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup wrap = (ViewGroup) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertNotNull(((ImageView) root.getChildAt(0)).getDrawable());
        assertNotNull(((ImageView) wrap.getChildAt(0)).getDrawable());

        fill("Ann", "ann@example.com", "Wales", "   ", "Hello");
        find(activity, "Send Request").performClick();
        // Shown at once, with the button still idle: nothing was sent.
        assertNotNull(find(activity, "Please complete all fields before sending your request."));
        assertNotNull(find(activity, "Send Request"));

        fill("Ann", "ann.example.com", "Wales", "Blue Monday", "Hello");
        find(activity, "Send Request").performClick();
        assertNotNull(find(activity, "Please enter a valid email address."));
        assertNotNull(find(activity, "Send Request"));

        find(activity, "Back to Station Nova").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendsRequestsUntilTheStationsLimit() throws Exception {
        String email = "listener" + System.nanoTime() + "@example.com";
        for (int i = 1; i <= 3; i++) {
            fill("Ann", email, "Wales", "Song " + i, "Hello from the valley");
            find(activity, "Send Request").performClick();
            int song = i;
            Station.await(() -> find(activity, "Thank you, Song " + song + " is number " + song + " in the queue.") != null);
            assertEquals("", find(activity, "Name").getText().toString());
        }
        fill("Ann", email, "Wales", "Song 4", "Hello from the valley");
        find(activity, "Send Request").performClick();
        Station.await(() -> find(activity, "Only 3 requests per hour are allowed. Please try again later.") != null);
        assertEquals("Song 4", find(activity, "Song choice").getText().toString());
    }

    private void fill(String... values) {
        for (int i = 0; i < FIELDS.length; i++) find(activity, FIELDS[i]).setText(values[i]);
    }
}
