// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable): the served library is
// Android-native code (JNI) that cannot load on the JVM host, where `new GifDrawable(File)` fails
// with ExceptionInInitializerError. This one decodes with Glide's served gifdecoder
// (StandardGifDecoder), draws the current frame and moves on by the frames' delays.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class GifDrawable extends Drawable {

    private final StandardGifDecoder decoder;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap currentFrame;
    private long nextFrameTime;

    /**
     * @throws IOException when the file cannot be read or is not a GIF
     */
    public GifDrawable(@NonNull File file) throws IOException {
        byte[] data;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            data = new byte[(int) in.length()];
            in.readFully(data);
        }
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() <= 0) {
            throw new IOException("Not a GIF: " + file);
        }
        decoder = new StandardGifDecoder(new FrameProvider(), header, ByteBuffer.wrap(data));
        decoder.advance();
        currentFrame = decoder.getNextFrame();
        if (currentFrame == null) {
            throw new IOException("Cannot decode GIF: " + file);
        }
        nextFrameTime = SystemClock.uptimeMillis() + decoder.getNextDelay();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        if (now >= nextFrameTime) {
            decoder.advance();
            Bitmap frame = decoder.getNextFrame();
            if (frame != null) {
                currentFrame = frame;
            }
            nextFrameTime = now + decoder.getNextDelay();
        }
        canvas.drawBitmap(currentFrame, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Each frame gets its own bitmap, so a frame already drawn is never overwritten.
     */
    private static class FrameProvider implements GifDecoder.BitmapProvider {
        @NonNull
        @Override
        public Bitmap obtain(int width, int height, @NonNull Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(@NonNull Bitmap bitmap) {
        }

        @NonNull
        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(@NonNull byte[] bytes) {
        }

        @NonNull
        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(@NonNull int[] array) {
        }
    }
}
