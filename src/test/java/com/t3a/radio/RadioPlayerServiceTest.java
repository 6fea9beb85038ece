package com.t3a.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RadioPlayerServiceTest {
    private Application app;
    private ServiceController<RadioPlayerService> controller;
    private RadioPlayerService service;

    @BeforeClass
    public static void startStation() throws Exception {
        Station.start();
    }

    @Before
    public void createService() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(RadioPlayerService.class).create();
        service = controller.get();
    }

    @Test
    public void playPauseAndStop() throws Exception {
        assertNotNull(field(service, "stationArtwork"));
        start(RadioPlayerService.ACTION_PLAY);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("Pause", notification().actions[0].title);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session().getPlaybackState().getState());
        assertTrue(lastState().getBooleanExtra(RadioPlayerService.EXTRA_IS_PLAYING, false));
        ExoPlayer player = (ExoPlayer) field(service, "player");
        Station.await(player::isPlaying);

        start(RadioPlayerService.ACTION_PAUSE);
        assertEquals("Play", notification().actions[0].title);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session().getPlaybackState().getState());
        assertFalse(lastState().getBooleanExtra(RadioPlayerService.EXTRA_IS_PLAYING, true));

        // A null intent (a sticky restart) and an unknown action both play.
        command(null);
        assertTrue(lastState().getBooleanExtra(RadioPlayerService.EXTRA_IS_PLAYING, false));
        start(RadioPlayerService.ACTION_PAUSE);
        start("com.t3a.radio.UNKNOWN");
        assertTrue(lastState().getBooleanExtra(RadioPlayerService.EXTRA_IS_PLAYING, false));

        start(RadioPlayerService.ACTION_SLEEP_TIMER, 30);
        start(RadioPlayerService.ACTION_STOP);
        assertStopped();
    }

    @Test
    public void removingTheTaskStops() throws Exception {
        start(RadioPlayerService.ACTION_PLAY);
        start(RadioPlayerService.ACTION_SLEEP_TIMER, 30);
        service.onTaskRemoved(new Intent());
        assertStopped();
    }

    @Test
    public void sleepTimer() {
        start(RadioPlayerService.ACTION_PLAY);
        start(RadioPlayerService.ACTION_SLEEP_TIMER, 2);
        long end = sleepEnd();
        assertTrue(bigText().matches(".*Sleep timer 0[12]:[0-5][0-9]"));
        assertEquals(System.currentTimeMillis() + 120_000L, end, 1000L);

        start(RadioPlayerService.ACTION_ADD_15);
        assertEquals(end + 15 * 60_000L, sleepEnd());
        start(RadioPlayerService.ACTION_TIMER_OFF);
        assertEquals(0L, sleepEnd());
        assertFalse(bigText().contains("Sleep timer"));

        // With no timer running, +15 starts one from now.
        start(RadioPlayerService.ACTION_ADD_15);
        assertEquals(System.currentTimeMillis() + 15 * 60_000L, sleepEnd(), 1000L);
        start(RadioPlayerService.ACTION_SLEEP_TIMER, 0);
        assertEquals(0L, sleepEnd());

        start(RadioPlayerService.ACTION_SLEEP_TIMER, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(lastState().getBooleanExtra(RadioPlayerService.EXTRA_IS_PLAYING, true));
        assertEquals("Play", notification().actions[0].title);
    }

    @Test
    public void notificationOpensTheAppAndItsActionsReachTheService() throws Exception {
        start(RadioPlayerService.ACTION_PLAY);
        Notification notification = notification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        String[] actions = {RadioPlayerService.ACTION_PAUSE, RadioPlayerService.ACTION_ADD_15,
                RadioPlayerService.ACTION_TIMER_OFF, RadioPlayerService.ACTION_STOP};
        for (int i = 0; i < actions.length; i++) {
            notification.actions[i].actionIntent.send();
            Intent sent = shadowOf(app).getNextStartedService();
            assertEquals(RadioPlayerService.class.getName(), sent.getComponent().getClassName());
            assertEquals(actions[i], sent.getAction());
            command(sent);
            if (i == 0) assertEquals("Play", notification().actions[0].title);
            if (i == 1) assertTrue(sleepEnd() > 0);
            if (i == 2) assertEquals(0L, sleepEnd());
        }
        assertStopped();
    }

    @Test
    public void mediaButtons() throws Exception {
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(isPlaying());
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(isPlaying());
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(isPlaying());
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(isPlaying());
        mediaKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertFalse(isPlaying());
        mediaKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        assertStopped();

        // As the system delivers a key: to the registered MediaButtonReceiver, which starts the service.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RadioPlayerService.class.getName(), started.getComponent().getClassName());
        command(started);
        assertTrue(isPlaying());
    }

    @Test
    public void nowPlayingReachesTheNotificationAndTheSession() throws Exception {
        Files.writeString(Station.PLAY_LOG, "Test Artist - Song - Part 2\n", StandardOpenOption.APPEND);
        start(RadioPlayerService.ACTION_PLAY);
        Station.await(() -> "Song - Part 2".equals(notification().extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("Test Artist", notification().extras.getString(Notification.EXTRA_TEXT));
        // The framework controller under Robolectric does not carry metadata: read what the session holds.
        MediaMetadataCompat metadata = (MediaMetadataCompat) field(field(field(service, "mediaSession"), "mImpl"), "mMetadata");
        assertEquals("Song - Part 2", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Test Artist", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }

    private void start(String action) {
        command(new Intent(app, RadioPlayerService.class).setAction(action));
    }

    private void start(String action, int sleepMinutes) {
        command(new Intent(app, RadioPlayerService.class).setAction(action)
                .putExtra(RadioPlayerService.EXTRA_SLEEP_MINUTES, sleepMinutes));
    }

    private void mediaKey(int keyAction, int keyCode) {
        command(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, keyCode)));
    }

    /** Hands the intent to onStartCommand, as Android does, and runs what it posts. */
    private void command(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStopped() throws InterruptedException {
        // Lets any now-playing reply still under way land first.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0L, sleepEnd());
        assertFalse(isPlaying());
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(100);
    }

    private String bigText() {
        return notification().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
    }

    private Intent lastState() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (RadioPlayerService.BROADCAST_STATE.equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        }
        throw new AssertionError("no state broadcast");
    }

    private boolean isPlaying() {
        return lastState().getBooleanExtra(RadioPlayerService.EXTRA_IS_PLAYING, false);
    }

    private long sleepEnd() {
        return lastState().getLongExtra(RadioPlayerService.EXTRA_SLEEP_END_MS, -1L);
    }

    private MediaControllerCompat session() throws Exception {
        return ((MediaSessionCompat) field(service, "mediaSession")).getController();
    }

    private static Object field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException inSuperclass) {
                if (type.getSuperclass() == null) throw inSuperclass;
            }
        }
    }
}
