/*
 * Tests that the ringtone service turns a bundled asset into a media-store sound and makes it the
 * default of the asked type, or broadcasts an error when it cannot. setUp registers a local
 * receiver that records each RINGTONE_SET or ERROR broadcast, and setSound waits on that list to
 * know the service is done. assertDefaultSound then reads the default back through the content
 * resolver to check its folder, its kind flags and its bytes. setUp must run before any setSound
 * call; otherwise no broadcast is seen and each wait runs its full limit.
 */
package com.mivorio.dev137436.app300438;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Radio41781/radio_playlist_0";
    /**
     * Prefix shared by the extras and the broadcast actions; the receiver strips it, so the list
     * holds bare names such as "RINGTONE_SET".
     */
    private static final String S = "com.mivorio.dev137436.app300438.SetRingtoneService.";

    private final List<String> broadcasts = new ArrayList<String>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction().substring(S.length()));
            }
        }, filter);
    }

    /** Starts the service as the screens do and waits for its broadcast from the worker thread. */
    private void setSound(String uri, int type) throws InterruptedException {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", new AudioItem(uri, "Chime", null, AudioItem.TrackType.ASSET));
        intent.putExtra(S + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(S + "RINGTONE_TYPE", type);
        // The count before starting lets the loop below wait for this call's broadcast even when
        // earlier calls already added some.
        int before = broadcasts.size();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waits at most 500 rounds of 10 ms, about 5 seconds. Idling the main looper delivers a
        // broadcast posted from the worker thread. If none arrives, the loop just ends and the
        // caller's assertions fail.
        for (int i = 0; i < 500 && broadcasts.size() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Checks that the default of the type is a media-store sound of that kind holding audio, in dir. */
    private Uri assertDefaultSound(int type, String kind, String dir, byte[] audio) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // Columns 1 to 3 of the query follow the order of flags, so flag i is read at column i +
        // 1.
        try (Cursor c = context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA, flags[0], flags[1], flags[2]}, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The file's parent folder name must match dir, for example
            // Environment.DIRECTORY_ALARMS for an alarm.
            assertEquals(dir, new File(c.getString(0)).getParentFile().getName());
            // Exactly the flag named by kind must be set. For IS_ALARM that is column 3 only, and
            // the ringtone and notification flags must read 0.
            for (int i = 0; i < flags.length; i++)
                assertEquals(flags[i], flags[i].equals(kind), c.getInt(i + 1) != 0);
        }
        try (InputStream in = context.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(audio, in.readAllBytes());
        }
        return sound;
    }

    @Test
    public void setsAnAssetAsRingtoneThenAsAlarm() throws Exception {
        byte[] audio;
        try (InputStream in = context.getAssets().open(FOLDER + "/chime.wav")) {
            audio = in.readAllBytes();
        }
        setSound("chime.wav", RingtoneManager.TYPE_RINGTONE);
        Uri ringtone = assertDefaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES, audio);
        // Sets the same asset again, this time as the default alarm.
        setSound("chime.wav", RingtoneManager.TYPE_ALARM);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, audio);
        // Setting the alarm leaves the ringtone as it was.
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // One broadcast per setSound call, in call order.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void aMissingAssetGivesError() throws Exception {
        setSound("missing.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(Arrays.asList("ERROR"), broadcasts);
        // After the error, no default notification sound is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
