/*
 * Runs on a worker thread: it takes the frame files passed to the constructor, encodes them one by
 * one into a new file and hands that file back on the UI thread. A null result, which comes from
 * an IO error, is dropped without calling back. When the task is cancelled, AsyncTask skips
 * onPostExecute.
 */
package com.dortafen.snappetize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Background task that writes the frame files, in list order, as one looping GIF of width x
 * height in the public Pictures folder. The context must implement SaveAsGifAsyncCallback, which
 * gets the GIF once it is written.
 */
public class SaveAsGifAsync extends AsyncTask<Void, Void, File> {

    /**
     * The frames were captured 20 ms apart, so they play back at that pace.
     */
    private static final int FRAME_DELAY_MS = 20;

    private final int width, height;
    private final List<String> framePaths;
    private final SaveAsGifAsyncCallback callback;

    /**
     * The first context is cast to the callback here, so a context that does not implement it
     * fails at construction with a ClassCastException.
     */
    public SaveAsGifAsync(Context context, int width, int height, List<String> framePaths, Context applicationContext) {
        this.width = width;
        this.height = height;
        this.framePaths = framePaths;
        callback = (SaveAsGifAsyncCallback) context;
    }

    @Override
    protected File doInBackground(Void... params) {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        storageDir.mkdirs();
        // createTempFile adds its own random digits after this prefix, so two saves in the same
        // second still get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        try {
            File gifFile = File.createTempFile("SNAPPETIZE_" + timeStamp, ".gif", storageDir);
            try (OutputStream out = new FileOutputStream(gifFile)) {
                AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                encoder.setRepeat(0);
                encoder.setDelay(FRAME_DELAY_MS);
                encoder.setSize(width, height);
                encoder.start(out);
                for (String path : framePaths) {
                    if (isCancelled()) {
                        return null;
                    }
                    // Frames that cannot be decoded come back null and are skipped, so the GIF can
                    // have fewer frames than paths. Each kept frame is stretched to exactly width
                    // x height without keeping its aspect ratio.
                    Bitmap frame = BitmapFactory.decodeFile(path);
                    if (frame != null) {
                        encoder.addFrame(Bitmap.createScaledBitmap(frame, width, height, true));
                    }
                }
                // finish writes the GIF trailer. The try-with-resources then closes the stream
                // before the file is returned.
                encoder.finish();
            }
            return gifFile;
        } catch (IOException e) {
            Log.e("TAG", "GIF not written", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(File gifFile) {
        if (gifFile != null) {
            callback.onAnimatedStickerProcessingFinished(gifFile);
        }
    }

    public interface SaveAsGifAsyncCallback {
        void onAnimatedStickerProcessingFinished(File animatedGifFile);
    }
}
