/*
 * Writes images to disk in two places: temporary files in the app's cache folder and named files
 * in the public Pictures folder, compressing a Bitmap, copying an Image's first plane or copying
 * an existing file. Most write methods record the new file's absolute path in
 * SharedPreferenceUtils under a key chosen by purpose (temp, rotation, shared, blurred, edited),
 * then report through the FileUtilsCallbacks taken from the constructor's Context. Failures are
 * caught and logged rather than thrown, so a caller learns of success only through a callback or a
 * changed stored path. The context and callback fields are shared by every instance method that
 * does not take its own Context.
 */
package com.dortafen.snappetize.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.Image;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * FileUtils for file and bitmap saving
 */

public class FileUtils {

    /**
     * Null after the no-arg constructor; methods that check it then skip their callback.
     */
    FileUtilsCallbacks fileUtilsCallbacks;
    Context context;
    /**
     * Holds the prefix of the last name built by createImageFilePrintSample and is overwritten on
     * each call.
     */
    String imageFileName;

    /**
     * Leaves context and callbacks null, so no callback fires. Paths stored through the null
     * context field reach the application's preferences (SharedPreferenceUtils falls back to it);
     * writeTemporaryImageFile and copyToTemporaryFile need the Context constructor's cache folder.
     */
    public FileUtils(){

    }



    public FileUtils(Context context){
        this.context = context;
        // The Context must implement FileUtilsCallbacks or this cast throws ClassCastException.
        fileUtilsCallbacks = (FileUtilsCallbacks) context;
    }

