package com.mivorio.dev710560.app759813;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in extra AUDIO_CACHE to the file FILENAME in the app's private files
 * dir, through a temporary file so a failed save leaves the old file whole. Broadcasts
 * AudioCacheSaver.broadcast.SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.mivorio.dev710560.app759813.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev710560.app759813.extra.AUDIO_CACHE");
        boolean saved = false;
        if (fileName != null && fileName.length() > 0 && map != null) {
            File temp = new File(getFilesDir(), fileName + ".tmp");
            try {
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
                    map.writeTo(out);
                }
                saved = temp.renameTo(new File(getFilesDir(), fileName));
            } catch (IOException e) {
                e.printStackTrace();
            }
            temp.delete();
        }
        Intent broadcast = new Intent("com.mivorio.dev710560.app759813.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.mivorio.dev710560.app759813.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
