package com.mivorio.dev137436.app300438;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks, with its current index, repeat mode and order. Its id is the class
 * name of the screen that owns it; its folder is the assets folder ("RadioNNNNN/radio_playlist_K")
 * that asset uris are read below.
 */
public class Playlist {

    /** The names are stored in the player preferences (REPEAT_MODE). */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** The names are stored in the player preferences (PLAYLIST_MODE). */
    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL: prev/next from the user. TRACK_ENDED: the player finished a track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String folder;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    /** Carried over by a manager's EXPAND; nothing else sets or reads it. */
    public String album;
    /** Carried over by Radio41792's manager's EXPAND; nothing else sets or reads it. */
    public String copyright;
    /** Carried over by Radio41791's manager's EXPAND; nothing else sets or reads them. */
    public String coldCacheRelativeUrl;
    public String defaultTrackTypeName;
    public String hlsUrlPrefix;
    public String resolvePlaylistUrl;
    /** Carried over by Radio41789's manager's EXPAND; nothing else sets or reads them. */
    public String rootPath;
    public String storagePath;
    public String cachePath;
    public String fileUrl;
    /** Carried over by Radio41790's manager's EXPAND; nothing else sets or reads it. */
    public String link;
    /** Carried over by Radio41787's manager's EXPAND; nothing else sets or reads them. */
    public String folderUrl;
    public String fileName;
    public String subtitle;
    public String extra;
    /** Carried over by a manager's EXPAND; nothing else sets or reads it. */
    public String options;
    /** A play position in ms, carried over by a manager's EXPAND; nothing else sets or reads it. */
    public int position;
    public String website;
    public String title;
    /** Carried over by Radio72782's manager's EXPAND; nothing else sets or reads it. */
    public boolean modified;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The shuffled play order (indexes into items), made when first needed. */
    private int[] shuffleOrder;

    /**
     * The screens call this before comparing playlists. The comparisons read only the playlists
     * themselves, so there is nothing to prepare.
     */
    public static void prepare() {
    }

    /** True when any entry of the screen's types array is a remote playlist, to be expanded. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(trackTypesResId);
        String[] files = r.getStringArray(trackFilesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.REMOTE_PLAYLIST)
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The uri of item index, which is also its key in the audio cache; null for an invalid index. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The index of item, first as the same object, then as the same track; -1 if absent. */
    public int indexOf(AudioItem item) {
        int index = items.indexOf(item);
        for (int i = 0; index == -1 && i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                index = i;
        }
        return index;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** The same logical playlist: the same owner id. Null-safe. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same object, or a playlist of the same id holding the same tracks in the same order. */
    public boolean matches(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other))
            return false;
        Playlist p = (Playlist) other;
        if (p.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameAs(p.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Moves to the following track of the play order (the list's order, or a shuffled one). When
     * a track has ended, ONE_TRACK keeps it current. Past the last track, ALL_TRACKS starts again
     * from the first (reshuffled); otherwise no track is current, which stops the player.
     */
    public void next(AdvanceReason reason) {
        int n = items.size();
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return;
        int pos = position();
        if (pos + 1 < n) {
            currentIndex = trackAt(pos + 1);
        } else if (n > 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            if (order == PlaylistOrder.SHUFFLE)
                shuffleOrder = shuffle(n, currentIndex);
            currentIndex = trackAt(0);
        } else {
            currentIndex = -1;
        }
    }

    /**
     * Moves to the track before in the play order. At the first (or with none current) it stays
     * on the first, except that ALL_TRACKS goes round to the last.
     */
    public void previous() {
        int n = items.size();
        int pos = position();
        if (n == 0)
            currentIndex = -1;
        else if (pos > 0)
            currentIndex = trackAt(pos - 1);
        else
            currentIndex = trackAt(repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0);
    }

    /** The place of the current track in the play order, -1 when none is current. */
    private int position() {
        if (!isValidIndex(currentIndex) || order != PlaylistOrder.SHUFFLE)
            return isValidIndex(currentIndex) ? currentIndex : -1;
        int[] shuffled = shuffleOrder();
        for (int i = 0; i < shuffled.length; i++) {
            if (shuffled[i] == currentIndex)
                return i;
        }
        return -1;
    }

    private int trackAt(int pos) {
        return order == PlaylistOrder.SHUFFLE ? shuffleOrder()[pos] : pos;
    }

    private int[] shuffleOrder() {
        if (shuffleOrder == null || shuffleOrder.length != items.size()) {
            shuffleOrder = shuffle(items.size(), -1);
            // A shuffle that starts on a track plays the others after it.
            for (int i = 0; isValidIndex(currentIndex) && i < shuffleOrder.length; i++) {
                if (shuffleOrder[i] == currentIndex) {
                    shuffleOrder[i] = shuffleOrder[0];
                    shuffleOrder[0] = currentIndex;
                }
            }
        }
        return shuffleOrder;
    }

    /** A random order of n tracks whose first is not notFirst (when n > 1). */
    private static int[] shuffle(int n, int notFirst) {
        int[] order = new int[n];
        for (int i = 0; i < n; i++)
            order[i] = i;
        for (int i = n - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        if (n > 1 && order[0] == notFirst) {
            int j = 1 + RANDOM.nextInt(n - 1);
            order[0] = order[j];
            order[j] = notFirst;
        }
        return order;
    }

    /**
     * Builds a playlist: from a screen's four arrays on the main thread (fromResources), or on a
     * worker thread (expand), where each remote playlist entry is fetched and replaced by the
     * streams it names. The four arrays are parallel: files, titles, descriptions, track types.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

        public String id;
        /** The assets folder "RadioNNNNN/radio_playlist_K"; it becomes the playlist's folder and name. */
        public String path;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public String album;
        public String copyright;
        public String coldCacheRelativeUrl;
        public String defaultTrackTypeName;
        public String hlsUrlPrefix;
        public String resolvePlaylistUrl;
        public String rootPath;
        public String storagePath;
        public String cachePath;
        public String fileUrl;
        public String link;
        public String folderUrl;
        public String fileName;
        public String subtitle;
        public String extra;
        public String options;
        /** The built playlist's current index (-1: none), as a manager's EXPAND carries it over. */
        public int currentIndex = -1;
        public int position;
        public String website;
        public String title;
        public boolean modified;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        /** An expander for the given screen, whose class name is the playlist's id. */
        public PlaylistExpander(Context context) {
            this.id = context.getClass().getName();
        }

        /** The playlist managers pass a playlist's id and name (its path). */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.path = name;
        }

        /** Adds the entries of the screen's arrays as they are, with no network. */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources r = context.getResources();
            String[] files = r.getStringArray(filesResId);
            String[] titles = r.getStringArray(titlesResId);
            String[] descriptions = r.getStringArray(descriptionsResId);
            String[] types = r.getStringArray(trackTypesResId);
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.TrackType.parse(types[i])));
            state = PlaylistLoader.LoaderState.FINISHED;
            return this;
        }

