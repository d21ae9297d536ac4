package com.mivorio.dev137436.app300438;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with MediaPlayer: streams and remote files by URL, assets
 * from the playlist's folder. It answers the audio.action intents, moves on at a track's end as
 * the repeat mode and order say, and tells the screens what happens through local broadcasts.
 * While a track plays it runs in the foreground with a now-playing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev137436.app300438.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "playback";

    /** The created service, for the playlist managers' static calls; main thread only. */
    private static AudioService running;

    /** The player type of the screen that last handed over; the screens always write 3. */
    public int playerType;

    private final IBinder binder = new ServiceBinder<AudioService>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoStart;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                if (ACTION_NEXT.equals(action))
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                else
                    playlist.previous();
                playCurrentOrStop();
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            if (state == PlaybackState.Playing) {
                pause();
                Intent paused = new Intent(BROADCAST_PAUSED);
                paused.putExtra(EXTRA_AUDIO_ITEM, currentItem);
                broadcastManager.sendBroadcast(paused);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            if (state == PlaybackState.Paused && currentItem != null && currentItem.isSameAs(item))
                resume();
        }
        // Nothing to play: the service ends once no screen is bound to it.
        if (state == PlaybackState.Stopped)
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (running == this)
            running = null;
        super.onDestroy();
    }

    /** A playlist manager loaded p: the service takes it if it holds the same playlist. */
    public static void onPlaylistLoaded(Playlist p) {
        handOver(p);
    }

    /** A playlist manager expanded p: the service takes it if it holds the same playlist. */
    public static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    /** The managers call from their worker thread; the service is only touched on the main one. */
    private static void handOver(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (running != null)
                    running.takeOver(p);
            }
        });
    }

    /**
     * Takes a new copy of the playlist it holds, keeping its current track (found as an item, then
     * by uri), state, repeat mode and order. A list with no tracks can't hold the current track
     * and is not taken.
     */
    private void takeOver(Playlist p) {
        if (p == null || p == playlist || p.size() == 0 || !p.isSameAs(playlist))
            return;
        AudioItem keep = currentItem != null ? currentItem : playlist.getCurrentItem();
        int index = keep != null ? p.indexOf(keep) : -1;
        if (index == -1 && keep != null)
            index = p.indexOfUri(keep.uri);
        p.setCurrentIndex(index);
        p.playbackState = state;
        p.repeatMode = playlist.repeatMode;
        p.order = playlist.order;
        playlist = p;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list that play, next, previous and a track's end work on; null is allowed. */
    public void setPlaylist(Playlist p) {
        playlist = p;
        if (autoStart && p != null && state == PlaybackState.Stopped && p.isValidIndex(p.getCurrentIndex()))
            startTrack(p.getCurrentIndex());
    }

    /** With auto start on, a list handed to a stopped service starts at its current track. */
    public void setAutoStart(boolean on) {
        autoStart = on;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The track loaded in the player; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The play position in ms, -1 when there is none. */
    public int getPosition() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused) ? player.getCurrentPosition() : -1;
    }

    /** "Title (album, artist, year)" of the current track, or the no_track text. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return getString(R.string.no_track);
        String text = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        String details = "";
        for (String s : new String[]{currentItem.album, currentItem.artist, currentItem.year}) {
            if (s != null && s.length() > 0)
                details += (details.length() > 0 ? ", " : "") + s;
        }
        return details.length() > 0 ? text + " (" + details + ")" : text;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is being prepared: loading before it plays. */
    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Playing from the network rather than from the APK. */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    /** Stops the current track and resets its position; the playlist keeps its current index. */
    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            sendNowPlayingText("");
            sendPosition(0);
        }
        stopForeground(true);
    }

    /**
     * Plays track index of the playlist. An invalid index means the current track, or the first.
     * The track already loaded resumes if paused and goes on if playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused)
                resume();
        } else {
            startTrack(index);
        }
    }

    private void playCurrentOrStop() {
        if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
            startTrack(playlist.getCurrentIndex());
        else
            stopPlayback();
    }

    private void startTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets sit below the playlist's folder, stored uncompressed so openFd works.
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail(getString(R.string.audio_error_cannot_open, currentItem.uri));
            return;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        sendNowPlayingText(getNowPlayingText());
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            sendPosition(getPosition());
            stopForeground(false);
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
            sendPosition(getPosition());
        }
    }

    /** At a track's end the playlist moves on as its repeat mode and order say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        if (playlist != null)
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        playCurrentOrStop();
        if (state == PlaybackState.Stopped)
            stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.audio_error_player, what, extra));
            stopSelf();
        }
        return true;
    }

    /** Stops, then reports the message, so it stays shown after the stop. */
    private void fail(String message) {
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    /** Tapped, it reopens the playing screen: the playlist's id is that screen's class name. */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, 0));
        }
        return builder.build();
    }
}
