package com.mivorio.dev137436.app300438;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME from internal storage into a new AudioCacheMap and puts it
 * in AudioCacheService's registry under that name before answering LOADED. A missing file answers
 * FILE_NOT_FOUND, an unreadable one ERROR. Each answer echoes the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected String handle(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev137436.app300438.extra.FILENAME");
        String action = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheMap.load(getFileStreamPath(fileName));
                AudioCacheService.registerCache(fileName, cache);
                action = "LOADED";
            } catch (FileNotFoundException e) {
                action = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return action;
    }
}
