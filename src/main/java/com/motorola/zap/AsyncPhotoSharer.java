package com.motorola.zap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.zap.util.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shares media uris in the background.
 *
 *  This is getting all Uris one by one. After receiving an Uri it will try to fetch the actual
 *  media path; content uris without a path are copied to a local file and added to the media
 *  scanner connection so that we have public uri available for that media. The scanner then
 *  calls onScanCompleted which provides the public uri.
 *
 *  Once a uri is shared the uri is removed from the queue, making space for the next one.
 *  After queue becomes empty it will stop the service.
 */

public class AsyncPhotoSharer extends Service implements MediaScannerConnection.MediaScannerConnectionClient {


    private static final String TAG = AsyncPhotoSharer.class.getSimpleName();
    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;

    /**
     * Pending uris, with the head being the one in progress. It is guarded by the service's
     * monitor. The head is removed only once it has been sent or skipped.
     */
    ArrayList<Uri> mMediaUriList = null;
    Context mContext = null;

    MediaScannerConnection mScanner = null;
    ExecutorService mExecutor = null;
    private String mPathWaitingForScan = null;
    /**
     * Drops the head of the queue and starts the next uri, or stops the service when none remain.
     */
    protected final static int MOVE_TO_NEXT_URI = 0;

    /**
     * Handles the head uri on the single executor thread. Every exit must either post
     * MOVE_TO_NEXT_URI or pass the copied file to the scanner, whose onScanCompleted advances the
     * queue. Otherwise the queue stalls and the service never stops.
     */
    Runnable sendRemoteZap = new Runnable() {
        @Override
        public void run() {

            Uri mediaUri;
            synchronized (AsyncPhotoSharer.this) {
                mediaUri = mMediaUriList.get(0);
            }

            if (DBG) Log.d(TAG, "Received Media URI to zap = " + mediaUri.toString());

            String filePath = MediaUtils.getMediaPathFromUri(mContext, mediaUri);
            if (DBG) Log.d(TAG, "filePath for URI = " + filePath);

            // Content uris without a file path are copied to a local file first;
            // everything else is sent as is.
            String finalFilePath = mediaUri.toString();
            // Only content uris that resolve to no file path are copied. Every other uri is sent
            // as its uri string, not as the resolved path.
            if (filePath == null && mediaUri.toString().startsWith("content://")) {

                // Get file contents and create a local file out of those
                InputStream contentStream = null;
                try {
                    contentStream = getContentResolver().openInputStream(mediaUri);
                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MOVE_TO_NEXT_URI);
                    return;
                }

                String mimeType = getContentResolver().getType(mediaUri);
                String fileExtension = MediaUtils.getFileExtensionFromMimeType(mimeType);

                if (contentStream != null) {
                    // Create a new file and write the input stream
                    String targetPath = MediaUtils.getReceivedMediaFolderPath();
                    File targetDirectory = new File(targetPath);
                    if (!targetDirectory.exists()) {
                        if (!targetDirectory.mkdirs()) {
                            try {
                                contentStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            mHandler.sendEmptyMessage(MOVE_TO_NEXT_URI);
                            return;
                        }
                    }

                    // For example "media_<millis>.jpg", with the extension derived from the
                    // content's mime type.
                    targetPath += "/media_" + System.currentTimeMillis() + "." + fileExtension;
                    File targetFile = new File(targetPath);

                    FileOutputStream fileStream = null;
                    try {
                        fileStream = new FileOutputStream(targetFile);
                    } catch (FileNotFoundException e) {
                        // Skip to the next uri
                        e.printStackTrace();
                        try {
                            contentStream.close();
                        } catch (IOException ignored) {
                        }
                        mHandler.sendEmptyMessage(MOVE_TO_NEXT_URI);
                        return;
                    }

                    if (fileStream != null) {
                        byte[] buffer = new byte[1024];
                        int bytesRead;
                        while (true) {
                            try {
                                if ((bytesRead = contentStream.read(buffer)) == -1) {
                                    break;
                                }
                                fileStream.write(buffer, 0, bytesRead);
                            } catch (IOException e) {
                                e.printStackTrace();
                                try {
                                    contentStream.close();
                                    fileStream.close();
                                } catch (IOException ignored) {
                                }
                                // The partial copy is deleted so no truncated file is left behind.
                                targetFile.delete();
                                mHandler.sendEmptyMessage(MOVE_TO_NEXT_URI);
                                return;
                            }
                        }

                        try {
                            contentStream.close();
                            fileStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(MOVE_TO_NEXT_URI);
                            return;
                        }
                    }

                    finalFilePath = targetFile.getAbsolutePath();

                    //notify media scanner for new entries
                    if (DBG) Log.d(TAG, "Created local copy at " + finalFilePath);
                    // the scanner's lock: it cannot connect between the check and the wait
                    synchronized (mScanner) {
                        if (mScanner.isConnected()) {
                            mPathWaitingForScan = null;
                            // No MOVE_TO_NEXT_URI here: onScanCompleted removes the head and
                            // continues.
                            mScanner.scanFile(finalFilePath,
                                MediaUtils.getMimeTypeFromFileName(finalFilePath));

                            //wait for onScanCompleted call from media scanner
                            return;
                        }
                        else {
                            // scanned once the scanner is connected
                            mPathWaitingForScan = finalFilePath;
                            return;
                        }
                    }

                } else {
                    mHandler.sendEmptyMessage(MOVE_TO_NEXT_URI);
                    return;
                }
            } else {
                // send the file path or uri directly
                sendZap(finalFilePath);
                mHandler.sendEmptyMessage(MOVE_TO_NEXT_URI);
                return;
            }
        }
    };


