package com.mivorio.dev137436.app300438;

import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: a CacheItem per source URI, at most maxSize of them. Past that size the
 * entry used least recently is dropped and its file deleted, which goes to deleteListener. Every
 * change of an entry's state goes to cacheListener. The setters create missing entries. All
 * methods may be called from any thread.
 */
final class AudioCacheMap {
    /** Holds nothing: with a size of 0 every entry put in is dropped at once. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final int FILE_VERSION = 1;

    interface DeleteListener {
        void onDeleted(String key, String path, boolean successful);
    }

    AudioCacheController.StatusListener cacheListener;
    DeleteListener deleteListener;
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order, so the eldest entry is the one used least recently.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.maxSize) {
                    return false;
                }
                String path = fullPath(eldest.getValue().fileName);
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The folder of the downloaded files: the app's cache folder on external storage, which
     * needs no Context to name.
     */
    String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev137436.app300438/cache/audio").getPath();
    }

    /**
     * A path in the cache folder for key: the name the URL suggests, after the key's hash so that
     * equal names from different URLs stay apart.
     */
    String createPath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCachePath(), name).getPath();
    }

    private String fullPath(String fileName) {
        return fileName != null && fileName.length() > 0 ? new File(getCachePath(), fileName).getPath() : "";
    }

    private CacheItem obtain(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Only the file's name is kept: files live in the cache folder. */
    synchronized void setFilePath(String key, String path) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.fileName = path != null ? new File(path).getName() : "";
        }
    }

    /**
     * The full path of a key's file, or of a file name taken from a CacheItem; "" when there is
     * no name.
     */
    synchronized String getFilePath(String keyOrFileName) {
        CacheItem item = items.get(keyOrFileName);
        return fullPath(item != null ? item.fileName : keyOrFileName);
    }

    synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** True when the map holds an entry for key. */
    synchronized boolean isInCache(String key) {
        return items.containsKey(key);
    }

    /** The same test as isInCache: an entry counts even while its file name is empty. */
    boolean contains(String key) {
        return isInCache(key);
    }

    /** The entry itself, or an empty one for an unknown key. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Tells cacheListener when the state really changes, outside the map's lock. */
    void setStatus(String key, CacheItem.CacheState state) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null && item.state != state) {
                item.state = state;
                changed = true;
            }
        }
        AudioCacheController.StatusListener listener = cacheListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    synchronized void setFlag(String key, boolean flag) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.downloaded = flag;
        }
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    void updateItem(String key, int hashCode, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item != null) {
                item.hash = hashCode;
            }
        }
        setStatus(key, state);
    }

    /** Takes in other's entries; where both hold a key, other's entry wins. */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Writes the map to an index file, least recently used entry first. Index files are read and
     * written one at a time through AtomicFile, so a failed write leaves the previous file.
     */
    void save(File file) throws IOException {
        synchronized (AudioCacheMap.class) {
            AtomicFile atomicFile = new AtomicFile(file);
            FileOutputStream stream = atomicFile.startWrite();
            try {
                DataOutputStream out = new DataOutputStream(stream);
                synchronized (this) {
                    out.writeInt(FILE_VERSION);
                    out.writeInt(items.size());
                    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                        CacheItem item = entry.getValue();
                        out.writeUTF(entry.getKey());
                        out.writeUTF(item.fileName);
                        out.writeUTF(item.state.name());
                        out.writeBoolean(item.downloaded);
                        out.writeInt(item.progress);
                        out.writeInt(item.hash);
                    }
                }
                out.flush();
            } catch (IOException e) {
                atomicFile.failWrite(stream);
                throw e;
            }
            atomicFile.finishWrite(stream);
        }
    }

    /**
     * Reads an index file written by save into a new map of the service's size, with no
     * listeners. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(File file) throws IOException {
        synchronized (AudioCacheMap.class) {
            FileInputStream stream = new AtomicFile(file).openRead();
            try {
                DataInputStream in = new DataInputStream(stream);
                if (in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown cache file version.");
                }
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                for (int count = in.readInt(); count > 0; count--) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.fileName = in.readUTF();
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.downloaded = in.readBoolean();
                    item.progress = in.readInt();
                    item.hash = in.readInt();
                    cache.items.put(key, item);
                }
                return cache;
            } finally {
                stream.close();
            }
        }
    }
}
