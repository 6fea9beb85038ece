/*
 * Streams one fixed radio URL through ExoPlayer as a foreground service, and mirrors its state
 * into a media session, an ongoing notification and an optional sleep timer. Commands arrive as
 * intents in onStartCommand (notification buttons, headset keys, other components) or as
 * media-session callbacks, and both routes end in play, pause, stopPlayback or the timer methods.
 * Apart from the HTTP request in fetchMetadata, the work runs on the main thread, and that worker
 * posts its results back through the main-looper handler. After each state change the notification
 * is rebuilt and a broadcast scoped to this package reports the playing flag and the timer end.
 * Pausing releases the player, so the next play builds a new one.
 */
package com.t3a.radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public class RadioPlayerService extends Service {
    /**
     * Actions handled by onStartCommand; the notification buttons send these through
     * serviceIntent, and ACTION_BROADCAST_STATE asks for a fresh state broadcast and notification.
     */
    public static final String ACTION_PLAY = "com.t3a.radio.PLAY";
    public static final String ACTION_PAUSE = "com.t3a.radio.PAUSE";
    public static final String ACTION_STOP = "com.t3a.radio.STOP";
    public static final String ACTION_SLEEP_TIMER = "com.t3a.radio.SLEEP_TIMER";
    public static final String ACTION_ADD_15 = "com.t3a.radio.ADD_15";
    public static final String ACTION_TIMER_OFF = "com.t3a.radio.TIMER_OFF";
    public static final String ACTION_BROADCAST_STATE = "com.t3a.radio.BROADCAST_STATE_REQUEST";

    /**
     * Sent by broadcastState with EXTRA_IS_PLAYING (boolean) and EXTRA_SLEEP_END_MS (wall-clock
     * ms, 0 when no timer); EXTRA_SLEEP_MINUTES is read from incoming ACTION_SLEEP_TIMER intents
     * instead.
     */
    public static final String BROADCAST_STATE = "com.t3a.radio.BROADCAST_STATE";
    public static final String EXTRA_IS_PLAYING = "is_playing";
    public static final String EXTRA_SLEEP_END_MS = "sleep_end_ms";
    public static final String EXTRA_SLEEP_MINUTES = "sleep_minutes";

    private static final String STREAM_URL =
            "https://stream.example:2020/stream/station";

    /**
     * fetchMetadata appends a timestamp query and reads the "nowplaying" field from the reply.
     */
    private static final String STREAM_JSON =
            "https://stream.example:2020/json/stream/station";

    private static final String CHANNEL_ID = "radio_t3a_playback";
    /**
     * startForeground and updateNotification share this id, so each refresh replaces the
     * foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 100;

    private ExoPlayer player;
    private MediaSessionCompat mediaSession;
    /**
     * Runs the sleep timer, both tickers and the metadata results on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so each one can be removed before it is rescheduled and when playback stops.
     */
    private Runnable sleepRunnable;
    private Runnable notificationTicker;
    private Runnable metadataTicker;
    /**
     * Wall-clock end of the sleep timer; 0 means no timer, and after expiry it keeps its past
     * value until reset.
     */
    private long sleepTimerEndMs = 0L;

    /**
     * Raw now-playing string; parseTrack splits it into the artist and title below, which hold
     * these defaults until the first fetch succeeds.
     */
    private String currentTrack = "Sample FM";
    private String currentArtist = "Sample FM";
    private String currentTitle = "Playing Today's Best Mix of Music";
    private Bitmap stationArtwork;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();

        // Decoded once and reused as the notification large icon and all session artwork.
        stationArtwork = BitmapFactory.decodeResource(getResources(), getApplicationInfo().icon);
        mediaSession = new MediaSessionCompat(this, "SampleFM");
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        );
        // Session transport controls reach the same methods as the intents; the default
        // media-button handling turns key events into these callbacks.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override public void onPlay() { play(); }
            @Override public void onPause() { pause(); }
            @Override public void onStop() { stopPlayback(); }
            @Override public boolean onMediaButtonEvent(Intent mediaButtonEvent) { return super.onMediaButtonEvent(mediaButtonEvent); }
        });

        // The session shows the station text and a paused state before anything plays;
        // ensurePlayer starts buffering the stream.
        updateMediaMetadata();
        updatePlaybackState(false);
        ensurePlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only key-down events are acted on, so each press is handled once. PLAY_PAUSE pauses
        // while playback is active and plays otherwise.
        if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        play(); break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (isPlaybackActive()) pause(); else play();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        pause(); break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        stopPlayback(); break;
                }
            }
            // Media-button intents never fall through to the action checks below, so they cannot
            // trigger the default play.
            return START_STICKY;
        }

        // A null intent, which the system delivers when it restarts a sticky service, is treated
        // as play, as is ACTION_PLAY or any unrecognised action.
        String action = intent != null ? intent.getAction() : ACTION_PLAY;

        if (ACTION_STOP.equals(action)) {
            stopPlayback();
            // Not sticky, so the system does not recreate the service after stopSelf.
            return START_NOT_STICKY;
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
            return START_STICKY;
        } else if (ACTION_SLEEP_TIMER.equals(action)) {
            // A missing extra reads as 0, which setSleepTimer treats as clearing the timer.
            setSleepTimer(intent.getIntExtra(EXTRA_SLEEP_MINUTES, 0));
            return START_STICKY;
        } else if (ACTION_ADD_15.equals(action)) {
            addSleepMinutes(15);
            return START_STICKY;
        } else if (ACTION_TIMER_OFF.equals(action)) {
            setSleepTimer(0);
            return START_STICKY;
        } else if (ACTION_BROADCAST_STATE.equals(action)) {
            broadcastState();
            updateNotification();
            return START_STICKY;
        }

        play();
        return START_STICKY;
    }

    /**
     * Builds only when no player exists. Since pause and stopPlayback both release it and set it
     * to null, every play after them reconnects to the live stream instead of resuming a buffered
     * position.
     */
    private void ensurePlayer() {
        if (player == null) {
            player = new ExoPlayer.Builder(this).build();
            MediaItem mediaItem = MediaItem.fromUri(STREAM_URL);
            player.setMediaItem(mediaItem);
            player.prepare();
        }
    }

    private void play() {
        ensurePlayer();
        mediaSession.setActive(true);
        fetchMetadata();
        // The service is promoted with a notification already showing Pause before the player
        // starts.
        startForeground(NOTIFICATION_ID, buildNotification(true));
        player.play();
        updatePlaybackState(true);
        broadcastState();
        // This ticker runs once at once, then repeats every 15 s only while a sleep timer is
        // pending; the metadata ticker refetches every 30 s.
        startNotificationTicker();
        startMetadataTicker();
        broadcastState();
    }

    /**
     * Also the sleep timer's expiry action. With the player gone, isPlaybackActive turns false, so
     * the refreshed notification shows Play and is no longer ongoing.
     */
    private void pause() {
        if (player != null) {
            player.pause();
            // Release the player entirely while paused
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }
        updatePlaybackState(false);
        updateNotification();
        broadcastState();
    }

    private Notification buildNotification(boolean isPlaying) {
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Request code 1 carries PAUSE while playing and PLAY otherwise, matching the toggle
        // button added below.
        PendingIntent playPauseIntent = serviceIntent(1, isPlaying ? ACTION_PAUSE : ACTION_PLAY);
        PendingIntent stopIntent = serviceIntent(2, ACTION_STOP);
        PendingIntent add15Intent = serviceIntent(3, ACTION_ADD_15);
        PendingIntent timerOffIntent = serviceIntent(4, ACTION_TIMER_OFF);

        // With track "A - B" and 303 s left this gives "A - B • Sleep timer 05:03"; with no timer
        // it stays just the track.
        String sleepStatus = getSleepText();
        String bigText = currentTrack;
        if (!sleepStatus.isEmpty()) bigText += " \u2022 " + sleepStatus;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(currentTitle)
                .setContentText(currentArtist)
                .setSubText("Sample FM")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setSmallIcon(getApplicationInfo().icon)
                .setLargeIcon(stationArtwork)
                .setContentIntent(contentIntent)
                .setOngoing(isPlaying)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        if (mediaSession != null) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        // Buttons appear in this order: toggle, +15m, Timer Off, Stop.
        builder.addAction(
                isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                isPlaying ? "Pause" : "Play",
                playPauseIntent
        );
        builder.addAction(android.R.drawable.ic_menu_recent_history, "+15m", add15Intent);
        builder.addAction(android.R.drawable.ic_menu_revert, "Timer Off", timerOffIntent);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopIntent);

        return builder.build();
    }

    private PendingIntent serviceIntent(int requestCode, String action) {
        Intent intent = new Intent(this, RadioPlayerService.class);
        intent.setAction(action);
        return PendingIntent.getService(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Runs the request off the main thread. The track fields are written, and the UI refreshed, in
     * a runnable posted back to the main looper. Any failure is swallowed and the previous text is
     * kept.
     */
    private void fetchMetadata() {
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                // The millisecond timestamp makes each request URL distinct, so an HTTP cache
                // cannot hand back an earlier reply.
                URL url = new URL(STREAM_JSON + "?t=" + System.currentTimeMillis());
                connection = (HttpURLConnection) url.openConnection();
                // Bounds how long the worker thread can wait on connect and on each read.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder json = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
                reader.close();
                JSONObject root = new JSONObject(json.toString());
                // A reply without "nowplaying" gives the station name; a body that is not JSON
                // throws and is swallowed below.
                String track = root.optString("nowplaying", "Sample FM");
                handler.post(() -> {
                    currentTrack = track;
                    parseTrack(currentTrack);
                    updateMediaMetadata();
                    // A reply that lands after stopPlayback() must not bring the notification back.
                    if (mediaSession != null && mediaSession.isActive()) updateNotification();
                });
            } catch (Exception ignored) {
            } finally {
                // Also closes the response stream when reading it failed partway.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * Splits on the first " - " only: "Artist - Song - Remix" gives artist "Artist" and title
     * "Song - Remix". A hyphen without spaces, as in "A-B", is not split; then the artist is the
     * station name and the title is the trimmed text, or the tagline when empty.
     */
    private void parseTrack(String track) {
        if (track != null && track.contains(" - ")) {
            String[] parts = track.split(" - ", 2);
            currentArtist = parts[0].trim();
            currentTitle = parts[1].trim();
        } else {
            currentArtist = "Sample FM";
            currentTitle = (track == null || track.trim().isEmpty()) ? "Playing Today's Best Mix of Music" : track.trim();
        }
    }

    /**
     * Returns early once onDestroy has nulled the session, which covers metadata replies posted
     * after destruction.
     */
    private void updateMediaMetadata() {
        if (mediaSession == null) return;
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Sample FM")
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, "Playing Today's Best Mix of Music")
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, stationArtwork)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, stationArtwork)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, stationArtwork)
                .build();
        mediaSession.setMetadata(metadata);
    }

    private void updatePlaybackState(boolean playing) {
        if (mediaSession == null) return;
        // All four actions are advertised in every state; the position is unknown because the
        // stream is live.
        long actions = PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        int state = playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }

    /**
     * Replaces any earlier ticker; the first refetch comes 30 s later because play has just
     * fetched.
     */
    private void startMetadataTicker() {
        if (metadataTicker != null) handler.removeCallbacks(metadataTicker);
        metadataTicker = new Runnable() {
            @Override public void run() {
                fetchMetadata();
                handler.postDelayed(this, 30000);
            }
        };
        handler.postDelayed(metadataTicker, 30000);
    }

    /**
     * Cancels any pending expiry first. Zero or negative minutes clears the timer; 30 minutes sets
     * the end to now + 1,800,000 ms.
     */
    private void setSleepTimer(int minutes) {
        if (sleepRunnable != null) handler.removeCallbacks(sleepRunnable);
        if (minutes <= 0) {
            sleepTimerEndMs = 0L;
            updateNotification();
            broadcastState();
            return;
        }
        sleepTimerEndMs = System.currentTimeMillis() + (minutes * 60L * 1000L);
        scheduleSleepRunnable();
        updateNotification();
        broadcastState();
    }

    /**
     * An absent or past timer starts from now, otherwise the time is added to the end: with 10
     * minutes left, +15 gives 25 minutes.
     */
    private void addSleepMinutes(int minutes) {
        long now = System.currentTimeMillis();
        if (sleepTimerEndMs <= now) {
            sleepTimerEndMs = now + (minutes * 60L * 1000L);
        } else {
            sleepTimerEndMs += (minutes * 60L * 1000L);
        }
        scheduleSleepRunnable();
        updateNotification();
        broadcastState();
    }

    private void scheduleSleepRunnable() {
        if (sleepRunnable != null) handler.removeCallbacks(sleepRunnable);
        // At least 1 s even when the end has already passed; on expiry it pauses rather than
        // stops, so the service and session remain.
        long delay = Math.max(1000L, sleepTimerEndMs - System.currentTimeMillis());
        sleepRunnable = this::pause;
        handler.postDelayed(sleepRunnable, delay);
        // Restarts the 15 s refresh loop so the countdown text keeps updating.
        startNotificationTicker();
    }

    private void startNotificationTicker() {
        if (notificationTicker != null) handler.removeCallbacks(notificationTicker);
        notificationTicker = new Runnable() {
            @Override
            public void run() {
                updateNotification();
                broadcastState();
                // The loop stops reposting once the timer is cleared or reached, after one last
                // refresh.
                if (sleepTimerEndMs > 0 && System.currentTimeMillis() < sleepTimerEndMs) {
                    handler.postDelayed(this, 15000);
                }
            }
        };
        handler.post(notificationTicker);
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Reads the live player state, so after pause (player null) the notification shows
            // Play and can be dismissed.
            boolean playing = isPlaybackActive();
            manager.notify(NOTIFICATION_ID, buildNotification(playing));
        }
    }

    private String getSleepText() {
        if (sleepTimerEndMs <= 0) return "";
        long remaining = sleepTimerEndMs - System.currentTimeMillis();
        if (remaining <= 0) return "Sleep timer finishing";
        long seconds = remaining / 1000L;
        // 125,400 ms left gives 125 s, shown as "Sleep timer 02:05"; Locale.UK keeps ASCII digits,
        // and 120 minutes widens to "120:00".
        return String.format(Locale.UK, "Sleep timer %02d:%02d", seconds / 60, seconds % 60);
    }

    private boolean isPlaybackActive() {
        // playWhenReady counts as active while the stream is still buffering, so a PLAY_PAUSE
        // press just after play() pauses instead of playing again.
        return player != null && (player.isPlaying() || player.getPlayWhenReady());
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST_STATE);
        // Only receivers in this app's package get the state broadcast.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_IS_PLAYING, isPlaybackActive());
        intent.putExtra(EXTRA_SLEEP_END_MS, sleepTimerEndMs);
        sendBroadcast(intent);
    }

    /**
     * Removes all three runnables so none posts again, clears the timer and releases the player.
     * Deactivating the session makes a late metadata reply skip the notification;
     * stopForeground(true) removes the notification, and the session itself is released in
     * onDestroy.
     */
    private void stopPlayback() {
        if (sleepRunnable != null) handler.removeCallbacks(sleepRunnable);
        if (notificationTicker != null) handler.removeCallbacks(notificationTicker);
        if (metadataTicker != null) handler.removeCallbacks(metadataTicker);
        sleepTimerEndMs = 0L;
        if (player != null) {
            player.stop();
            player.clearMediaItems();
            player.release();
            player = null;
        }
        updatePlaybackState(false);
        if (mediaSession != null) mediaSession.setActive(false);
        broadcastState();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app away from recents ends playback fully instead of leaving it paused.
        stopPlayback();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (sleepRunnable != null) handler.removeCallbacks(sleepRunnable);
        if (notificationTicker != null) handler.removeCallbacks(notificationTicker);
        if (metadataTicker != null) handler.removeCallbacks(metadataTicker);
        if (player != null) {
            // The player is released without stop here; stopPlayback usually released it already.
            player.release();
            player = null;
        }
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    private void createNotificationChannel() {
        // Channels exist only on API 26 and later; onCreate makes this one before any notification
        // is posted, and low importance keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Sample FM Playback",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Keeps Sample FM playing in the background");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }
}
