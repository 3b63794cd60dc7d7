/*
 * Shows one of three pages at a time, each an image view plus a text, and the single OK button
 * advances them. mPage indexes both PAGE_IMAGES and PAGE_TEXTS, so the two arrays must stay the
 * same length. The page survives recreation through onSaveInstanceState. When the shared media's
 * path decodes, it replaces the first page's image.
 */
package com.motorola.zap.ui.tutorial;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.zap.R;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.MediaUtils;

/**
 * Gesture tutorial, started by MotoBlastTutorialReceiver: how to zap (two-finger swipe up) and how
 * to catch (two-finger swipe down). The media just shared, when given, is the sample zap of the
 * first page. The tutorial ends on its last page or on back.
 */
public class TutorialActivity extends Activity implements View.OnClickListener {

    private static final String TAG = LogUtils.PREFIX + "Tutorial";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    private static final String EXTRA_MEDIA_SHARED = "droidblast.mediashared";
    private static final String KEY_PAGE = "page";

    /**
     * View ids in page order; only the one at mPage is visible.
     */
    private static final int[] PAGE_IMAGES = { R.id.image_view, R.id.zap_image_2, R.id.zap_image_3 };
    private static final int[] PAGE_TEXTS = {
            R.string.swipe_up_tutorials_text, R.string.swipe_down_tutorials, R.string.tutorial_footer };

    private int mPage;
    private boolean mIsVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);

        String path = getIntent().getStringExtra(EXTRA_MEDIA_SHARED);
        if (DBG) Log.d(TAG, "shared media: " + path);
        if (path != null) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Decoded at roughly screen size; for a video file this is a frame of the video.
            Bitmap bitmap = MediaUtils.getImage(path, metrics.widthPixels, metrics.heightPixels);
            if (bitmap != null) {
                ((ImageView) findViewById(R.id.image_view)).setImageBitmap(bitmap);
                // Set only when the media decoded, so the video icon never shows over the default
                // image.
                mIsVideo = MediaUtils.isVideo(MediaUtils.getMimeTypeFromFileName(path));
            }
        }

        if (savedInstanceState != null) {
            // Restores the page after recreation such as a rotation; a fresh start stays on page
            // 0.
            mPage = savedInstanceState.getInt(KEY_PAGE);
        }
        findViewById(R.id.ok).setOnClickListener(this);
        showPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGE, mPage);
    }

    @Override
    public void onClick(View v) {
        // With three pages the index runs 0..2: a click on page 2 finishes, and a click on page 0
        // or 1 moves one page on.
        if (mPage == PAGE_IMAGES.length - 1) {
            finish();
        } else {
            mPage++;
            showPage();
        }
    }

    private void showPage() {
        for (int i = 0; i < PAGE_IMAGES.length; i++) {
            findViewById(PAGE_IMAGES[i]).setVisibility(i == mPage ? View.VISIBLE : View.GONE);
        }
        // The video icon belongs to the shared media, which only page 0 shows.
        findViewById(R.id.video_icon).setVisibility(mPage == 0 && mIsVideo ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.tutorial_text)).setText(PAGE_TEXTS[mPage]);
        ((Button) findViewById(R.id.ok)).setText(
                mPage == PAGE_IMAGES.length - 1 ? R.string.zone_done : R.string.next);
    }
}