    public void writeTemporaryImageFile(Image image){

        try {
            // createTempFile adds generated characters between prefix and suffix, so repeated
            // calls do not overwrite one another.
            File f = File.createTempFile("tempBMP", ".png", context.getCacheDir());
            // Only the first plane's remaining bytes are copied, and buf.get advances the buffer
            // so they can be read only once.
            ByteBuffer buf = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buf.remaining()];
            buf.get(data);
            FileOutputStream os = null;
            boolean written = false;

            try{
                os = new FileOutputStream(f);
                os.write(data);
                written = true;
            } catch (IOException e){
                e.printStackTrace();
            } finally{
                // The image is released whether or not the write succeeded, so the caller must not
                // use it after this call.
                image.close();

                // os is null only when opening the stream failed. Then, or when the write
                // failed, no path is stored and no callback fires.
                if (os!= null){
                    try {
                        os.close();
                        if (written) {
                            SharedPreferenceUtils.setPrefsTempFilePath(context, f.getAbsolutePath());
                            fileUtilsCallbacks.onImageFileSaved();
                        }
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        } catch (FileNotFoundException e){
            Log.e("TAG", "FFE", e);
        } catch (IOException e){
            Log.e("TAG", "IO", e);
        } catch (IllegalStateException e){
            // Android's Image methods throw IllegalStateException when the image was already
            // closed; that case ends here with nothing written.
            Log.e("TAG", "ISE", e);
        }


    }


    /**
     * Uses the Context parameter rather than the field, so it also works on an instance made with
     * the no-arg constructor.
     */
    public void writeTemporaryBitmapFile(Bitmap bmp, Context context){
        try{
            if (context.getCacheDir().exists()){
                context.getCacheDir().delete();
            }

            File f;
            f = File.createTempFile("tempBMP", ".png", context.getCacheDir());
            // The stream is closed even when bmp is null or compress throws.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                // A null bitmap leaves an empty temp file behind with no stored path and no
                // callback.
                if (bmp != null){
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                    SharedPreferenceUtils.setPrefsTempFilePath(context, f.getAbsolutePath());
                    // Reads the path back from preferences to log what was actually stored.
                    Log.e("TAG", "temp file path: " +
                            SharedPreferenceUtils.getPrefsTempFilePath(context));

                    if (fileUtilsCallbacks != null){
                        fileUtilsCallbacks.onFileTemmporarilySaved();
                    }
                }
            }

        } catch(FileNotFoundException e){
            Log.e("TAG", "FFE", e);
        } catch(IOException e){
            Log.e("TAG", "IO", e);
        } catch(NullPointerException e){
            // Catches a null Context, since the first call on it throws NullPointerException.
            Log.e("TAG", "NP", e);
        }
    }

    /**
     * Same steps as writeTemporaryBitmapFile, but the path goes to the rotation key and
     * onFileToBeRotated fires instead.
     */
    public void writeTemporaryRotationFile(Bitmap bmp, Context context){
        try{
            if (context.getCacheDir().exists()){
                context.getCacheDir().delete();
            }

            File f;
            f = File.createTempFile("tempBMP", ".png", context.getCacheDir());
            // The stream is closed even when bmp is null or compress throws.
            try (FileOutputStream fos = new FileOutputStream(f)) {
                if (bmp != null){
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                    SharedPreferenceUtils.setPrefsTempRotationPath(context, f.getAbsolutePath());

                    if (fileUtilsCallbacks != null){
                        fileUtilsCallbacks.onFileToBeRotated();
                    }
                }
            }

        } catch(FileNotFoundException e){
            Log.e("TAG", "FFE", e);
        } catch(IOException e){
            Log.e("TAG", "IO", e);
        } catch(NullPointerException e){
            Log.e("TAG", "NP", e);
        }
    }

    /**
     * Copies src into a fresh cache file, then points the stored temp path at the copy.
     */
    public void copyToTemporaryFile(File src){
        try {
            File dst = File.createTempFile("tempBMP", ".png", context.getCacheDir());
            try (InputStream in = new FileInputStream(src)) {
                try (OutputStream out = new FileOutputStream(dst)) {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream; for a 2500-byte file the loop writes 1024,
                    // 1024 and 452 bytes, then stops.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.close();
                }
                in.close();
            }
            SharedPreferenceUtils.setPrefsTempFilePath(context, dst.getAbsolutePath());
            // Reached only when both streams opened and the whole copy finished; any IOException
            // skips both the path update and the callback.
            fileUtilsCallbacks.onImageFileSaved();
        } catch (FileNotFoundException e){
            Log.e("TAG", "FFE", e);
        } catch (IOException e){
            Log.e("TAG", "IO", e);
        }
    }

    /**
     * Writes a PNG into the public Pictures folder and stores its path under the shared key, using
     * the Context parameter for preferences.
     */
    public void createShareBitmapFile(Bitmap bmp, Context mContext) {

        try {
            File file = createImageFilePrintSample();
            // The stream is closed even when bmp is null or compress throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // A null bmp throws NullPointerException here; the catch below logs it and no path
                // is stored.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
            SharedPreferenceUtils.setPrefsTempSharedFilePath(mContext, file.getAbsolutePath());

            if (fileUtilsCallbacks != null)
                fileUtilsCallbacks.onImageFileSaved();


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Same as the two-argument form but stores the path through the context field.
     */
    public void createShareBitmapFile(Bitmap bmp) {
        try {
            File file = createImageFilePrintSample();
            // The stream is closed even when bmp is null or compress throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
            SharedPreferenceUtils.setPrefsTempSharedFilePath(context, file.getAbsolutePath());
            Log.e("TAG", "Shared File Path Created is: " + file.getAbsolutePath());
            if (fileUtilsCallbacks != null)
                fileUtilsCallbacks.onImageFileSaved();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes bmp as PNG to the public Pictures folder and hands the file to onBitmapToBeSaved with
     * animated false; no path is stored in preferences.
     */
    public void saveBitmapFile(Bitmap bmp) {

        try {
            File file = createImageFilePrintSample();

            // The stream is closed even when bmp is null or compress throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                // The bitmap is recycled here, so the caller must not draw or reuse it afterwards.
                bmp.recycle();

                // Inside the stream's try, so the callback fires only after compress and recycle
                // succeeded.
                if (fileUtilsCallbacks != null)
                    fileUtilsCallbacks.onBitmapToBeSaved(file, false);

                Log.e("TAG", "File is saved");


            } catch (FileNotFoundException fne) {
                Log.e("TAG", "File not found Exception", fne);

                fne.printStackTrace();
            } catch (Exception e) {
                Log.e("TAG", "Exception", e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("TAG", "Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Identical to saveBitmapFile except that onBitmapToBeSaved receives animated true.
     */
    public void saveAnimatedBitmapFile(Bitmap bmp) {

        try {
            File file = createImageFilePrintSample();

            // The stream is closed even when bmp is null or compress throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                bmp.recycle();

                if (fileUtilsCallbacks != null)
                    fileUtilsCallbacks.onBitmapToBeSaved(file, true);

                Log.e("TAG", "File is saved at: " + file.getAbsolutePath());


            } catch (FileNotFoundException fne) {
                Log.e("TAG", "File not found Exception", fne);

                fne.printStackTrace();
            } catch (Exception e) {
                Log.e("TAG", "Exception", e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("TAG", "Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Like saveBitmapFile, but also stores the new path under the blurred key before the callback
     * fires.
     */
    public void saveBlurredBitmapFile(Bitmap bmp) {

        try {
            File file = createImageFilePrintSample();

            // The stream is closed even when bmp is null or compress throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                bmp.recycle();
                SharedPreferenceUtils.setPrefsTempBlurredFilePath(context, file.getAbsolutePath());


                if (fileUtilsCallbacks != null)
                    fileUtilsCallbacks.onBitmapToBeSaved(file, false);


            } catch (FileNotFoundException fne) {
                Log.e("TAG", "File not found Exception", fne);

                fne.printStackTrace();
            } catch (Exception e) {
                Log.e("TAG", "Exception", e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("TAG", "Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * Like saveBitmapFile, but also stores the new path under the edited key before the callback
     * fires.
     */
    public void saveEditedBitmapFile(Bitmap bmp){

        try {
            File file = createImageFilePrintSample();


            // The stream is closed even when bmp is null or compress throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                bmp.recycle();

                SharedPreferenceUtils.setPrefsTempEditedFilePath(context, file.getAbsolutePath());

                if (fileUtilsCallbacks != null)
                    fileUtilsCallbacks.onBitmapToBeSaved(file, false);

            } catch (FileNotFoundException fne) {
                Log.e("TAG", "File not found Exception", fne);

                fne.printStackTrace();
            } catch (Exception e) {
                Log.e("TAG", "Exception", e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.e("TAG", "Exception", e);
            e.printStackTrace();
        }
    }

    /**
     * The result of delete is not checked, so a missing file passes silently; a null path makes
     * the File constructor throw NullPointerException, which is logged.
     */
    public void deleteFile(String mFilePath, Context mContext) {
        try {
            File file = new File(mFilePath);
            file.delete();
        } catch (Exception e) {
            Log.e("TAG", "Exception", e);
            e.printStackTrace();
        }
    }

    public File createImageFilePrintSample() throws IOException {
        // Create an image file name


        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        imageFileName = "SNAPPETIZE_" + timeStamp;
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        if (!storageDir.exists()) {
            // The result of mkdirs is not checked; if the folder still does not exist,
            // createTempFile throws IOException to the caller.
            storageDir.mkdirs();
            Log.e("MSG", "Created Directory");
        } else {
            Log.e("MSG", "Directory Exists");
        }

        File image = File.createTempFile(
                imageFileName,  // prefix
                ".png",         // suffix
                storageDir      // directory
        );
        return image;
    }

    /**
     * Implemented by the Context given to the constructor. onImageFileSaved comes from the image,
     * copy and share writers, onFileTemmporarilySaved and onFileToBeRotated from the two cache
     * bitmap writers, and onBitmapToBeSaved from the four save methods, with animated true only
     * from saveAnimatedBitmapFile.
     */
    public interface FileUtilsCallbacks{
        void onImageFileSaved();
        void onFileTemmporarilySaved();
        void onFileToBeRotated();
        void onBitmapToBeSaved(File pictureFile, boolean animated);
    }
}
