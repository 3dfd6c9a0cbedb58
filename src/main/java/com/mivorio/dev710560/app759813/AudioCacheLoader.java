package com.mivorio.dev710560.app759813;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the file FILENAME in the app's private files dir. Broadcasts
 * AudioCacheLoader.broadcast.LOADED with FILENAME and the map in AUDIO_CACHE (an empty map when
 * the file does not exist yet), or ERROR with FILENAME when the file cannot be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FILENAME");
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0) {
            File file = new File(getFilesDir(), fileName);
            if (!file.exists()) {
                map = new AudioCacheMap();
            } else {
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                    map = AudioCacheMap.readFrom(in);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev710560.app759813.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.mivorio.dev710560.app759813.extra.FILENAME", fileName);
        if (map != null) broadcast.putExtra("com.mivorio.dev710560.app759813.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }
}