    /**
     * Runs on the main thread. It takes the service lock, as onStartCommand and onScanCompleted
     * do, so the head removal and queue-size checks stay consistent.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // remove the uri which is just sent
            //unblock the queue so that next uri can be processed

            synchronized (AsyncPhotoSharer.this) {
                mMediaUriList.remove(0);

                if (DBG) Log.d(TAG, "URI list size is " + mMediaUriList.size());

                //check if mediaUriList is empty before accessing it
                if (mMediaUriList.isEmpty()) {

                    // stop the service as the mediaUriList is empty
                    if (DBG) Log.d(TAG, "List is empty. Finishing the service");
                    // The scanner is released only when nothing is left that would need it.
                    mScanner.disconnect();
                    stopSelf();

                } else {

                    if (DBG) Log.d(TAG, "Handler moving to next URI");
                    // The next uri is started only here or in onScanCompleted, so at most one uri
                    // is in progress.
                    mExecutor.execute(sendRemoteZap);
                }
            }


        }
    };

    @Override
    public void onCreate() {

        mMediaUriList = new ArrayList<Uri>();
        // A single thread keeps uris handled strictly in queue order.
        mExecutor = Executors.newSingleThreadExecutor();
        mScanner = new MediaScannerConnection(this, this);
        // Connecting completes asynchronously. A copy that is finished earlier waits in
        // mPathWaitingForScan until onMediaScannerConnected.
        mScanner.connect();
        mContext = this;

        super.onCreate();
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        if (mMediaUriList == null)
        {
            mMediaUriList = new ArrayList<Uri>();
            mExecutor = Executors.newSingleThreadExecutor();
            mScanner = new MediaScannerConnection(this, this);
            mScanner.connect();
        }

        // a sticky restart after the process was killed brings no intent, so nothing to queue
        if (intent == null) {
            if (mMediaUriList.isEmpty()) stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Grab the intent, extract URI and add it to queue
        Uri uri = intent.getParcelableExtra("com.motorola.zap.EXTRA_ASYNC_SHARE_URI");
        // The runnable always reads index 0, so new uris go to the end.
        mMediaUriList.add(uri);
        if (DBG) {
            Log.d(TAG, "New URI to fetch = "
                    + mMediaUriList.get(mMediaUriList.size()-1));
        }

        // only start the runnable if this uri is first in the queue;
        // later uris are picked up once the earlier ones are done
        if (mMediaUriList.size() == 1) {
            // Add the runnable to ExecutorService
            mExecutor.execute(sendRemoteZap);
        }

        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onMediaScannerConnected() {
        // Holds the scanner's lock, the same one the runnable holds while choosing to scan now or
        // defer.
        synchronized (mScanner) {
            if (mPathWaitingForScan != null) {
                mScanner.scanFile(mPathWaitingForScan,
                    MediaUtils.getMimeTypeFromFileName(mPathWaitingForScan));
            }
        }
    }

    @Override
    public synchronized void onScanCompleted(String path, Uri uri) {

        if (DBG) Log.d(TAG, "After scan new uri = " + uri);
        // a file the scanner could not index has no uri to share: go on with the queue
        if (uri != null) sendZap(uri.toString());

        mMediaUriList.remove(0);
        if (mMediaUriList.isEmpty()) {
            mScanner.disconnect();
            stopSelf();
        } else {
            mExecutor.execute(sendRemoteZap);
        }


    }

    /**
     * Broadcasts the uri or path with extras marking it as coming from this app's share flow.
     */
    void sendZap(String uri) {

        Intent i = new Intent("com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED");
        i.putExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED", uri);
        i.putExtra("com.motorola.gs.EVENT_ORIGIN_ZAP_APP", true);
        i.putExtra("com.motorola.zap.EXTRA_FROM_SHARE_INTENT", true);
        sendBroadcast(i);
    }

    @Override
    public void onDestroy() {
        if (DBG) Log.d(TAG, "onDestroy() invoked");
        // A running task may finish, but no new task is accepted.
        mExecutor.shutdown();

        super.onDestroy();
    }

}