        /**
         * Copies the entries, fetching each remote playlist (.pls or .m3u) over HTTP and adding the
         * streams it names in its place. It blocks; cancel() stops it from another thread. A remote
         * playlist that can't be fetched, or names nothing, fails the expansion (build() gives null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.LoaderState.CANCELLED)
                return this;
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && state != PlaylistLoader.LoaderState.CANCELLED; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                    if (type == AudioItem.TrackType.REMOTE_PLAYLIST)
                        addRemotePlaylist(files[i], entry(titles, i), entry(descriptions, i));
                    else
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
                if (state != PlaylistLoader.LoaderState.CANCELLED)
                    state = PlaylistLoader.LoaderState.FINISHED;
            } catch (IOException e) {
                if (state != PlaylistLoader.LoaderState.CANCELLED) {
                    Log.w("Playlist", "Expansion failed", e);
                    state = PlaylistLoader.LoaderState.FAILED;
                }
            }
            return this;
        }

        /** The playlist; null when an expansion failed or was cancelled. Works with no tracks. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED)
                return null;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = path;
            playlist.folder = path;
            playlist.repeatMode = repeatMode;
            playlist.order = order;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.album = album;
            playlist.copyright = copyright;
            playlist.coldCacheRelativeUrl = coldCacheRelativeUrl;
            playlist.defaultTrackTypeName = defaultTrackTypeName;
            playlist.hlsUrlPrefix = hlsUrlPrefix;
            playlist.resolvePlaylistUrl = resolvePlaylistUrl;
            playlist.rootPath = rootPath;
            playlist.storagePath = storagePath;
            playlist.cachePath = cachePath;
            playlist.fileUrl = fileUrl;
            playlist.link = link;
            playlist.folderUrl = folderUrl;
            playlist.fileName = fileName;
            playlist.subtitle = subtitle;
            playlist.extra = extra;
            playlist.options = options;
            playlist.position = position;
            playlist.website = website;
            playlist.title = title;
            playlist.modified = modified;
            playlist.items.addAll(items);
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        /** May be called from any thread; a fetch in progress is cut off. */
        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        private static String entry(String[] array, int i) {
            return i < array.length ? array[i] : null;
        }

