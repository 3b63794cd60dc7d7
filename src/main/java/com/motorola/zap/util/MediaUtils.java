package com.motorola.zap.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.motorola.zap.App;
import com.motorola.zap.R;
import com.motorola.zap.S;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Media file helpers: MIME types, paths, thumbnails, reduced images, media store and storage.
 */
public class MediaUtils {

    private static final String TAG = LogUtils.PREFIX + "MediaUtils";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /** Below this much free external storage, received media is not stored */
    private static final long LOW_STORAGE_THRESHOLD = 20L * 1024 * 1024;

    private static final int THUMBNAIL_QUALITY = 80;

    /** Supported file extensions and their MIME types */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
    /** Supported MIME types and the extension given to files of that type */
    private static final Map<String, String> EXTENSIONS = new HashMap<String, String>();

    static {
        addType("jpg", "image/jpeg");
        addType("png", "image/png");
        addType("gif", "image/gif");
        addType("bmp", "image/bmp");
        addType("mp4", "video/mp4");
        addType("3gp", "video/3gpp");
        MIME_TYPES.put("jpeg", "image/jpeg");
    }

    private static void addType(String extension, String mimeType) {
        MIME_TYPES.put(extension, mimeType);
        EXTENSIONS.put(mimeType, extension);
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    /** @return the MIME type for the file's extension, or null when the type is not supported */
    public static String getMimeTypeFromFileName(String fileName) {
        String extension = getFileExtensionFromFileName(fileName);
        return extension == null ? null : MIME_TYPES.get(extension.toLowerCase(Locale.ROOT));
    }

    /** @return the extension (without dot) for the MIME type, or null when not supported */
    public static String getFileExtensionFromMimeType(String mimeType) {
        return mimeType == null ? null : EXTENSIONS.get(mimeType.toLowerCase(Locale.ROOT));
    }

    /** @return the file name's extension without the dot, or null if it has none */
    public static String getFileExtensionFromFileName(String fileName) {
        if (fileName == null) return null;
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot < fileName.lastIndexOf('/')) return null;
        return fileName.substring(dot + 1);
    }

    /** @return the file system path of a file: or content: Uri, null if it has none */
    public static String getMediaPathFromUri(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme())) return uri.getPath();
        if (!"content".equals(uri.getScheme())) return null;

        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            if (DBG) Log.d(TAG, "No file path for " + uri + ": " + e);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /** Same folder where received media is stored, without trailing slash */
    public static String getReceivedMediaFolderPath() {
        return Environment.getExternalStorageDirectory().toString() + "/"
                + S.RECEIVED_MEDIA_GALLERY_FOLDER.read();
    }

    public static Uri getImageContentUri(Context context, String path) {
        return getContentUri(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path);
    }

    public static Uri getVideoContentUri(Context context, String path) {
        return getContentUri(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path);
    }

    private static Uri getContentUri(Context context, Uri table, String path) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null);
            if (c != null && c.moveToFirst()) {
                return ContentUris.withAppendedId(table, c.getLong(0));
            }
        } catch (Exception e) {
            if (DBG) Log.d(TAG, "Content uri lookup failed: " + e);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Decodes an image (or a frame of a video) scaled down to about reqWidth x reqHeight
     * (no scaling when these are 0). Returns null on failure.
     */
    public static Bitmap getImage(String path, int reqWidth, int reqHeight) {
        if (path == null) return null;
        if (isVideo(getMimeTypeFromFileName(path))) return getVideoFrame(path);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;

        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sampleSize * 2) >= reqWidth
                    && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap getVideoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            if (DBG) Log.d(TAG, "Could not get a video frame: " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
    }

    /** @return a width x height JPEG thumbnail of the image or video in Base64, or null */
    public static String getBase64Thumbnail(String path, int width, int height) {
        Bitmap bitmap = getImage(path, width, height);
        if (bitmap == null) return null;
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!thumbnail.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, out)) return null;
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    public static Bitmap base64ToBitmap(String base64) {
        if (TextUtils.isEmpty(base64)) return null;
        byte[] bytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Writes the image as a JPEG whose longest side is at most maxDimension, at the given
     * quality (0..1), to a temporary file.
     *
     * @return the temporary file's path if it is smaller than the original, otherwise null
     */
    public static String getReducedImageIfSmaller(String path, int maxDimension, float quality) {
        Bitmap bitmap = getImage(path, maxDimension, maxDimension);
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (Math.max(width, height) > maxDimension) {
            float scale = (float) maxDimension / Math.max(width, height);
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale),
                    Math.round(height * scale), true);
        }

        File reduced = null;
        OutputStream out = null;
        try {
            reduced = File.createTempFile("zap_reduced_", ".jpg", App.getContext().getCacheDir());
            out = new FileOutputStream(reduced);
            boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, (int) (quality * 100), out);
            out.close();
            out = null;
            if (written && reduced.length() > 0 && reduced.length() < new File(path).length()) {
                return reduced.getAbsolutePath();
            }
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Could not reduce image: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        if (reduced != null) reduced.delete();
        return null;
    }

    /** Lets the media scanner index the file so that it shows in Gallery */
    public static void refreshMediaFile(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[] {path},
                new String[] {getMimeTypeFromFileName(path)}, null);
    }

    /** Deletes the file and its media store row; returns whether the file is gone */
    public static boolean deleteMedia(String path, Context context) {
        if (path == null) return false;
        try {
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        } catch (Exception e) {
            if (DBG) Log.d(TAG, "Could not delete media store row: " + e);
        }
        File file = new File(path);
        return file.delete() || !file.exists();
    }

    public static boolean isLowStorage() {
        return Environment.getExternalStorageDirectory().getUsableSpace() < LOW_STORAGE_THRESHOLD;
    }

    public static int getErrorToastIconId() {
        return android.R.drawable.stat_notify_error;
    }

    public static int getReceiveToastIconId() {
        return R.drawable.ic_zap_toast_receive;
    }

    public static int getSendToastIconId() {
        return R.drawable.ic_zap_toast_send;
    }

    public static int getZapToastIconId() {
        return R.drawable.ic_blast_wh;
    }

    public static int getZzToastIconId() {
        return R.drawable.ic_zapzone;
    }
}
