package com.mivorio.dev137436.app300438;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. A screen starts it, after
 * its own checks (storage mounted, not a live stream, permissions held), with the item, the
 * playlist's assets folder and a RingtoneManager type. The service copies the track's audio (an
 * asset below the folder, a local file or a remote one) into the shared folder for that kind of
 * sound (Ringtones, Notifications or Alarms; from Android 10 on it is written through the media
 * store), adds the copy to the media store marked as that kind, makes it the default of the type,
 * and broadcasts RINGTONE_SET, or ERROR when any step fails, through the local broadcast manager.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev137436.app300438.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    private static final int TIMEOUT_MS = 10000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = BROADCAST_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0));
            result = BROADCAST_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "Could not set the sound", e);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Unknown sound type: " + type);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name))
            throw new FileNotFoundException("No file name in " + item.uri);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (item.artist != null)
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri sound;
        try (InputStream in = open(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                sound = writeThroughMediaStore(in, directory, name, values);
            else
                sound = writeFile(in, directory, name, values);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /**
     * Android 10 and later: the media store makes the file in the shared folder for the kind of
     * sound, and the audio is written through it; the entry is pending until the copy is whole.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private Uri writeThroughMediaStore(InputStream in, String directory, String name, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound == null)
            throw new IOException("The media store did not take " + name);
        try (OutputStream out = resolver.openOutputStream(sound)) {
            if (out == null)
                throw new FileNotFoundException("Cannot write " + sound);
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            resolver.delete(sound, null, null);
            throw e;
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(sound, values, null, null);
        return sound;
    }

    /** Before Android 10: the copy is written in the shared folder, then added to the media store by its path. */
    private Uri writeFile(InputStream in, String directory, String name, ContentValues values) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Cannot create " + dir);
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException | RuntimeException e) {
            file.delete();
            throw e;
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // A copy made before under the same path has its row already: it is replaced, not doubled.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (sound == null)
            throw new IOException("The media store did not take " + file);
        return sound;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets sit below the playlist's folder, as for the player and the tag reader.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri);
    }
}
