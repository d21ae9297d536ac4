package com.mivorio.dev137436.app300438;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track given by its uri: a local path, or an http(s) URL that the platform
 * reads over the network. The callback gets null when the source could not be read.
 */
final class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // Missing or unreadable file, unreachable URL, or data the decoder can't open.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
