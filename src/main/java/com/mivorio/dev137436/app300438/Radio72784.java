/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService.
 * onStart binds the service and registers three local broadcast receivers, and onStop undoes both.
 * The playlist comes from one of two places. It is either built at once from four resource arrays,
 * or loaded, expanded and saved by Radio72784_PlaylistManager; in that case playlists pass both
 * ways through its static getCurrentPlaylist/setCurrentPlaylist, and results come back as
 * broadcasts. The title, time, play/pause buttons and blink follow service broadcasts and a
 * one-second progress runnable. Context-menu actions set sounds after a two-step permission flow,
 * show a track-info dialog filled by background tasks, share text, or send cache requests.
 */
package com.mivorio.dev137436.app300438;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is also the click, track-click and track-context listener for its own controls and
 * its AudioListAdapter rows; most state lives in fields declared further down and is shared
 * between lifecycle callbacks, receivers and dialog callbacks.
 */
public class Radio72784 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextListener {
    private static boolean enabled = true;

    private boolean configRetained;
    /**
     * Root of the inflated track-info dialog layout, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the list scroll index before the activity can be stopped or destroyed, so
     * refreshPlaylistAdapter can scroll back to the same row later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configRetained = false;
    }

    /**
     * Releases everything onStart acquired, setting each reference back to null or false, because
     * onStart only re-acquires a binding or receiver when its flag says it is absent.
     */
    @Override
    public void onStop() {
        super.onStop();
        // If using the expandable playlist, save the playlist.
        if (playlistExpandable) {
            // Skips saving while the manager is still saving or expanding, so a second SAVE is not
            // queued on top of a job that is running.
            if (!Radio72784_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even while the bind is still pending (serviceBinding), because bindService was
        // already called; clearing both flags lets the next onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and resetProgress look them up again with
        // findViewById; a null trackTitleView also lets updateNowPlayingUi rewrite the title from
        // the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action so an expansion still in progress is not left showing when
        // the screen returns.
        hideRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getStreamMode(this);

        // serviceBinding is set before bindService, so a repeated onStart before
        // onServiceConnected arrives does not bind twice; the intent carries the START action and
        // player type 3, the same value the code stores in audioService.playerType elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio service.
        if (audioReceiver == null) {
            // The five service actions share one filter and one receiver; AudioServiceReceiver
            // drops all of them unless the service is playing this activity's playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register for ringtone broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register for playlist broadcasts.
        if (playlistReceiver == null) {
            // Listens for every outcome of the LOAD, EXPAND and SAVE requests sent to the playlist
            // manager, including its ERROR broadcast.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If the service is already bound from an earlier start, the panel is refreshed now; if
        // not, audioService is null here and onServiceConnected makes the same call once the bind
        // completes.
        updateNowPlayingUi();
    }

    /**
     * Brings the title, time and buttons in line with the service, but only while the service is
     * bound and its playlist is this one. The title is rewritten only when trackTitleView is null,
     * which happens after onStop or playTrack. A position of -1 shows "0:00". While playing,
     * progressUpdater is scheduled one second out and keeps itself going from there.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && (isPlayingPlaylist())) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionText;
                if (position != -1) {
                    positionText = TimeFormatter.format(position);
                } else {
                    positionText = "0:00";
                }
                setTimeText(positionText);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Runs whether or not a track is loaded, so the buttons show play again once the
            // service has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Handle the options menu.
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should show filled data; cleared by its OK button or by
     * cancelling it, saved in the bundle, and used by onCreate to choose how old a saved playlist
     * may be.
     */
    boolean showingTrackInfo;

    /**
     * Inflates the menu, then trims it. Share is kept as an always-visible action only when
     * shareVisible is set. The refresh item is remembered in refreshItem so showRefreshAction can
     * expand it later, and an expansion requested before the menu existed (startProgressWhenReady)
     * is applied now. Without the refresh item, refreshItem is nulled so show/hide calls do
     * nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle cases and for repeat cases with no playlist, so those
     * items also reach super.onOptionsItemSelected after their work is done.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // refresh
            case R.id.refresh:

                // Save list scroll position before reloading the list.
                saveListState();

                // Expand the playlist.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                // Share text comes from the service first: its now-playing title, unless it is
                // empty or the no_track string, then a space and the URI for a remote item.
                // Example: title "Song" with a remote URI "u" gives the listening_to text for
                // "Song" followed by " u". Otherwise the playlist's current item is used, and the
                // app name is the last fallback.
                String whatListening = "";

                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if ((title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                            whatListening = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (whatListening.length() > 0) {
                                whatListening += " ";
                            }
                            whatListening += current.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    whatListening = buildListeningText(playlist.getCurrentItem());
                }
                if (whatListening.length() == 0) {
                    whatListening = getString(R.string.listening_to, AppNames.getName(this, themeColor));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, whatListening);
                startActivity(sendIntent);

                handled = true;
                break;

            // Always reports that there is no current track; the list is not scrolled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop goes through an intent with the service's own stop action, so it runs
                    // through the service's command path rather than a direct method call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays. The manager
     * gets an empty playlist carrying the folder path, the current shuffle order, repeat OFF and
     * this class's name as id. On success it broadcasts PLAYLIST_EXPANDED and
     * PlaylistManagerReceiver takes the result. The refresh action stays expanded until a success
     * or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72784_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        {
            expander.path = "Radio72784/radio_playlist_4";
            expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
            expander.order = shuffleMode;
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.id = getClass().getName();
        }
        // The static hand-off must come before startService, because the intent carries only
        // resource ids and a file name, not the playlist itself.
        Playlist playlistToExpand = expander.build();
        // Give the playlist to the manager which will manipulate it.
        Radio72784_PlaylistManager.setCurrentPlaylist(playlistToExpand);

        managerIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72784_track_files);
        managerIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72784_track_titles);
        managerIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72784_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72784_track_types);

        managerIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio72784_playlist.json");
        // Asks the manager to save after expanding; the PLAYLIST_EXPANDED branch of the receiver
        // therefore does not send its own SAVE.
        managerIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        showRefreshAction();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72784_activity_title);

        // Inflate the play/stop panel
        int controlsLayout;
        controlsLayout = R.layout.radio_controls;
        // The controls layout is swapped into the stub at runtime; with NO_ID as inflated id, the
        // inflated root keeps the id from its own layout file. If inflation gives nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(controlsLayout);
            stub.setInflatedId(View.NO_ID);

            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet cached, then routed to onClick in this
        // activity.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no value yet; it is later passed to AppNames.getName for the share fallback
        // text.
        if (themeColor == -1) {
            themeColor = AppNames.getNameResId(this);
        }

        // Stays true only when no track-info dialog is shown or being fetched; that choice sets
        // the maximum playlist age passed to loadPlaylist below.
        boolean notTrackInfo = true;

        // Keys here mirror onSaveInstanceState. A non-null "GettingTrackInfo" item means a fetch
        // was running, so the progress dialog's onPrepareDialog can restart it for that item.
        if (savedInstanceState != null) {
            // Restore the activity to its previous state.

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            notTrackInfo = !showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                notTrackInfo = false;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is taken only on a fresh start, so a rotation does not start the
            // track again; -1 means none.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // A new request goes to the manager only when it is not already loading or expanding;
        // otherwise the earlier request's broadcast will deliver the playlist once onStart has
        // registered the receiver.
        if (!Radio72784_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72784_track_types, R.array.Radio72784_track_files);
            if (playlistExpandable) {
                // We'll expand the playlist.
                needRefreshAction = true;
                // Unless track info is being shown, only reload if the saved playlist is older than 24 hours.
                long millisecs = 0;
                if (!showingTrackInfo && notTrackInfo) {
                    // 1000 × 60 × 60 × 24 = 86,400,000 ms, the same 24-hour limit onRestart passes
                    // as a literal; while track info is involved the age stays 0.
                    millisecs = 1000 * 60 * 60 * 24;
                }
                // Results arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
                // receiver call expandPlaylist.
                loadPlaylist(millisecs);
            } else {
                // Everything is in a static array resource.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                {
                    expander.path = "Radio72784/radio_playlist_4";
                    Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Radio72784_track_files, R.array.Radio72784_track_titles, R.array.Radio72784_track_descriptions, R.array.Radio72784_track_types);
                    expander = resources;
                    expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                    Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
                    expander.order = shuffleMode;
                    expander.repeatMode = Playlist.RepeatMode.OFF;
                    expander.id = getClass().getName();
                }

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The expandable flag is recomputed only without saved state; after a rotation the
            // bundle already restored it together with needRefreshAction.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72784_track_types, R.array.Radio72784_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio72784_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Initialize with the "unknown" color -1, which picks the toolbar theme's color.
        applyThemeColor(-1);
    }

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A textColor of -1 means the swatch had no color, so the controls panel keeps its background;
     * the theme color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int themeColor) {
        if (textColor != -1) {
            toolbarColor = textColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    /**
     * Resolves the text color and tints the controls with it. A themeColor of -1 falls back to the
     * text color of the toolbar_theme attribute. If that attribute resolves to 0, textColor keeps
     * its previous value. secondaryColor is the theme's tint of textColor. Play, pause and stop
     * get an SRC_IN filter, which replaces the icon color while keeping its shape, and the title
     * and time texts are recolored.
     */
    private void applyThemeColor(int themeColor) {
        int swatchTextColor = themeColor;
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = swatchTextColor;
            }
        } else {
            textColor = swatchTextColor;
        }

        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(textColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns from the system write-settings screen. canWriteSettings is checked again instead of
     * trusting resultCode. If the permission is now granted and a sound request is pending, the
     * flow continues with the storage-permission step. Otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72784_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The user pressed the back key.
     */
    @Override
    public void onBackPressed() {
        // Allow the activity to finish.
        super.onBackPressed();
    }

    /**
     * Cancelled with interruption and dropped in onStop, so its list refresh cannot run against a
     * stopped screen.
     */
    private CacheSyncTask syncTask;


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app300438.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results; both success branches take the new playlist from
     * the manager's static slot and apply the current shuffle order with repeat OFF.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service is bound and
                // either has no playlist or holds one isSameAs the activity's current one.
                // Example: the service holds another screen's list, so the value is false and the
                // service keeps that list.
                boolean playingThis =
                                (audioService != null)
                                &&
                                (!((audioService.getPlaylist() != null)
                                        &&
                                        (!audioService.getPlaylist().isSameAs(playlist)))
                                );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is reassigned, so the order shown to the user carries over
                // to the loaded playlist instead of whatever order was saved.
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
                // Get the playlist from the manager.
                Playlist managerPlaylist = Radio72784_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    // Runs before the adapter refresh so the service's current track index is
                    // already copied into the new playlist when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    savePlaylist();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused service makes the time text blink, the same as when the bind first
                    // completes.
                    if ((audioService != null) && (isPlayingPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist; expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as the LOADED branch: true when the service is bound and has no
                // playlist or one that isSameAs the current list.
                boolean playingThis =
                                (audioService != null)
                                &&
                                (!((audioService.getPlaylist() != null)
                                        &&
                                        (!audioService.getPlaylist().isSameAs(playlist)))
                                );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
                // Get the playlist from the manager.
                Playlist managerPlaylist = Radio72784_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even if the manager returned no playlist, so the refresh action does not
                // stay expanded.
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The list was saved.
            } else if ("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; PlaylistStatus.valueOf throws for a
                // name it does not know. Only ERROR_EXPANDING has an effect: it hides the refresh
                // progress.
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Respond to broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts only apply while the service plays this playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app300438.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must hold a PlaybackState constant name; a missing extra or
                // unknown name makes valueOf throw.
                String stateStr = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);
                switch (newState) {
                    // Preparing: the title comes from the service and the panel shows pause.
                    // Passing true makes updatePlayPauseButtons look at isPlayingPlaylist, so
                    // pause shows only for this playlist. Blinking stops and progress goes back to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped clears the title unless it already shows the no_track text, so the
                    // panel is blank after the stop button.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // If the stop button was pressed, clear the "now playing" text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                }

                // Every state change redraws all rows so per-row playing/paused indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app300438.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is moved only if one has been found; the time text is updated in
                // both branches from the same position extra.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app300438.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev137436.app300438.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. Otherwise, while the service
                // is stopped and the title is not no_track, the text is replaced by "" so the
                // panel stays blank after a stop. Example: stopped, title "", new text "Song": it
                // shows "".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    // Keep the "now playing" text cleared while stopped.
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev137436.app300438.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app300438.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings cache entries in line with the files on disk and the service's playback state. It
     * returns Boolean.TRUE if any entry changed, and onPostExecute then redraws the list. The
     * activity field must be set before execute. The loop checks isCancelled on each step, so
     * onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio72784 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean update = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Both flags are read once per run and used for every entry in the loop below.
                boolean inWifi = CacheSettings.isCacheEnabled();
                boolean mobileEnabled = CacheSettings.isAutoDownloadEnabled();

                int count;

                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no item in this list compares as the one playing.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Get the current item playing, if it's in this playlist.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackId = item.uri;
                            // Check if this is the currently playing item.
                            boolean thisTrackPlaying = item.isSameAs(currentItem);
                            if (activity.cacheService.isInCache(trackId)) {
                                CacheItem cache = activity.cacheService.getItem(trackId);

                                // Make the cache state agree with the file system.
                                if (cache.downloaded) {
                                    // A downloaded flag with no file present, or with the cache
                                    // flag off, clears the flag. A DOWNLOADED state without the
                                    // flag is repaired the other way: the flag is set if the file
                                    // exists, otherwise the state becomes NONE.
                                    if (!(inWifi && activity.isFilePresent(cache.fileName))) {
                                        activity.cacheService.setItemFlag(trackId, false);
                                        update = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (inWifi && activity.isFilePresent(cache.fileName)) {
                                        activity.cacheService.setItemFlag(trackId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                CacheItem.CacheState cacheState = cache.state;
                                // Queued downloads restart only when auto-download is on and the
                                // item is downloadable and not a live stream.
                                if (mobileEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Restart the queued download.
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        ((!playingThis) || (!thisTrackPlaying))) {
                                    activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // Sync the current track status with the AudioService state
                            if ((playingThis) && (thisTrackPlaying)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackId = item.uri;
                            if (activity.cacheService.isInCache(trackId)) {
                                CacheItem cache = activity.cacheService.getItem(trackId);

                                // Make the cache state agree with the file system.
                                if (cache.downloaded) {
                                    if (inWifi && activity.isFilePresent(cache.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(trackId, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (inWifi && activity.isFilePresent(cache.fileName)) {
                                        activity.cacheService.setItemFlag(trackId, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackId, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return update;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground; the list is redrawn only if the task was
         * not cancelled and something changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean resultValue = (Boolean)result;

            if (!isCancelled()) {
                if (resultValue) {
                    // Refresh the list.
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance,
     * so both then work on one object.
     */
    private Playlist playlist;
    int trackInfoScrollY;
    /**
     * The track-info fields are filled by fillTrackInfo or the TrackInfoCallback, read by
     * onPrepareDialog, and saved in the bundle so the dialog survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown and
     * cleared when a result arrives, on cancel, and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream URI compared against in differsFromLastBadHtml; when a live item's URI equals it,
     * onPrepareDialog skips the network fetch and shows empty stream info. Saved and restored with
     * the bundle.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;

    int themeColor = -1;
    /**
     * Pending sound request: type 1 ringtone, 2 notification, 3 alarm, -1 none; the track is a
     * playlist index. Both survive the trip through the settings screen and the permission dialog,
     * and every ending path resets them to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private StreamMode playerMode = StreamMode.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one showing
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int textColor = -536870913;
    private int secondaryColor = -536870913;

    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Records that refresh progress was asked for before the options menu created refreshItem;
     * onCreateOptionsMenu applies it.
     */
    private boolean startProgressWhenReady;
    /**
     * These flags gate both the context-menu entries and the handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;
    /**
     * Last text passed to setTrackTitle; it is saved in the bundle and compared with no_track to
     * decide when the title is cleared.
     */
    private String statusText;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Second step of setting a sound. If storage permission is missing, the request is made, with
     * the type (1, 2 or 3) as request code so onRequestPermissionsResult knows which sound kind to
     * set. A confirmation dialog comes first only when the platform says a rationale should be
     * shown. With the permission already held, the sound is set at once and the pending request
     * cleared.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        // Check that the app has permission to write to external storage.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean showDialog = true;
            // shouldShowRequestPermissionRationale returns false on a first request and after the
            // user chose not to be asked again; both cases go straight to requestPermissions.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showDialog = false;
            }
            if (showDialog) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio72784.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;

                                    // default falls through to the negative case, so any button
                                    // other than OK drops the pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the type to a RingtoneManager kind; for example, type 2 sets a
            // TYPE_NOTIFICATION sound. Other types do nothing, but the pending values are still
            // cleared.
            switch (type) {
                case 1:
                    startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private final static String EVENT_NAME = "Radio";
    /**
     * Lower-cases EVENT_NAME and appends a suffix: "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return (EVENT_NAME).toLowerCase() + "_event";
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the name is resolved
     * to a path by the cache service and checked on disk.
     */
    private boolean isFilePresent(String location) {
        return (cacheService != null) && (location != null) && (location.length() > 0)
                && new File(cacheService.getFilePath(location)).exists();
    }

    /**
     * Updates the seek bar and time text, then reposts itself one second later only while the
     * service is still playing. The chain therefore stops by itself once playback stops. A
     * position of -1 shows "0:00". The runnable is posted on the seek bar when one exists and on
     * the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. It is the title, then album, artist and year in parentheses joined by
     * ", ", then the location for remote items. Example: title "T", no album, artist "R" and year
     * "Y" give "T (R, Y)". With no title the location alone is used; with neither, "" is
     * returned.
     */
    private String buildListeningText(AudioItem item) {
        String whatListening = "";
        if (item != null) {
            String name = item.title;
            if ((name != null) && (name.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String releaseDate = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasReleaseDate = ((releaseDate != null) && (releaseDate.length() > 0));

                if ((hasAlbum) || (hasArtist) || (hasReleaseDate)) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                        }
                        if (hasReleaseDate) {
                            name += ", " + releaseDate;
                        }
                    } else if (hasArtist) {
                        name += artist;
                        if (hasReleaseDate) {
                            name += ", " + releaseDate;
                        }
                    } else if (hasReleaseDate) {
                        name += releaseDate;
                    }
                    name += ")";
                }

                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }

                whatListening = name;
            } else {
                String location = item.uri;
                if ((location != null) && (location.length() > 0)) {
                    whatListening = item.uri;
                }
            }
        }
        // The result is wrapped in listening_to only when non-empty, so callers test for length 0
        // to choose their fallback.
        return whatListening.length() > 0 ? getString(R.string.listening_to, whatListening) : "";
    }


    /**
     * The request code is the sound type that setSoundWithPermission passed in, and the track
     * comes from pendingPermissionTrack. Any other code goes to super. The pending request is
     * cleared after every code, including denied results and super's codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Builds the managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog. Its OK button and cancel both clear showingTrackInfo, so a later rotation
     * does not bring it back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case TRACK_INFO_DIALOG_ID:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID:

                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the progress dialog stops the fetch and removes the
                            // dialog, so the next showDialog builds a new one instead of reusing
                            // this one.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called before every show of a managed dialog, including the re-show after rotation. The info
     * dialog is filled only while showingTrackInfo is set. The progress dialog starts the fetch
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                // Every optional section below follows one rule: heading, divider line and text
                // are all shown when the value is non-empty, and all set to GONE otherwise, so an
                // empty field leaves no gap.
                if ((showingTrackInfo) && (trackInfoView != null)) {

                    // Title
                    {
                        TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            // An empty or null title shows the track_has_no_title string instead.
                            view.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    {
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Album
                    {
                        View heading = trackInfoView.findViewById(R.id.album_heading);
                        View line = trackInfoView.findViewById(R.id.album_line);
                        TextView view = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Year
                    {
                        View heading = trackInfoView.findViewById(R.id.year_heading);
                        View line = trackInfoView.findViewById(R.id.year_line);
                        TextView view = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Shoutcast
                    {
                        View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View line = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Description
                    {
                        View heading = trackInfoView.findViewById(R.id.description_heading);
                        View line = trackInfoView.findViewById(R.id.description_line);
                        TextView view = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoDescription);
                                view.setVisibility(View.VISIBLE);

                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    // Posted so the scroll runs after this setup pass;
                                    // trackInfoScrollY is 0 for a new result and the saved offset
                                    // after rotation.
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } break;

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                // A null item means nothing is pending, for example after the fetch was cancelled
                // before a rotation; the else branch then just removes the progress dialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch stream status from their URI unless it equals
                    // lastBadHtml; in that case the dialog opens at once with empty info.
                    if (item.trackType.isLiveStream()) {
                        boolean doGetInfo = differsFromLastBadHtml(item.uri);
                        if (doGetInfo) {
                            pendingTrackItem = item;
                            // Fetch the stream's status information.
                            Downloader task = new Downloader(
                                    new Downloader.DownloadListener() {
                                        @Override
                                        public void onDownloaded(ShoutcastInfo info) {
                                            showTrackInfo(item, info);
                                        }
                                    });
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // The title falls back to the item's own title when the fetched one is
                        // null or empty; stream status is "" and the description always comes from
                        // the item. Dialog changes are posted to handler so they run on the thread
                        // that created it.
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                pendingTask = null;
                                pendingTrackItem = null;
                                trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                                trackInfoAlbum = (info != null) ? info.album : null;
                                trackInfoArtist = (info != null) ? info.artist : null;
                                trackInfoYear = (info != null) ? info.year : null;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened from the app's asset folder. If opening throws
                        // IOException, the dialog still opens with only the item's own fields,
                        // through the same handler path.
                        if (item.isAsset()) {
                            AssetInfoTask assetLoadTask = new AssetInfoTask(listener);
                            pendingTask = assetLoadTask;
                            try {
                                String location = item.uri;
                                // The playlist folder is put before the asset name when non-empty:
                                // folder "f" and URI "a.mp3" give "f/a.mp3"; a null or empty
                                // folder uses "a.mp3" alone.
                                String playlistFolder = (playlist != null) ? playlist.folder : null;
                                String path = ((playlistFolder != null) && (!"".equals(playlistFolder)))
                                        ? playlistFolder + "/" + location : location;
                                assetLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                                            fillTrackInfo(item, ShoutcastInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                            // Asset items end here so no FileInfoTask is started for them as well.
                            return;
                        }
                        FileInfoTask remoteInfoTask = new FileInfoTask(listener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
            } break;

        }
    }

    /**
     * Shared by both live-stream paths. It clears the pending fetch right away, then on the
     * handler thread replaces the progress dialog with the filled info dialog, scrolled to the
     * top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only a real stream result adds stream details; ShoutcastInfo.empty() is recognised by
     * reference. The title becomes the item title, two line separators, then the song title if one
     * is known. The status text has five lines: online or offline (status != 0 means online),
     * current and unique listeners, peak, max and bitrate. Artist, album and year are set to "" so
     * their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Null location gives false; otherwise true unless it equals lastBadHtml, so a null
     * lastBadHtml makes every non-null URI differ.
     */
    private boolean differsFromLastBadHtml(String location) {
        return (location == null) ? false : (!location.equals(lastBadHtml));
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its name under
     * REPEAT_MODE with commit, which writes at once. The menu passes a null message, so no toast
     * appears; the indicator button passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service's playlist gets the order too, since it may be a different instance from the
     * local one. The name is stored under PLAYLIST_MODE. A non-empty message is toasted.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder shuffleMode, String message) {
        if (playlist != null) {
            playlist.order = shuffleMode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.order = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * True only with a bound service, a local playlist, and the service holding a playlist
     * isSameAs it; most UI updates depend on this test.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the permission is granted at install
     * time, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                granted = false;
            }
        }
        return granted;
    }

    /**
     * First step of setting a sound when write-settings access is missing. OK opens the system
     * screen for this package with request code 50, and onActivityResult continues from there. Any
     * other button, or cancelling, drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                @SuppressLint("InlinedApi")
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI names the app whose write-settings toggle the
                                // system screen opens.
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app300438"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * A device without a TelephonyManager is treated as a phone; PHONE_TYPE_NONE means no phone
     * radio, which blocks the ringtone entry and refuses ringtone requests.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) ? true : ((manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or a missing card returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so it is still saved and compared
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and for ringtones a phone radio. Each failure shows its own toast. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and
     * answers by broadcast.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Make sure that external storage is available.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item =
                        playlist.isValidIndex(trackIndex)
                                ? playlist.getItem(trackIndex)
                                : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Live streams can't be used as sounds.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev137436.app300438.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager kinds have names; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameResId);
    }

    /**
     * Repeat and shuffle modes live in this named preference file; the list scroll index uses
     * getPreferences, a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /***************************************************************************************************
     * On click
     **************************************************************************************************/

    @Override
    public void onClick(View view) {
        // Play hands the local playlist to the service and starts from its current index (0 with
        // no playlist). Prev and next go through the service only while it plays this list.
        // Otherwise they move the local current index and redraw the rows.
        if (view != null) switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // getCurrentIndex can give -1, the value the code elsewhere treats as no
                    // current track; the service receives it unchanged.
                    playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;

            case R.id.indicator_shuffle:
                Playlist.PlaylistOrder playbackOrder = getPlaylistMode();
                if (playbackOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
                    playbackOrder = Playlist.PlaylistOrder.SHUFFLE;
                    setPlaylistMode(playbackOrder, getString(R.string.audio_shuffle_is_on));
                } else {
                    playbackOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                    setPlaylistMode(playbackOrder, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or null mode
                // starts from OFF, so the first press gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    private boolean cacheBound;
    /**
     * Every cache action checks cacheService and falls back to an explicit intent to
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheController cacheLoader;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the service instance is taken from the binder, its current file is set,
            // and a load of this screen's cache file is requested.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.requestLoad("Radio72784_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Asks the manager to load the saved JSON playlist, with millisecs as the maximum age; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long millisecs) {
        Intent managerIntent = new Intent("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.action.LOAD", null, this, Radio72784_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio72784_playlist.json");
        managerIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(managerIntent);
    }

    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int lastRotation = -1;
    /**
     * Index to play once the playlist and service are both ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
    private final static String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private final static String PREFERENCES_NAME = "com.mivorio.dev137436.app300438.AudioActivity";


    /**
     * Ids of the two managed dialogs used by onCreateDialog, onPrepareDialog and removeDialog.
     */
    private final static int TRACK_INFO_DIALOG_ID = 2;
    private final static int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Negative indexes are ignored; any other index goes to playTrack, which checks it through the
     * adapter.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share) and the track index in the item id; onContextItemSelected decodes both. Entries
     * appear only for a valid index, and ringtone also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneAllowed) && (isPhone())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when an item in the context menu is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track index; -1 is not a track and goes to super.
        int index = menuItem.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Track info
            case 6: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        // The item is stored first; showing the progress dialog runs
                        // onPrepareDialog, which starts the fetch for it.
                        pendingTrackItem = item;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
            } break;

            // Ringtone
            case 1: {
                if (ringtoneAllowed) {
                    // Sound entries need two grants in order: write-settings first, then storage
                    // inside setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            // Notification sound
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            // Alarm sound
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            // Share.
            case 4: {
                if (shareAllowed) {
                    // null means no share; it is set only when the item was found, and the
                    // app-name text covers items with neither title nor location.
                    Intent intent = null; // Assume an error in obtaining the item.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String whatListening = buildListeningText(item);
                            if (whatListening.length() == 0) {
                                whatListening = getString(R.string.listening_to, AppNames.getName(this, themeColor));
                            }

                            intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, whatListening);
                        } else {
                            // Unable to get the track from the playlist.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Playlist is null.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Download and play.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && (item.isDownloadable()) && (!item.trackType.isLiveStream())) {
                        // Each PendingIntent gets a new request code from IdGenerator.
                        // PendingIntent matching ignores extras, and with flags 0 an existing
                        // match is returned unchanged. With a fixed code, a second track would
                        // reuse the first track's play intent.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.mivorio.dev137436.app300438.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // Send the prefix of the playlist manager's actions.
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_MANAGER_PREFIX", Radio72784_PlaylistManager.getActionPrefix());

                        // Send the title to display when playing.
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TITLE", title);
                        }

                        // Lets the service reload the playlist.
                        Intent playlistIntent = Radio72784_PlaylistManager.createLoadIntent(this, "Radio72784_playlist.json");
                        // The nested PendingIntent lets the audio service ask the manager to
                        // reload this playlist file.
                        playIntent.putExtra("com.mivorio.dev137436.app300438.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pendingIntent != null) {
                            // Start the download; playback starts when it completes.
                            if (cacheService != null) {
                                // The download starts and playback begins once it completes;
                                // without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with AUTOPLAY set.
                                cacheService.downloadFile(item.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;

            // Queue track for cache download.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && (item.isDownloadable()) && (!item.trackType.isLiveStream())) {
                        // Queues the download without auto-play, directly or through a DOWNLOAD
                        // intent, only for downloadable items that are not live streams.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadFile(item.uri);
                        }
                    }
                }
            } break;

            case 13: {
                // Cancelling needs a bound cache service; without one the entry does nothing.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
            } break;

            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
            } break;

            // Pause.
            case 16: {
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds; setAutoStart(false) is applied first.
                if ((audioService != null) &&
                        (playlist != null) &&
                        ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } break;

            // Stop.
            case 17: {
                if ((audioService != null) &&
                        (playlist != null) &&
                        ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } break;

            // Reset the cached progress.
            case 18: {
                boolean update = false;
                if ((audioService != null) && (playlist != null)) {
                    // If the row is the track now playing, playback stops before its saved
                    // progress goes back to 0; other rows only get their progress reset, and that
                    // needs a cache service.
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                        update = true;
                    }
                    if (update) {
                        // Refresh the list.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            // Delete from cache.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev137436.app300438.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev137436.app300438.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
            } break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every group handled above counts as consumed, even when its checks made it do nothing.
        return true;
    }

    /**
     * Marks the index as current, then takes the item from the adapter, so recyclerView must hold
     * an AudioListAdapter. The service gets this playlist and a PLAY intent for the index.
     * trackTitleView is cleared so updateNowPlayingUi writes the new title. Without a bound
     * service nothing plays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev137436.app300438.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                trackTitleView = null;
                // If the service is not bound yet, it is bound with the same play intent;
                // onServiceConnected then refreshes the panel. Otherwise the panel is refreshed at
                // once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * The order comes from the local playlist, then from the service, then defaults to SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder playbackOrder = null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.order;
            } else if (audioService != null) {
                playbackOrder = audioService.getPlaylistOrder();
            } else {
                playbackOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Defines callbacks for service binding, passed to bindService().
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the AudioService; get its instance from the binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if ((audioService != null) && (isPlayingPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // The service already has our playlist; use its instance.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // An explicit index wins over autoPlayFirst; both are cleared after one use so
                    // a rebind does not play again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * With false the play button always shows; with true, pause shows only while the service plays
     * this playlist. Example: a Paused broadcast passes false, so play reappears.
     */
    private void updatePlayPauseButtons(boolean updatePanel) {
        boolean playing = false;
        if (updatePanel) {
            playing = isPlayingPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its three listeners, or swaps the
     * playlist into the existing one, then restores the scroll row. Auto-play starts only if the
     * service is stopped, or paused on another playlist. Example: autoPlayTrack 2 with the service
     * playing this list plays nothing, and 2 is still cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72784));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playingThis))) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // Returning here leaves autoPlayFirst as it is; it is already false on this
                    // path.
                    return;
                }
                boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        ((audioService.isPaused()) && (!playingThis))) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Expands the refresh item's action view. Without the item, meaning the menu is not created
     * yet, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        startProgressWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Scrolls to the row saved under "listIndex", or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list; 0 is stored instead.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keys mirror those read in onCreate. The dialog's scroll offset is read live here, so a
     * rotation reopens the text at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The pending fetch is cancelled so its callback does not try to show a dialog for a destroyed
     * activity; the service reference is dropped as well.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs when returning from stopped, and only for expandable playlists. A manager status of
     * EXPANDED starts a new expansion. SAVED reloads with an age limit of 86,400,000 ms (24
     * hours). Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio72784_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Hands the new playlist to the service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is simply handed over. When the old playlist does
        // not match and is not isSameAs the new one, nothing changes and the service keeps its
        // list. Otherwise the old current index is kept if it points at the service's current
        // item. If not, that item is found in the new list by identity or equality, then by URI.
        // Example: the service plays URI "x", old index 3 is stale, "x" sits at 5 in the new list,
        // so current becomes 5.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int current = oldPlaylist.getCurrentIndex();
                    if ((current == -1) ||
                            (!AudioItem.areSame(oldPlaylist.getItem(current), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newPlaylist.indexOf(currentItem);
                            if (current == -1) {
                                current = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }
                // Copies the service's state so the rows show playing or paused right away.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * The time view is forced visible when blinking stops, so it is not left hidden mid-blink;
     * nothing happens until the time view has been found.
     */
    private void stopBlink() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily; the time text goes back to "0:00" even when no seek bar
     * exists.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * The playlist travels through the manager's static slot, set before startService, just as in
     * expandPlaylist.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.mivorio.dev137436.app300438.Radio72784.PlaylistManager.action.SAVE", null, this, Radio72784_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev137436.app300438.PlaylistManager.extra.FILENAME", "Radio72784_playlist.json");
        Radio72784_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    private ImageButton playButton;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private MenuItem refreshItem;

    /**
     * Created on the thread that builds the activity, so posted dialog work runs on the UI thread
     * even when a fetch finishes elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick shows or hides the time view and flips progressBlinkOn, so the time text blinks
     * while paused.
     */
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });
    private boolean progressBlinkOn;

    }
