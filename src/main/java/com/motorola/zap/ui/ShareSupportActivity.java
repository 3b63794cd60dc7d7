/*
 * Takes a media item shared through the intent's stream extra, makes sure it exists as a local
 * file, shows it for review with approve and cancel buttons, and broadcasts its URI on approval.
 * onCreate starts sendRemoteZap on a single-thread executor and connects a MediaScannerConnection.
 * The worker either reports at once that a local copy exists, or copies the content stream into
 * the received-media folder and asks the scanner to index it, which yields a new URI. Results
 * reach the main thread as mHandler messages that either show the preview or finish. mIsAlive, set
 * in onCreate and cleared in onDestroy, lets the worker stop between stages.
 */
package com.motorola.zap.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.motorola.zap.BlastConstants;
import com.motorola.zap.R;
import com.motorola.zap.util.MediaUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareSupportActivity extends Activity implements MediaScannerConnection.MediaScannerConnectionClient,
        View.OnClickListener {

    private static final String TAG = ShareSupportActivity.class.getSimpleName();

    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;

    /**
     * Shown while the worker runs and nulled after each dismiss, so the cancel listener, onPause
     * and updateScreen each dismiss it only while it is still set.
     */
    ProgressDialog mWaitDialog = null;

    Context mContext = null;

    /**
     * Besides scanning the copied file, this object is the lock that guards mPathWaitingForScan
     * between the worker thread and the connection callback.
     */
    MediaScannerConnection mScanner = null;

    ExecutorService mExecutor = null;

    /**
     * Starts as the shared URI and is replaced by the URI from onScanCompleted when a copy was
     * scanned; the preview and sendZap read it.
     */
    Uri mMediaUri = null;

    /**
     * Holds the copied file's path when the copy finished before the scanner connected, so
     * onMediaScannerConnected can scan it then.
     */
    private String mPathWaitingForScan = null;

    /**
     * Read by the worker before each stage, so work stops once onDestroy clears it.
     */
    private boolean mIsAlive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the data from the intent
        //obtain intent from the application
        Intent i = getIntent();
        Bundle extras = i.getExtras();

        // With no extras or no stream extra, control logs and reaches the finish call at the end.
        if(extras != null) {
            mMediaUri = extras.getParcelable(Intent.EXTRA_STREAM);
            if(mMediaUri != null) {
                mExecutor = Executors.newSingleThreadExecutor();
                mScanner = new MediaScannerConnection(this, this);
                mScanner.connect();
                mContext = this;
                mIsAlive = true;
                // Submitted only after mContext and mIsAlive are set, because the worker reads
                // both at once; the scanner may still be connecting when the copy ends.
                mExecutor.execute(sendRemoteZap);
                  //Popup the Please Wait message
                mWaitDialog = ProgressDialog.show(ShareSupportActivity.this, null,
                        getString(R.string.wait_message), true, true,
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog finishes the activity; onDestroy then
                                // clears mIsAlive and the worker stops at its next check.
                                mWaitDialog.dismiss();
                                mWaitDialog = null;
                                finish();
                            }
                    });
                mWaitDialog.setCanceledOnTouchOutside(false);
              // Returning here skips the finish call below, keeping the activity open while the
              // worker runs.
              return;
            } else {
              Log.e(TAG, "Media Uri received is empty");
            }
        } else {
          Log.e(TAG, "extras is null for Intent.ACTION_SEND");
        }
        finish();
    }

    @Override
    protected void onPause() {
        // Only the dialog goes away here; the worker keeps running, and updateScreen later skips
        // its dismiss because the field is null.
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mScanner != null && mScanner.isConnected()) {
            mScanner.disconnect();

        }
        mIsAlive = false;
        // Shutdown accepts no new tasks but lets a running one continue; that task sees mIsAlive
        // as false.
        if (mExecutor != null) mExecutor.shutdown();
        super.onDestroy();
    }

    Runnable sendRemoteZap = new Runnable() {
      @Override
      public void run() {
        if (DBG) Log.d(TAG, "Received Media URI to zap = " + mMediaUri.toString());
        // A null result means the URI did not resolve to a file path.
        String filePath = MediaUtils.getMediaPathFromUri(mContext, mMediaUri);
        if(DBG) Log.d(TAG, "filePath for URI = "+filePath);
        String uriString = mMediaUri.toString();
          if(mIsAlive){
            if (filePath != null || !uriString.startsWith("content://")) {
              // The preview then uses the original URI and no scan is needed.
              mHandler.sendEmptyMessage(LOCAL_COPY_AVAILABLE);
            } else {
              InputStream in;
              try {
                in = getContentResolver().openInputStream(mMediaUri);
              } catch(FileNotFoundException e) {
                Log.e(TAG, "File Not Found : " + e);
                mHandler.sendEmptyMessage(FAIL_TO_DOWNLOAD);
                  return;
              }
              if(mIsAlive){
                  //get the mimeType
                String type = getContentResolver().getType(mMediaUri);
                // The extension taken from the MIME type becomes the suffix of the copy's name.
                String extension = MediaUtils.getFileExtensionFromMimeType(type);
                if(in!=null){
                  File targetFile;
                  FileOutputStream targetFileStream;
                  String targetFileLocation = MediaUtils.getReceivedMediaFolderPath();
                  File storageDirectory = new File(targetFileLocation);
                  if (!storageDirectory.exists()) {
                      if (!storageDirectory.mkdirs()) {
                          //failed to create Directory
                          try {
                              in.close();
                          } catch (IOException e) {
                              Log.e(TAG, "Exception during closing of the stream : " + e);
                          }
                          mHandler.sendEmptyMessage(FAIL_TO_DOWNLOAD);
                          return;
                      }
                  }

                  // The name is media_ followed by the current time in milliseconds, a dot and the
                  // extension.
                  targetFile = new File(targetFileLocation + "/media_" +
                          (System.currentTimeMillis()) +"."+ extension);

                  // Open output stream writing to local media File
                  try {
                    targetFileStream =  new FileOutputStream(targetFile);
                  } catch(FileNotFoundException e) {
                      Log.e(TAG, "Target file not created : " + e);
                      try {
                          in.close();
                      } catch (IOException e2) {
                          Log.e(TAG, "Exception during closing of the stream : " + e2);
                      }
                      mHandler.sendEmptyMessage(FAIL_TO_DOWNLOAD);
                      return;
                  }
                  if(targetFileStream!= null){
                    // Copy all the data into the local file
                    byte[] buf = new byte[1024];
                    int len;
                    try {
                      // Copies 1024-byte chunks until read returns -1 at end of stream.
                      while ((len = in.read(buf)) != -1) {
                          targetFileStream.write(buf, 0, len);
                      }
                    } catch (IOException e) {
                      Log.e(TAG, "Unable to write to the file : " + e);
                      try {
                          targetFileStream.close();
                      } catch (IOException e2) {
                          Log.e(TAG, "Unable to close the output stream : " + e2);
                      }
                      // A partial copy is deleted on a read or write error; the finally block
                      // below still closes the input even though this branch returns.
                      targetFile.delete();
                      mHandler.sendEmptyMessage(FAIL_TO_DOWNLOAD);
                      return;
                    } finally {
                      try {
                          in.close();
                      } catch (IOException e) {
                          Log.e(TAG, "Exception during closing of the stream : " + e);
                      }
                    }
                    // close the stream
                    try {
                        // The output is closed separately so that a failed close is reported as a
                        // failure, although the written file stays on disk.
                        targetFileStream.close();
                    } catch (IOException e) {
                      Log.e(TAG, "Unable to close the output stream : " + e);
                      mHandler.sendEmptyMessage(FAIL_TO_DOWNLOAD);
                      return;
                    }
                  }
                  // Tell Android to scan it
                  filePath = targetFile.getAbsolutePath();
                  if(DBG) Log.d(TAG, "Created local copy at " + filePath);
                  // No message is sent on this path; success is reported from onScanCompleted once
                  // the scan yields a URI.
                  if (mIsAlive) {
                      // the scanner's lock: it cannot connect between the check and the wait
                      synchronized (mScanner) {
                          if (mScanner.isConnected()) {
                              mPathWaitingForScan = null;
                              mScanner.scanFile(filePath,
                                      MediaUtils.getMimeTypeFromFileName(filePath));
                          } else {
                              // Wait until connected before scanning
                              mPathWaitingForScan = filePath;
                          }
                      }
                  }
                }else {
                  // Reached when the resolver returned no input stream.
                  mHandler.sendEmptyMessage(FAIL_TO_DOWNLOAD);
                }
              }
            }
          }
      }
    };

    /**
     * Message codes the worker and scanner callback send to mHandler.
     */
    protected static final int FAIL_TO_DOWNLOAD = 0;
    protected static final int LOCAL_COPY_AVAILABLE = 1;

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
            case FAIL_TO_DOWNLOAD:
                // Disconnects the scanner and closes the activity when no local copy could be
                // made.
                mScanner.disconnect();
                finish();
                break;
            case LOCAL_COPY_AVAILABLE:
                mScanner.disconnect();
                updateScreen();
                break;
            }

        }

    };

    @Override
    public void onMediaScannerConnected() {
        synchronized (mScanner) {
            // Null when the worker already scanned directly or when no copy was needed.
            if (mPathWaitingForScan != null) {
                mScanner.scanFile(mPathWaitingForScan, MediaUtils.getMimeTypeFromFileName(mPathWaitingForScan));
            }
        }
    }

    @Override
    public void onScanCompleted(String path, final Uri uri) {
        if (DBG) Log.d(TAG, "After scan new uri = "+ uri);
        // Replacing the URI makes the preview and the broadcast use the newly scanned media item.
        this.mMediaUri = uri;
        mHandler.sendEmptyMessage(LOCAL_COPY_AVAILABLE);
        mScanner.disconnect();
    }


    /**
     * Runs on the UI thread through mHandler and swaps the waiting state for the review layout,
     * wiring both buttons to onClick.
     */
    void updateScreen(){
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
        setContentView(R.layout.share_layout);
        ImageView shareImage = (ImageView)findViewById(R.id.share_image);
        loadImage(shareImage);
        ImageView zapOk = (ImageView)findViewById(R.id.review_approve);
        ImageView zapCancel = (ImageView)findViewById(R.id.review_cancel);
        zapOk.setOnClickListener(this);
        zapCancel.setOnClickListener(this);
    }

    void sendZap() {
        // Broadcasts the current media URI as a string, with two boolean extras marking that it
        // came from this app's share flow.
        Intent intent = new Intent("com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED");
        intent.putExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED", mMediaUri.toString());
        intent.putExtra("com.motorola.gs.EVENT_ORIGIN_ZAP_APP", true);
        intent.putExtra("com.motorola.zap.EXTRA_FROM_SHARE_INTENT", true);
        sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        // Either button closes the activity; approve broadcasts first.
        switch (v.getId()){
        case R.id.review_cancel:
            finish();
            break;

        case R.id.review_approve:
            sendZap();
            finish();
            break;

        }

    }

    /**
     * The bitmap loads in the background while the video icon is set at once when the MIME type of
     * the resolved path is a video type.
     */
    void loadImage(final ImageView image){
        setImage(image, mMediaUri);
        String path = MediaUtils.getMediaPathFromUri(this, mMediaUri);
        String mimeType = MediaUtils.getMimeTypeFromFileName(path);
        boolean isVideo = MediaUtils.isVideo(mimeType);
        if (isVideo) {
          findViewById(R.id.share_video_icon).setVisibility(View.VISIBLE);
        }
    }

    private void setImage(final ImageView image, final Uri media) {
        // Decode the bitmap on a background thread, then set it on the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read off the UI thread; a view that is not laid out yet reports 0, so the
                // display size is used as the decode target instead.
                int width = image.getWidth();
                int height = image.getHeight();
                if (height == 0 || width == 0) {
                    // Try to get UI height and scale down from there
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    height = metrics.heightPixels;
                    width = metrics.widthPixels;
                }
                String localPath = MediaUtils.getMediaPathFromUri(image.getContext(), media);
                // Decodes from the resolved local path, using the width and height as the target
                // size.
                Bitmap bitmap = MediaUtils.getImage(localPath, width, height);
                if (bitmap != null) {
                    final Bitmap finalBitmap = bitmap;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            image.setImageBitmap(finalBitmap);
                        }
                    });

                } else {
                    if (Log.isLoggable(TAG, Log.ERROR)) {
                        Log.e(TAG, " Failed to decode the Image");
                    }
                    // A failed decode closes the activity, called from this background thread.
                    finish();
                }
            }
        }).start();
    }

}
