package com.motorola.zap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.motorola.zap.BlastTransaction;
import com.motorola.zap.InAppNotifCenter;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.ZapTestRunner;
import com.motorola.zap.provider.HistoryHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The main screen: the timeline of zaps (J10, J11, J34), its gestures (J4) and zone card (J17b, J17c, J20, J22, J27). */
@RunWith(ZapTestRunner.class)
public class DroidBlastLauncherTest {

    private static final String GS_SWIPE_DOWN = "com.motorola.internal.intent.action.GS_SWIPE_DOWN";
    private static final String PHOTO_SHARED = "com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED";
    /**
     * Set to true on broadcasts the app sends itself, as the tests check.
     */
    private static final String ORIGIN_ZAP_APP = "com.motorola.gs.EVENT_ORIGIN_ZAP_APP";
    private static final String ZZ_OWNER = "owner@example.com";
    private static final String ZZ_ID = "zz-1";

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the launcher's MAIN/LAUNCHER entry names, laid out. */
    private DroidBlastLauncher launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
        ResolveInfo entry = mApp.getPackageManager().resolveActivity(main, 0);
        // The manifest must route MAIN/LAUNCHER to this class; a changed entry fails here.
        assertEquals(DroidBlastLauncher.class.getName(), entry.activityInfo.name);
        DroidBlastLauncher launcher = Robolectric.buildActivity(DroidBlastLauncher.class, main).setup().get();
        // Work posted during setup, such as loading the timeline, runs before the layout.
        ShadowLooper.idleMainLooper();
        layout(launcher);
        return launcher;
    }

    private static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Nothing lays the views out here. At 480×4000 px every card is on screen, so the ListView
        // holds a child view for each one.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    private static ListView cards(DroidBlastLauncher launcher) {
        return (ListView) launcher.findViewById(R.id.activity_googlecards_listview);
    }

    private static List<String> cardTitles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.activity_googlecards_card_textview);
            // null keeps titles aligned with list positions for a row without a title view.
            titles.add(title != null ? title.getText().toString() : null);
        }
        return titles;
    }

    private String file(String name) throws IOException {
        File f = new File(mApp.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        // Three bytes so the file exists and is not empty.
        out.write(new byte[] {1, 2, 3});
        out.close();
        return f.getAbsolutePath();
    }

    /** A photo sent and one received, through the history as the service records them. */
    private String[] addSentAndReceived() throws IOException {
        HistoryHandler history = new HistoryHandler();
        BlastTransaction sent = new BlastTransaction(BlastTransaction.Type.SEND);
        sent.mediaPath = file("sent.jpg");
        sent.mediaMimeType = "image/jpeg";
        history.addUpload(sent);
        history.setUploadComplete(sent, 0);

        BlastTransaction received = new BlastTransaction(BlastTransaction.Type.RECEIVE);
        // One second later than the send, so the received card comes first in the timeline (titles
        // index 0).
        received.triggeredTime = sent.triggeredTime + 1000;
        received.from = "friend@example.com";
        received.shareId = "share-1";
        history.addDownload(received, null);
        received.mediaPath = file("received.jpg");
        history.setDownloadComplete(received, 0);
        return new String[] {sent.mediaPath, received.mediaPath};
    }

    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void launcherShowsSentAndReceivedZaps() throws IOException {
        addSentAndReceived();
        DroidBlastLauncher launcher = launch();

        List<String> titles = cardTitles(cards(launcher));
        assertEquals(2, titles.size());
        assertEquals(mApp.getString(R.string.rec_text), titles.get(0));
        assertEquals(mApp.getString(R.string.sent_photo), titles.get(1));
    }

    @Test
    public void cardMenuDeletesItsFile() throws IOException {
        String[] paths = addSentAndReceived();
        ListView list = cards(launch());

        // Child 1 is the sent card, the user's own zap, so Report must be hidden.
        list.getChildAt(1).findViewById(R.id.context_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertFalse("no report of one's own zap", menu.getMenu().findItem(R.id.menu_action_report).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_action_delete));

        Intent delete = lastBroadcast("com.motorola.gs.ACTION_DELETE_MEDIA");
        assertNotNull(delete);
        // The delete names the sent card's file, paths[0].
        assertEquals(paths[0], delete.getStringExtra("com.motorola.gs.EXTRA_MEDIA_PATH"));
    }

    private static MotionEvent touch(long time, int action, int pointers, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Each finger sits 200 px right of the one before: x = 100, 300.
            coords[i].x = 100 + 200 * i;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // downTime 0, metaState 0, buttonState 0, precision 1×1, deviceId 0, edgeFlags 0, flags 0;
        // only the source matters.
        return MotionEvent.obtain(0, time, action, pointers, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Two fingers put on the list at y and moved by dy, then lifted. */
    private static void twoFingerSwipe(View list, float y, float dy) {
        // Pointer index 1 in the action bits names the second finger for POINTER_DOWN and
        // POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        list.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 1, y));
        list.dispatchTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | second, 2, y));
        // Seven moves at t = 20..80 of dy/7 each add up to dy; for 560 that is 80 px per step.
        for (int t = 20; t <= 80; t += 10) {
            y += dy / 7;
            list.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 2, y));
        }
        list.dispatchTouchEvent(touch(90, MotionEvent.ACTION_POINTER_UP | second, 2, y));
        list.dispatchTouchEvent(touch(100, MotionEvent.ACTION_UP, 1, y));
        // Broadcasts the gesture handlers posted go out before the test looks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void twoFingerSwipesCatchDownAndZapTheCardUp() throws IOException {
        String[] paths = addSentAndReceived();
        ListView list = cards(launch());

        // From y = 200 down to 760, over the cards: the catch gesture, not a share.
        twoFingerSwipe(list, 200, 560);
        Intent swipe = lastBroadcast(GS_SWIPE_DOWN);
        assertNotNull(swipe);
        assertTrue(swipe.getBooleanExtra(ORIGIN_ZAP_APP, false));
        // A down swipe never shares a photo.
        assertNull(lastBroadcast(PHOTO_SHARED));

        // Up from the first card (the received photo): that file is zapped again
        twoFingerSwipe(list, 200, -560);
        Intent share = lastBroadcast(PHOTO_SHARED);
        assertNotNull(share);
        assertEquals(Uri.fromFile(new File(paths[1])).toString(),
                share.getStringExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED"));
        assertTrue(share.getBooleanExtra(ORIGIN_ZAP_APP, false));

        // Down again from below the cards: the card zapped before is not under these fingers
        shadowOf(mApp).clearBroadcastIntents();
        // It starts 100 px below the last card, where no card lies under the fingers.
        twoFingerSwipe(list, list.getChildAt(list.getChildCount() - 1).getBottom() + 100, 560);
        assertNotNull(lastBroadcast(GS_SWIPE_DOWN));
    }

    @Test
    public void tappingAReceivedCardOpensItsPhotoInAViewer() throws IOException {
        String[] paths = addSentAndReceived();
        DroidBlastLauncher launcher = launch();
        ListView list = cards(launcher);

        // Position 0 is the received card, whose photo is paths[1].
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File(paths[1])), view.getData());
        assertEquals("image/jpeg", view.getType());
    }

    /** The Zap Zone view of the active zone "Party", through the drawer and the tutorial's skip. */
    private DroidBlastLauncher openZoneView() throws IOException {
        S.FEATURE_ENABLED.write(false); // MotoBlastActionsReceiver then ignores the zone broadcasts
        addSentAndReceived();
        // The session goes straight into the history, as the receivers were turned off above.
        new HistoryHandler().insertActiveZzSession(ZZ_OWNER, ZZ_ID, "Party", null, "1234");
        DroidBlastLauncher launcher = launch();

        ((ListView) launcher.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();
        assertTrue(launcher.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ZzTutorialFragment);
        launcher.findViewById(R.id.skip).performClick();
        ShadowLooper.idleMainLooper();
        // The fragment swap added views, which must be laid out before cards are read.
        layout(launcher);
        return launcher;
    }

    @Test
    public void zapZoneItemShowsTutorialThenZoneCardToLeaveAndRejoin() throws IOException {
        DroidBlastLauncher launcher = openZoneView();
        HistoryHandler history = new HistoryHandler();

        // Only the zone's card: the zaps outside it are not in the Zap Zone view
        ListView list = cards(launcher);
        assertEquals(1, list.getChildCount());
        View card = list.getChildAt(0);
        assertEquals(mApp.getString(R.string.notif_msg_code, "1234"),
                ((TextView) card.findViewById(R.id.zz_active_code)).getText().toString());
        // While the zone is active, only End is offered, not Rejoin.
        assertEquals(View.GONE, card.findViewById(R.id.zz_rejoin).getVisibility());
        card.findViewById(R.id.zz_end).performClick();
        assertNotNull(lastBroadcast("com.motorola.zap.ACTION_ZZ_LEAVE"));

        // The zone left, the card offers to rejoin once the timeline hears of it
        history.setLeftZz(ZZ_OWNER, ZZ_ID, true);
        history.setZzInactive();
        // The event comes after the history change, so the timeline reloads the left, inactive
        // state.
        InAppNotifCenter.getInAppNotifCenter().postEvent(InAppNotifCenter.EVENT_ZZ_END);
        ShadowLooper.idleMainLooper();
        layout(launcher);
        card = cards(launcher).getChildAt(0);
        assertEquals(View.GONE, card.findViewById(R.id.zz_end).getVisibility());
        card.findViewById(R.id.zz_rejoin).performClick();
        Intent rejoin = lastBroadcast("com.motorola.zap.ACTION_ZZ_JOIN");
        assertNotNull(rejoin);
        assertTrue(rejoin.getBooleanExtra("com.motorola.zap.EXTRA_ZZ_REJOIN", false));
        assertEquals(ZZ_OWNER, rejoin.getStringExtra("com.motorola.zap.EXTRA_ZZ_OWNER"));
        assertEquals(ZZ_ID, rejoin.getStringExtra("com.motorola.zap.EXTRA_ZZ_ID"));
    }

    /** A photo zapped in the zone, as the history keeps it. */
    private String zoneShare(String name) throws IOException {
        BlastTransaction sent = new BlastTransaction(BlastTransaction.Type.SEND);
        sent.mediaPath = file(name);
        sent.mediaMimeType = "image/jpeg";
        sent.isInZone = true;
        sent.zzOwner = ZZ_OWNER;
        sent.zzId = ZZ_ID;
        HistoryHandler history = new HistoryHandler();
        history.addUpload(sent);
        history.setUploadComplete(sent, 0);
        return Uri.fromFile(new File(sent.mediaPath)).toString();
    }

    @Test
    public void zoneCardOptionsSetAutoShareAndReducedImageAndReshareZapsEachZoneFile() throws IOException {
        // The URIs are in the form the reshare broadcasts carry.
        Set<String> zoneFiles = new HashSet<String>(Arrays.asList(zoneShare("zz1.jpg"), zoneShare("zz2.jpg")));
        ListView list = cards(openZoneView());
        View card = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // The zone card is the one with a Reshare button; with none, card stays null and the
            // clicks fail.
            if (list.getChildAt(i).findViewById(R.id.zz_reshare) != null) card = list.getChildAt(i);
        }

        // Both options start on, so each click turns its option off.
        assertTrue(S.ZZ_CAMERA_AUTO_SHARE_ENABLED.read() && S.ZZ_REDUCED_IMAGE.read());
        card.findViewById(R.id.zz_auto_share).performClick();
        card.findViewById(R.id.zz_reduce_image).performClick();
        assertFalse(S.ZZ_CAMERA_AUTO_SHARE_ENABLED.read());
        assertFalse(S.ZZ_REDUCED_IMAGE.read());

        // Clearing leaves only the reshare's broadcasts to count.
        shadowOf(mApp).clearBroadcastIntents();
        card.findViewById(R.id.zz_reshare).performClick();
        Set<String> zapped = new HashSet<String>();
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            assertEquals(PHOTO_SHARED, i.getAction());
            assertTrue(i.getBooleanExtra(ORIGIN_ZAP_APP, false));
            zapped.add(i.getStringExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED"));
        }
        // The size check catches duplicates, which the set alone would hide.
        assertEquals(2, shadowOf(mApp).getBroadcastIntents().size());
        assertEquals(zoneFiles, zapped);
    }

    @Test
    public void newZapZoneMenuOpensTheInviteWhoseScreenFollowsTwoFingers() {
        DroidBlastLauncher launcher = launch();
        assertTrue(shadowOf(launcher).clickMenuItem(R.id.menu_zap_zone_new));
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ZzSendInviteActivity.class.getName(), started.getComponent().getClassName());

        // The invite's plain ViewGroup must claim the first finger to see the second one
        Activity invite = Robolectric.buildActivity(ZzSendInviteActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        layout(invite);
        View decor = invite.getWindow().getDecorView();
        View info = invite.findViewById(R.id.info_zap);
        // y = 3000 is inside the 4000 px layout.
        decor.dispatchTouchEvent(touch(0, MotionEvent.ACTION_DOWN, 1, 3000));
        decor.dispatchTouchEvent(touch(10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 3000));
        // The info stays hidden while two fingers are down and shows again on cancel.
        assertEquals(View.INVISIBLE, info.getVisibility());
        decor.dispatchTouchEvent(touch(20, MotionEvent.ACTION_CANCEL, 2, 3000));
        assertEquals(View.VISIBLE, info.getVisibility());
    }
}
