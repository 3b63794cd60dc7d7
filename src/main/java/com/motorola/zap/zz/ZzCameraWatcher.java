/*
 * Watches the media store's external image table with a ContentObserver that start() registers and
 * stop() removes. On each change it queries images with an id above mLastImageId and broadcasts
 * the camera photos among them when auto-share is on. It then moves mLastImageId to the newest id
 * seen. start, stop and the change handling are synchronized on the single instance, so they never
 * overlap.
 */
package com.motorola.zap.zz;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.zap.App;
import com.motorola.zap.S;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.util.ZapUtils;

import java.io.File;

/**
 * While a Zap Zone is active, shares each new photo taken with the camera into the zone.
 * Photos that Zap saved itself (received ones, the Zap camera's) are never shared, so that
 * nothing loops.
 */
public class ZzCameraWatcher {
    private static final String TAG = "MOTGS-ZzCameraWatcher";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /**
     * Single instance, created on first use with the application context.
     */
    private static ZzCameraWatcher sInstance = null;

    private final Context mContext;
    private ContentObserver mObserver = null;
    /**
     * Highest media store image id already handled; only images above it count as new.
     */
    private long mLastImageId = 0;

    private ZzCameraWatcher(Context context) {
        mContext = context;
    }

    public static synchronized ZzCameraWatcher getInstance() {
        if (sInstance == null) {
            sInstance = new ZzCameraWatcher(App.getContext());
        }
        return sInstance;
    }

    public boolean isCameraAutoShareSettingEnabled() {
        return S.ZZ_CAMERA_AUTO_SHARE_ENABLED.read();
    }

    public void setCameraAutoShareSettingEnabled(boolean enabled) {
        S.ZZ_CAMERA_AUTO_SHARE_ENABLED.write(enabled);
    }

    public synchronized boolean isActive() {
        return mObserver != null;
    }

    public synchronized void start() {
        // Starting twice keeps the first observer and its baseline.
        if (mObserver != null) {
            return;
        }
        // Records the newest existing image without sharing, so photos taken before the zone
        // became active are never sent.
        mLastImageId = queryNewImages(0, false);
        // Change callbacks run on the main thread.
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                shareNewPhotos();
            }
        };
        mContext.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mObserver);
        if (DBG) Log.d(TAG, "Camera watcher started after image " + mLastImageId);
    }

    public synchronized void stop() {
        if (mObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
            if (DBG) Log.d(TAG, "Camera watcher stopped");
        }
    }

    private synchronized void shareNewPhotos() {
        // A change delivered after stop() is dropped.
        if (mObserver != null) {
            // The setting is read on each change. While it is off the id still advances, so photos
            // taken in that time are not shared once it is turned back on.
            mLastImageId = queryNewImages(mLastImageId, isCameraAutoShareSettingEnabled());
        }
    }

    /**
     * Reads the images added after the image afterId, sharing the camera photos among them if asked.
     * @return the id of the newest image
     */
    private long queryNewImages(long afterId, boolean share) {
        long lastId = afterId;
        Cursor c = null;
        try {
            // Sorted by ascending id, so photos are shared in the order they were added.
            c = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA },
                    MediaStore.Images.Media._ID + " > ?", new String[] { String.valueOf(lastId) },
                    MediaStore.Images.Media._ID);
            while (c != null && c.moveToNext()) {
                lastId = Math.max(lastId, c.getLong(0));
                String path = c.getString(1);
                if (share && isCameraPhoto(path)) {
                    share(path);
                }
            }
        } catch (Exception e) {
            // On failure the ids read so far are kept, so rows already shared are not shared again
            // on the next change.
            if (Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "Could not read new images: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return lastId;
    }

    private static boolean isCameraPhoto(String path) {
        if (path == null) {
            return false;
        }
        String cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        File zapCameraDir = ZapUtils.getZapCameraDir();
        // The trailing slash makes each test match whole folders: with DCIM at /sdcard/DCIM,
        // /sdcard/DCIM/Camera/a.jpg matches but /sdcard/DCIMX/a.jpg does not. A null Zap camera
        // dir only skips that one exclusion.
        return path.startsWith(cameraDir + "/")
                && !path.startsWith(MediaUtils.getReceivedMediaFolderPath() + "/")
                && (zapCameraDir == null || !path.startsWith(zapCameraDir.getAbsolutePath() + "/"));
    }

    private void share(String path) {
        if (DBG) Log.d(TAG, "Sharing new camera photo into the Zap Zone: " + path);
        Intent intent = new Intent("com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED");
        // The photo goes out as a file: Uri string, flagged as an automatic share.
        intent.putExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED", Uri.fromFile(new File(path)).toString());
        intent.putExtra("com.motorola.gs.EXTRA_AUTO_SHARE", true);
        mContext.sendBroadcast(intent);
    }
}