        /**
         * A .pls ("[playlist]" with FileN, TitleN, LengthN) or an .m3u (URL lines, #EXTINF:length,title).
         * An entry of length -1 (or none) is a live stream, others are remote files. An entry keeps
         * its own title if it has one, else the screen's title; the description is the screen's.
         */
        private void addRemotePlaylist(String url, String title, String description) throws IOException {
            String text = fetch(url);
            TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>(); // number -> {file, title, length}
            boolean pls = false;
            String extinf = null;
            for (String raw : text.split("\r?\n")) {
                String line = raw.trim();
                if (line.length() == 0)
                    continue;
                if (!pls && entries.isEmpty() && extinf == null && line.equalsIgnoreCase("[playlist]")) {
                    pls = true;
                } else if (pls) {
                    Matcher m = PLS_LINE.matcher(line);
                    if (m.matches()) {
                        Integer number = Integer.valueOf(m.group(2));
                        if (!entries.containsKey(number))
                            entries.put(number, new String[3]);
                        String key = m.group(1).toLowerCase(Locale.ROOT);
                        entries.get(number)[key.equals("file") ? 0 : key.equals("title") ? 1 : 2] = m.group(3).trim();
                    }
                } else if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    extinf = line.substring(8);
                } else if (!line.startsWith("#")) {
                    String[] info = extinf == null ? new String[0] : extinf.split(",", 2);
                    String length = info.length > 0 ? info[0].trim() : null;
                    String name = info.length > 1 ? info[1].trim() : null;
                    entries.put(entries.size() + 1, new String[]{new URL(new URL(url), line).toString(), name, length});
                    extinf = null;
                }
            }
            int added = 0;
            for (String[] e : entries.values()) {
                if (e[0] == null || e[0].length() == 0)
                    continue;
                boolean live = e[2] == null || e[2].equals("-1") || e[2].length() == 0;
                String itemTitle = e[1] != null && e[1].length() > 0 ? e[1] : title;
                items.add(new AudioItem(e[0], itemTitle, description, live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.REMOTE_FILE));
                added++;
            }
            if (added == 0)
                throw new IOException("No stream in playlist " + url);
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            connection = c;
            try {
                if (state == PlaylistLoader.LoaderState.CANCELLED)
                    throw new IOException("cancelled");
                c.setConnectTimeout(TIMEOUT_MILLIS);
                c.setReadTimeout(TIMEOUT_MILLIS);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                return readAll(c.getInputStream());
            } finally {
                connection = null;
                c.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, or loads one from there. timestamp is the
     * file's modification time (epoch ms), for the managers' max-age rule.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread while a load runs on the worker. */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        /** A loader for load(). */
        public PlaylistLoader() {
        }

        /** A loader for save(). */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, IOException when unreadable. */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED)
                return;
            state = LoaderState.RUNNING;
            try {
                String text = readAll(context.openFileInput(filename));
                timestamp = context.getFileStreamPath(filename).lastModified();
                playlist = fromJson(new JSONObject(text));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                if (state != LoaderState.CANCELLED)
                    state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException("Bad playlist file " + filename, e);
            }
            if (state != LoaderState.CANCELLED)
                state = LoaderState.FINISHED;
        }

        /** The playlist that load() read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString(2).getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            File file = context.getFileStreamPath(filename);
            timestamp = file.lastModified();
            state = LoaderState.FINISHED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("version", 1);
            o.put("id", p.id).put("name", p.name).put("folder", p.folder);
            o.put("description", p.description).put("imageUrl", p.imageUrl).put("author", p.author).put("category", p.category);
            o.put("repeatMode", p.repeatMode.name()).put("order", p.order.name()).put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                        .put("trackType", item.trackType.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return o.put("items", items);
        }

        /** The playback state is not kept: a loaded list takes the service's. */
        private static Playlist fromJson(JSONObject o) throws JSONException {
            Playlist p = new Playlist();
            p.id = string(o, "id");
            p.name = string(o, "name");
            p.folder = string(o, "folder");
            p.description = string(o, "description");
            p.imageUrl = string(o, "imageUrl");
            p.author = string(o, "author");
            p.category = string(o, "category");
            p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
            p.order = PlaylistOrder.valueOf(o.optString("order", PlaylistOrder.SEQUENTIAL.name()));
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject j = items.getJSONObject(i);
                AudioItem item = new AudioItem(string(j, "uri"), string(j, "title"), string(j, "description"), AudioItem.TrackType.parse(j.getString("trackType")));
                item.artist = string(j, "artist");
                item.album = string(j, "album");
                item.year = string(j, "year");
                p.items.add(item);
            }
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }

        private static String string(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
