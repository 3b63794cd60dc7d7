package com.motorola.zap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.motorola.zap.AsyncPhotoSharer;
import com.motorola.zap.MotoBlastService;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.ZapTestRunner;
import com.motorola.zap.dialogs.SetupActivity;
import com.motorola.zap.util.MediaUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Ways into a share: the share sheet (J2), the background sharer (J2b), the first-run setup (J6). */
@RunWith(ZapTestRunner.class)
public class ShareEntryTest {

    private static final String PHOTO_SHARED = "com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED";
    private static final String SHARED_URI = "com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED";
    private static final String GS_SWIPE_DOWN = "com.motorola.internal.intent.action.GS_SWIPE_DOWN";
    private static final Uri SCANNED = Uri.parse("content://media/external/images/media/8");

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Static, so it would otherwise keep the false set by the sharer test into later tests.
        MediaStoreStandIn.sIndexes = true;
    }

    /** What MediaStore does here: a picked photo that has no file, and the media scan of a copy. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static so tests can set and read them without the instance the resolver creates; they
         * outlast each test, hence the reset in setUp.
         */
        private static String sScannedPath;
        private static boolean sIndexes;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            sScannedPath = path; // MediaStore.scanFile's "scan_file"
            Bundle result = new Bundle();
            // Without sIndexes the bundle is empty, as when the scanner fails to index the copy.
            if (sIndexes) result.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return result;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any other URI gets null.
            if (!SCANNED.equals(uri)) return null;
            // One row whose only value is the scanned path: the projection must name exactly one
            // column, or addRow throws.
            MatrixCursor row = new MatrixCursor(projection);
            row.addRow(new Object[] {sScannedPath});
            return row;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored; inserts return null and deletes and updates change no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * An 8 by 6 JPEG in memory, used both as a file and as a content stream.
     */
    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private Uri photo(String name) throws IOException {
        File file = new File(mApp.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg());
        out.close();
        return Uri.fromFile(file);
    }

    /** Runs the main looper until the app's threads have done what is awaited. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 seconds; each round runs what the app posted to the
        // main looper. The final assert fails the test on timeout instead of hanging.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(i.getAction())) found.add(i);
        }
        return found;
    }

    /**
     * Throws IndexOutOfBoundsException when nothing with that action was sent.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> found = broadcasts(action);
        return found.get(found.size() - 1);
    }

    /** Another app shares the media: the share sheet's pick, until the review screen shows it. */
    private ShareSupportActivity shareSheet(Uri media) throws InterruptedException {
        // setPackage keeps resolution inside this app, and the assert below catches a manifest
        // filter that no longer matches.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, media)
                .setPackage(mApp.getPackageName());
        assertEquals(ShareSupportActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        final ShareSupportActivity activity = Robolectric.buildActivity(ShareSupportActivity.class, send).setup().get();
        // The preview is filled in only after loading ends, so the review screen is not ready
        // before.
        waitFor(() -> {
            ImageView preview = (ImageView) activity.findViewById(R.id.share_image);
            return preview != null && preview.getDrawable() != null;
        });
        return activity;
    }

    @Test
    public void theShareSheetReviewsThePhotoAndApprovalSharesItAsTheGalleryWould() throws Exception {
        Uri photo = photo("picked.jpg");
        ShareSupportActivity activity = shareSheet(photo);

        activity.findViewById(R.id.review_approve).performClick();
        Intent shared = lastBroadcast(PHOTO_SHARED);
        assertEquals(photo.toString(), shared.getStringExtra(SHARED_URI));
        // The broadcast must carry both origin flags besides the URI.
        assertTrue(shared.getBooleanExtra("com.motorola.gs.EVENT_ORIGIN_ZAP_APP", false));
        assertTrue(shared.getBooleanExtra("com.motorola.zap.EXTRA_FROM_SHARE_INTENT", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aContentUriWithoutAFileIsCopiedToTheReceivedFolderAndSharedByItsScannedUri() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Uri picked = Uri.parse("content://media/picker/0/photo/1");
        byte[] bytes = jpeg();
        // The picked URI has no file behind it; the resolver serves these bytes as its stream.
        shadowOf(mApp.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        ShareSupportActivity activity = shareSheet(picked);

        File[] copies = new File(MediaUtils.getReceivedMediaFolderPath()).listFiles();
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().endsWith(".jpg"));
        // Same length as the stream: the copy is whole.
        assertEquals(bytes.length, copies[0].length());
        activity.findViewById(R.id.review_approve).performClick();
        // The share names the scanned copy, not the picked URI.
        assertEquals(SCANNED.toString(), lastBroadcast(PHOTO_SHARED).getStringExtra(SHARED_URI));
    }

    @Test
    public void theBackgroundSharerSharesEachQueuedUriThenStops() throws Exception {
        List<String> queued = Arrays.asList(photo("a.jpg").toString(), photo("b.jpg").toString());
        final ServiceController<AsyncPhotoSharer> sharer = Robolectric.buildService(AsyncPhotoSharer.class).create();
        for (int i = 0; i < queued.size(); i++) {
            Intent share = new Intent(mApp, AsyncPhotoSharer.class);
            share.putExtra("com.motorola.zap.EXTRA_ASYNC_SHARE_URI", Uri.parse(queued.get(i)));
            // Each start gets its own id from 1 upward; the list equality below checks that
            // sharing follows arrival order.
            sharer.withIntent(share).startCommand(0, i + 1);
        }

        // a start may come once the sharer went through its queue and stopped: wait for both
        waitFor(() -> broadcasts(PHOTO_SHARED).size() == queued.size() && shadowOf(sharer.get()).isStoppedBySelf());
        List<String> shared = new ArrayList<String>();
        for (Intent i : broadcasts(PHOTO_SHARED)) {
            shared.add(i.getStringExtra(SHARED_URI));
        }
        assertEquals(queued, shared);
    }

    @Test
    public void theBackgroundSharerGoesOnPastACopyThatTheScannerCouldNotIndex() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // The scan now yields no URI, so the first item cannot be shared.
        MediaStoreStandIn.sIndexes = false;
        Uri picked = Uri.parse("content://media/picker/0/photo/1");
        shadowOf(mApp.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        Uri next = photo("b.jpg");
        final ServiceController<AsyncPhotoSharer> sharer = Robolectric.buildService(AsyncPhotoSharer.class).create();
        sharer.withIntent(new Intent().putExtra("com.motorola.zap.EXTRA_ASYNC_SHARE_URI", picked)).startCommand(0, 1);
        sharer.withIntent(new Intent().putExtra("com.motorola.zap.EXTRA_ASYNC_SHARE_URI", next)).startCommand(0, 2);

        // Only the second item is shared, and the sharer still empties its queue and stops.
        waitFor(() -> broadcasts(PHOTO_SHARED).size() == 1 && shadowOf(sharer.get()).isStoppedBySelf());
        assertEquals(next.toString(), lastBroadcast(PHOTO_SHARED).getStringExtra(SHARED_URI));
    }

    @Test
    public void aStickyRestartWithNoIntentStopsTheEmptySharer() {
        AsyncPhotoSharer sharer = Robolectric.buildService(AsyncPhotoSharer.class).create().get();
        // A null intent with the retry flag is a sticky restart with nothing pending; the sharer
        // must stop itself.
        sharer.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        assertTrue(shadowOf(sharer).isStoppedBySelf());
    }

    @Test
    public void aFirstSwipeDownOpensSetupWhoseOkSavesTheAgreementAndReplaysTheSwipe() {
        String account = "someone@example.com";
        // The device state during the swipe: camera on top, both location providers on, one Google
        // account.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.motorola.camera", "com.motorola.camera.Camera");
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        ShadowLocationManager location = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(AccountManager.get(mApp)).addAccount(new Account(account, "com.google"));

        mApp.sendBroadcast(new Intent(GS_SWIPE_DOWN));
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(mApp).getNextStartedService();
        // Robolectric only records the receiver's service start, so the service is run here with
        // that intent.
        Robolectric.buildService(MotoBlastService.class, service).create().startCommand(0, 1);
        Intent setup = shadowOf(mApp).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        // Setup keeps the swipe that triggered it, to send it again later.
        Intent original = setup.getParcelableExtra("com.motorola.gs.EXTRA_ORIGINAL_INTENT");
        assertEquals(GS_SWIPE_DOWN, original.getAction());

        // OK with no account yet: the picker, then back with the account chosen
        ActivityController<SetupActivity> screen = Robolectric.buildActivity(SetupActivity.class, setup).setup();
        screen.get().findViewById(R.id.setup_ok).performClick();
        Intent picker = shadowOf(screen.get()).peekNextStartedActivityForResult().intent;
        // The result is delivered while paused, then the screen resumes, in the order a device
        // uses.
        screen.pause();
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        screen.resume();

        assertTrue(S.PRIVACY_AGREED.read());
        assertFalse(S.FIRST_SWIPE.read());
        assertTrue(screen.get().isFinishing());
        Intent replay = lastBroadcast(GS_SWIPE_DOWN);
        // The replay carries this flag; the first swipe was sent without it.
        assertTrue(replay.getBooleanExtra("com.motorola.gs.EXTRA_RECOVER_USER_ACTION_INTENT", false));
    }

    @Test
    public void setupsLocationDialogIsStillUpWhenTheUserComesBack() {
        ShadowLocationManager location = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("someone@example.com", "com.google"));
        // An account is already saved, so OK skips the picker; with GPS off it shows a dialog
        // instead.
        S.GOOGLE_ACCOUNT.write("someone@example.com");
        ActivityController<SetupActivity> screen = Robolectric.buildActivity(SetupActivity.class).setup();
        screen.get().findViewById(R.id.setup_ok).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Stopping and restarting the activity must not dismiss the dialog.
        screen.pause().stop();
        screen.restart().resume();
        assertTrue(dialog.isShowing());
    }
}
