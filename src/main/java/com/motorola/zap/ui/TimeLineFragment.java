package com.motorola.zap.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.zap.AsyncPhotoSharer;
import com.motorola.zap.BlastTransaction;
import com.motorola.zap.ConcentricCircles;
import com.motorola.zap.InAppNotifCenter;
import com.motorola.zap.MultiSendHandler;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.ZapGestureTouchListener;
import com.motorola.zap.ZapTracker;
import com.motorola.zap.dialogs.PinInputActivity;
import com.motorola.zap.dialogs.PinNotificationDialog;
import com.motorola.zap.provider.HistoryHandler;
import com.motorola.zap.provider.TCH;
import com.motorola.zap.util.LogUtils;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.util.ZapUtils;
import com.motorola.zap.zz.ZzCameraWatcher;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ZzState;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The timeline of zaps: a card for every item sent or received and for every Zap Zone
 * session, kept up to date from the history, ZapTracker and InAppNotifCenter. A two-finger
 * swipe down on the list catches what people nearby share; a swipe up zaps the card again.
 */
public class TimeLineFragment extends Fragment implements View.OnClickListener,
        ZapGestureTouchListener.ZapGestureListener, ZapGestureTouchListener.AnimationCallback,
        InAppNotifCenter.ICallbacks, ZapTracker.ProgressListener, ZapTracker.LockedContentListener,
        ZapTracker.ZapListener, ZapTracker.ZzListener {

    private static final String TAG = "MOTGS-TimeLineFragment";
    private static final boolean DBG = LogUtils.IS_DEBUGGABLE;

    /** Values of the "type" argument: which cards the timeline shows */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_SENT = 1;
    /**
     * TYPE_ZZ is 2 and TYPE_RECEIVED 3, unlike the drawer order; DroidBlastLauncher maps drawer
     * positions to types through DRAWER_TYPES.
     */
    public static final int TYPE_ZZ = 2;
    public static final int TYPE_RECEIVED = 3;

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_CAMCORDER = 2;
    private static final int REQUEST_GALLERY = 3;
    /**
     * Key for the camera output path, kept across recreation so onActivityResult can still find
     * the file.
     */
    private static final String CAMERA_FILE = "camera_file";

    /**
     * Width and height in pixels asked of MediaUtils.getImage when there is no stored thumbnail.
     */
    private static final int THUMBNAIL_SIZE = 512;

    private int mType;
    private String mContentItem;
    private String mCameraFile;

    private ListView mListView;
    private TimeLineAdapter mAdapter;
    private View mEmptyView;
    private TextView mLockedView;
    private View mTutorialView;
    private DragZapAnimator mDragZapAnimator;
    private View mZappedCard;

    /**
     * Tracker callbacks post here, so the list and its views are touched only on the main thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRefreshCards = new Runnable() {
        @Override
        public void run() {
            // Rebinds the visible cards, which refreshes progress bars, counts and expiry timers.
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            // A missing argument shows all cards.
            mType = args.getInt("type", TYPE_ALL);
            mContentItem = args.getString("content_item");
        }
        if (savedInstanceState != null) {
            mCameraFile = savedInstanceState.getString(CAMERA_FILE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.zapcards, container, false);
        mListView = (ListView) root.findViewById(R.id.activity_googlecards_listview);
        mEmptyView = root.findViewById(R.id.empty);
        mLockedView = (TextView) root.findViewById(R.id.zap_locked);
        mLockedView.setOnClickListener(this);
        mTutorialView = root.findViewById(R.id.tutorial_swipe_down);

        ConcentricCircles circles = new ConcentricCircles(getActivity(), false);
        // Added after the inflated children, so the circles draw over the list.
        root.addView(circles);
        mDragZapAnimator = new DragZapAnimator(circles, null, mTutorialView, mListView,
                getResources().getDisplayMetrics().density);

        ZapGestureTouchListener gestureListener = new ZapGestureTouchListener(getActivity());
        gestureListener.setListView(mListView);
        gestureListener.registerAnimationCallback(mDragZapAnimator);
        gestureListener.registerAnimationCallback(this);
        gestureListener.registerZapGestureListener(this);
        mListView.setOnTouchListener(gestureListener);

        mAdapter = new TimeLineAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem moves the shared cursor to this row; read its values before anything
                // else moves it.
                Cursor c = (Cursor) mAdapter.getItem(position);
                String path = TCH.getFilePath(c);
                // Zone sessions have their own pager, and a card without a file has nothing to
                // open.
                if (!TCH.isZzSession(c) && path != null) {
                    ZapUtils.viewImage(getActivity(), path);
                }
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mContentItem != null) {
            getActivity().setTitle(mContentItem);
        }
        ZapTracker tracker = ZapTracker.getInstance();
        // Each cast picks the addListener overload for one interface; onPause removes the same
        // four.
        tracker.addListener((ZapTracker.ProgressListener) this);
        tracker.addListener((ZapTracker.LockedContentListener) this);
        tracker.addListener((ZapTracker.ZapListener) this);
        tracker.addListener((ZapTracker.ZzListener) this);
        // Loads the cards at once
        InAppNotifCenter.getInAppNotifCenter().registerForEvents(this);
        showLockedContent(tracker.getLockedContenAvailable());

        if (!S.SWIPE_DOWN_TUTORIAL_SHOWN.read()) {
            // First visit: the catch hint stays until the first gesture
            S.SWIPE_DOWN_TUTORIAL_SHOWN.write(true);
            mTutorialView.setVisibility(View.VISIBLE);
        } else {
            // Later visits start the inactivity timer instead of showing the hint.
            mDragZapAnimator.resetInActivityTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ZapTracker tracker = ZapTracker.getInstance();
        tracker.removeListener((ZapTracker.ProgressListener) this);
        tracker.removeListener((ZapTracker.LockedContentListener) this);
        tracker.removeListener((ZapTracker.ZapListener) this);
        tracker.removeListener((ZapTracker.ZzListener) this);
        InAppNotifCenter.getInAppNotifCenter().deregisterForEvents(this);
        // Drops pending refreshes, toasts and PIN prompts, so none of them runs after the pause.
        mUiHandler.removeCallbacksAndMessages(null);
        mDragZapAnimator.cleanUpAllHandlerMessages();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // changeCursor closes the old cursor, so the timeline cursor does not outlive the view.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may still be in front while this fragment is recreated; onCreate reads the
        // path back.
        outState.putString(CAMERA_FILE, mCameraFile);
    }

    /* Timeline content */

    private void reload() {
        // A fresh history query on every event; the adapter closes the cursor it replaces.
        Cursor c = new HistoryHandler().getTimeline();
        if (mType != TYPE_ALL) {
            // The filter closes the history cursor and returns an in-memory copy.
            c = filter(c, mType);
        }
        mAdapter.changeCursor(c);
        // The empty view is based on the count after filtering.
        mEmptyView.setVisibility(c.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /** Copies the rows of the given type, and closes the given cursor. */
    private static Cursor filter(Cursor c, int type) {
        MatrixCursor rows = new MatrixCursor(c.getColumnNames());
        Object[] row = new Object[c.getColumnCount()];
        while (c.moveToNext()) {
            boolean match;
            if (type == TYPE_SENT) {
                match = TCH.isSendCard(c);
            } else if (type == TYPE_RECEIVED) {
                // Received rows are those whose action is "R".
                match = "R".equals(TCH.getAction(c));
            } else {
                // Any other type, which here is TYPE_ZZ, keeps zone sessions and the items shared
                // in a zone.
                match = TCH.isZzSession(c) || TCH.isSharedInZz(c);
            }
            if (!match) {
                continue;
            }
            // Each column is copied with its own type so the copy reads back like the database
            // row; text falls to the default.
            for (int i = 0; i < row.length; i++) {
                switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
                    case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
                    case Cursor.FIELD_TYPE_FLOAT: row[i] = c.getDouble(i); break;
                    case Cursor.FIELD_TYPE_BLOB: row[i] = c.getBlob(i); break;
                    default: row[i] = c.getString(i); break;
                }
            }
            rows.addRow(row);
        }
        // The source is closed even when no row matched; callers must not use it afterwards.
        c.close();
        return rows;
    }

    private void showLockedContent(boolean available) {
        // Also clears a wrong-PIN message left by onWrongPin.
        mLockedView.setText(R.string.locked_zap_found);
        mLockedView.setVisibility(available ? View.VISIBLE : View.GONE);
    }

    @Override
    public void eventChanged() {
        reload();
    }

    @Override
    public void onProgress(BlastTransaction transaction) {
        mUiHandler.post(mRefreshCards);
    }

    @Override
    public void onZzParticipantCountChange(int participantStackSize) {
        mUiHandler.post(mRefreshCards);
    }

    @Override
    public void onLockedContent(final boolean isLockedContentAvailable) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                showLockedContent(isLockedContentAvailable);
                if (isLockedContentAvailable) {
                    // Every report of available locked content opens the PIN prompt again.
                    startActivity(new Intent(getActivity(), PinNotificationDialog.class));
                }
            }
        });
    }

    @Override
    public void onWrongPin() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mLockedView.setText(R.string.incorrect_pin_try_swiping_again);
            }
        });
    }

    @Override
    public void onZapEvent(final String event) {
        // NotificationsHandler shows no toast of its own while the app is on top
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), event, Toast.LENGTH_LONG).show();
            }
        });
    }

    /* Card actions */

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.zap_locked) {
            startActivity(new Intent(getActivity(), PinInputActivity.class));
            return;
        }
        if (v.getId() == R.id.viewpager) {
            ViewPager pager = (ViewPager) v;
            ZzMediaAdapter media = (ZzMediaAdapter) pager.getAdapter();
            // An empty zone has no page to open.
            if (media.getCount() > 0) {
                ZapUtils.viewImage(getActivity(), media.mFiles.get(pager.getCurrentItem()));
            }
            return;
        }

        // Card buttons carry their row position as their tag, set when the card is bound; getItem
        // moves the cursor to that row.
        Cursor c = (Cursor) mAdapter.getItem((Integer) v.getTag());
        switch (v.getId()) {
            case R.id.context_menu:
                // Only received cards that are not yet reported can be reported.
                showCardMenu(v, TCH.getFilePath(c), TCH.getFrom(c), TCH.getShareId(c),
                        !TCH.isSendCard(c) && !TCH.getAbuseReported(c));
                break;
            case R.id.zz_reshare:
                // Zaps the stored files of the zone again; the returned count is only logged.
                int count = MultiSendHandler.send(TCH.getZzOwner(c), TCH.getZzId(c));
                if (DBG) Log.d(TAG, "Re-sharing zone media: " + count);
                break;
            case R.id.zz_auto_share:
                ZzCameraWatcher.getInstance().setCameraAutoShareSettingEnabled(((CheckBox) v).isChecked());
                break;
            case R.id.zz_reduce_image:
                S.ZZ_REDUCED_IMAGE.write(((CheckBox) v).isChecked());
                break;
            case R.id.zz_end:
                getActivity().sendBroadcast(new Intent("com.motorola.zap.ACTION_ZZ_LEAVE"));
                break;
            case R.id.zz_rejoin:
                Intent rejoin = new Intent("com.motorola.zap.ACTION_ZZ_JOIN");
                rejoin.putExtra("com.motorola.zap.EXTRA_ZZ_REJOIN", true);
                rejoin.putExtra("com.motorola.zap.EXTRA_ZZ_OWNER", TCH.getZzOwner(c));
                rejoin.putExtra("com.motorola.zap.EXTRA_ZZ_ID", TCH.getZzId(c));
                getActivity().sendBroadcast(rejoin);
                break;
            default:
                break;
        }
    }

    private void showCardMenu(View anchor, final String path, final String from, final String shareId,
            boolean canReport) {
        PopupMenu popup = new PopupMenu(getActivity(), anchor);
        popup.inflate(R.menu.options_menu_imageview);
        popup.getMenu().findItem(R.id.menu_action_report).setVisible(canReport);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Any other item of the menu deletes the file through the broadcast.
                if (item.getItemId() == R.id.menu_action_report) {
                    ZapUtils.reportImage(getActivity(), from, path, shareId);
                } else {
                    Intent delete = new Intent("com.motorola.gs.ACTION_DELETE_MEDIA");
                    delete.putExtra("com.motorola.gs.EXTRA_MEDIA_PATH", path);
                    getActivity().sendBroadcast(delete);
                }
                return true;
            }
        });
        popup.show();
    }

    /* Two-finger gestures on the list */

    @Override
    public void onVerticalZap(boolean goingUp, View card, int position) {
        // A swipe down catches and needs no card.
        if (!goingUp) {
            // Catch: the service takes it although the app is in the foreground
            Intent catchZap = new Intent("com.motorola.internal.intent.action.GS_SWIPE_DOWN");
            catchZap.putExtra("com.motorola.gs.EVENT_ORIGIN_ZAP_APP", true);
            getActivity().sendBroadcast(catchZap);
            return;
        }
        // The card under the first finger, kept from the start of the gesture; a card that has
        // scrolled off gives an invalid position and no zap.
        int cardPosition = mZappedCard != null ? mListView.getPositionForView(mZappedCard)
                : AdapterView.INVALID_POSITION;
        if (cardPosition == AdapterView.INVALID_POSITION) {
            return;
        }
        Cursor c = (Cursor) mAdapter.getItem(cardPosition);
        String path = TCH.getFilePath(c);
        // Zone sessions and cards without a file are not zapped again.
        if (!TCH.isZzSession(c) && path != null) {
            S.LAST_SWIPE_UP_SUCCESS.write(true);
            Intent share = new Intent("com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED");
            share.putExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED", Uri.fromFile(new File(path)).toString());
            share.putExtra("com.motorola.gs.EVENT_ORIGIN_ZAP_APP", true);
            getActivity().sendBroadcast(share);
        }
    }

    @Override
    public void onHorizontalZap(boolean leftToRight) {
    }

    @Override
    public void animateOnZapGestureInit(View zappedView, View zapListItem, PointF point1) {
        // The listener hands the card under the first finger, none when it is off the cards
        mZappedCard = zapListItem;
    }

    @Override
    public void animateOnZapGestureStart(View zappedView, View zapListItem, PointF point1, PointF point2) {
    }

    @Override
    public void animateOnZapGestureMove(View zappedView, View zapListItem, boolean goingUp, PointF point1,
            PointF point2) {
    }

    @Override
    public void animateOnZapGestureComplete(View zappedView, View zapListItem, boolean goingUp, float velocity,
            ZapGestureTouchListener.OnAnimationEndListener animateEndCallback) {
        // DragZapAnimator completes the swipes down; the card zapped up is completed here
        if (goingUp && animateEndCallback != null) {
            animateEndCallback.onAnimationEnd();
        }
    }

    @Override
    public void animateOnZapGestureCancel(View zappedView, View zapListItem) {
    }

    /* New zaps from the action bar */

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Assumes DroidBlastLauncher as host; the add actions are hidden while its drawer is open.
        if (((DroidBlastLauncher) getActivity()).showMenu()) {
            inflater.inflate(R.menu.add_zap_action_bar, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_zap_camera:
                // Locale.ROOT keeps ASCII digits in the file name whatever the device locale; the
                // name has the form ZAP_IMG_yyyyMMdd_HHmmss.jpg.
                String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
                mCameraFile = ZapUtils.getZapCameraFilePath("/ZAP_IMG_" + ts + ".jpg");
                // Without a path no camera starts, but the item still counts as handled.
                if (mCameraFile != null) {
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFile)));
                    startCapture(camera, REQUEST_CAMERA);
                }
                return true;
            case R.id.menu_zap_camcorder:
                // No output file is given, so the video URI comes back in the result data.
                startCapture(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_CAMCORDER);
                return true;
            case R.id.menu_zap_gallery:
                // Any media type may be picked; without a picker nothing starts.
                Intent gallery = ZapUtils.getSystemGalleryPickerIntent(getActivity(), "*/*");
                if (gallery != null) {
                    startActivityForResult(gallery, REQUEST_GALLERY);
                }
                return true;
            case R.id.menu_zap_zone_new:
                startActivity(new Intent(getActivity(), ZzSendInviteActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void startCapture(Intent capture, int requestCode) {
        String cameraPackage = ZapUtils.getDefaultCameraPackage(getActivity());
        // With no default camera known the intent stays implicit and the system picks one.
        if (cameraPackage != null) {
            capture.setPackage(cameraPackage);
        }
        startActivityForResult(capture, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri uri = null;
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera wrote to the prepared file; the result data is not used.
                uri = Uri.fromFile(new File(mCameraFile));
            } else if (mCameraFile != null) {
                // A cancelled or failed shot leaves no stray file behind.
                MediaUtils.deleteMedia(mCameraFile, getActivity());
            }
            // Cleared either way, so a later result cannot reuse the path.
            mCameraFile = null;
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            uri = data.getData();
        }
        if (DBG) Log.d(TAG, "onActivityResult - request: " + requestCode + " - uri: " + uri);

        if (uri != null) {
            // Sharing runs in a service, so it does not depend on this fragment staying alive.
            Intent share = new Intent(getActivity(), AsyncPhotoSharer.class);
            share.putExtra("com.motorola.zap.EXTRA_ASYNC_SHARE_URI", uri);
            getActivity().startService(share);
        }
    }

    /* Cards */

    private class TimeLineAdapter extends CursorAdapter {

        TimeLineAdapter(Context context) {
            // No cursor and no flags: the cards come only from reload, and the adapter never
            // requeries on its own.
            super(context, null, 0);
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts, item cards (0) and zone stacks (1); getItemViewType and newView must
            // agree, so a recycled view always has the right layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return TCH.isZzSession((Cursor) getItem(position)) ? 1 : 0;
        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (!TCH.isZzSession(c)) {
                View card = inflater.inflate(R.layout.zap_card, parent, false);
                card.findViewById(R.id.context_menu).setOnClickListener(TimeLineFragment.this);
                return card;
            }
            View card = inflater.inflate(R.layout.zap_cardstack, parent, false);
            CustomViewPager pager = (CustomViewPager) card.findViewById(R.id.viewpager);
            pager.setAnimators(mListView, mDragZapAnimator, TimeLineFragment.this);
            pager.setOnClickListener(TimeLineFragment.this);
            int[] ids = {R.id.zz_reshare, R.id.zz_auto_share, R.id.zz_reduce_image, R.id.zz_end, R.id.zz_rejoin};
            // Click listeners are set once per view; the row tags are set again on every bind.
            for (int id : ids) {
                card.findViewById(id).setOnClickListener(TimeLineFragment.this);
            }
            return card;
        }

        @Override
        public void bindView(View card, Context context, Cursor c) {
            if (TCH.isZzSession(c)) {
                bindZzCard(card, c);
            } else {
                bindZapCard(card, c);
            }
        }

        private void bindZapCard(View card, Cursor c) {
            String path = TCH.getFilePath(c);
            boolean sent = TCH.isSendCard(c);
            // Media type 1 is video.
            boolean video = TCH.getMediaType(c) == 1;
            boolean inProgress = TCH.isTransferInProgress(c);

            // A stored thumbnail comes first; otherwise the file itself is decoded, which may
            // still give no image.
            Bitmap image = MediaUtils.base64ToBitmap(TCH.getThumbnail(c));
            if (image == null && path != null) {
                image = MediaUtils.getImage(path, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
            }
            ((ImageView) card.findViewById(R.id.activity_googlecards_card_imageview)).setImageBitmap(image);
            setVisible(card, R.id.activity_googlecards_card_playicon, video);

            int text;
            int status = TCH.getTransferCompleteStatus(c);
            // In progress wins over any status; status 1 is an error, 2 a cancel, and anything
            // else a finished transfer.
            if (inProgress) {
                text = sent ? (video ? R.string.sending_video : R.string.sending_photo) : R.string.notif_msg_catching;
            } else if (status == 1) {
                text = sent ? R.string.toast_error_sending_media : R.string.toast_error_receiving_media;
            } else if (status == 2) {
                text = sent ? R.string.toast_msg_sharing_canceled : R.string.toast_msg_receiving_canceled;
            } else {
                text = sent ? (video ? R.string.sent_video : R.string.sent_photo) : R.string.rec_text;
            }
            ((TextView) card.findViewById(R.id.activity_googlecards_card_textview)).setText(text);

            String date = DateUtils.formatDateTime(getActivity(), TCH.getTimestamp(c),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
            String city = TCH.getCity(c);
            ((TextView) card.findViewById(R.id.activity_googlecards_card_date)).setText(
                    TextUtils.isEmpty(city) ? date : getString(R.string.zap_date_location, date, city));

            // A share stays available to catch until it expires
            long expiration = TCH.getMediaExpirationTimestamp(c);
            // Checked only when the card is bound, so after expiry the timer hides at the next
            // rebind.
            boolean available = sent && !inProgress && status == 0 && expiration > System.currentTimeMillis();
            TextView timer = (TextView) card.findViewById(R.id.timer);
            timer.setVisibility(available ? View.VISIBLE : View.GONE);
            if (available) {
                timer.setText(getString(R.string.sharing_expires_in,
                        DateUtils.formatDateTime(getActivity(), expiration, DateUtils.FORMAT_SHOW_TIME)));
            }

            ProgressBar progress = (ProgressBar) card.findViewById(R.id.progress);
            progress.setVisibility(inProgress ? View.VISIBLE : View.GONE);
            // A transfer the tracker no longer holds shows 0 percent.
            BlastTransaction transaction = inProgress ? ZapTracker.getInstance().get(TCH.getUid(c)) : null;
            progress.setProgress(transaction != null ? transaction.progressPct : 0);

            View menu = card.findViewById(R.id.context_menu);
            menu.setVisibility(path != null && !inProgress ? View.VISIBLE : View.GONE);
            // The tag is the row position that onClick reads back.
            menu.setTag(c.getPosition());
        }

        private void bindZzCard(View card, Cursor c) {
            boolean active = TCH.isActiveZz(c);
            String name = TCH.getZzName(c);
            ((TextView) card.findViewById(R.id.zz_title)).setText(getString(
                    active ? R.string.zz_active : R.string.zz_paused,
                    TextUtils.isEmpty(name) ? getString(R.string.my_zap_zone) : name));

            List<String> files = new ArrayList<String>();
            // Queried on every bind, and closed in the finally block even if reading fails.
            Cursor media = new HistoryHandler().getAllFiles(TCH.getZzOwner(c), TCH.getZzId(c));
            try {
                while (media.moveToNext()) {
                    files.add(TCH.getFilePath(media));
                }
            } finally {
                media.close();
            }
            ((ViewPager) card.findViewById(R.id.viewpager)).setAdapter(new ZzMediaAdapter(files));
            ((TextView) card.findViewById(R.id.zap_count)).setText(getString(R.string.zap_count, files.size()));

            String pin = TCH.getPin(c);
            // The code is shown only for an active zone that has a PIN.
            setVisible(card, R.id.zz_active_code, active && !TextUtils.isEmpty(pin));
            ((TextView) card.findViewById(R.id.zz_active_code)).setText(getString(R.string.notif_msg_code, pin));
            setVisible(card, R.id.zz_guest_count, active);
            // The guest count comes from the current zone in ZzHandler, not from this row.
            int guests = ZzHandler.getInstance().getZoneInfo().getStatsCount(ZzState.ZzStats.CURRENT_MEMBERS);
            ((TextView) card.findViewById(R.id.zz_guest_count)).setText(getString(R.string.guest_count, guests));

            CheckBox autoShare = (CheckBox) card.findViewById(R.id.zz_auto_share);
            autoShare.setChecked(ZzCameraWatcher.getInstance().isCameraAutoShareSettingEnabled());
            CheckBox reducedImage = (CheckBox) card.findViewById(R.id.zz_reduce_image);
            reducedImage.setChecked(S.ZZ_REDUCED_IMAGE.read());
            // Rejoin is offered only for a zone this device left while no zone is active; the
            // other actions only for an active zone.
            boolean canRejoin = !active && TCH.isLeftZz(c) && !ZzHandler.getInstance().isZoneActive();
            int[] ids = {R.id.zz_reshare, R.id.zz_auto_share, R.id.zz_reduce_image, R.id.zz_end, R.id.zz_rejoin};
            for (int id : ids) {
                View action = card.findViewById(id);
                action.setVisibility((id == R.id.zz_rejoin ? canRejoin : active) ? View.VISIBLE : View.GONE);
                action.setTag(c.getPosition());
            }
        }

        private void setVisible(View card, int id, boolean visible) {
            card.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The photos and videos of a zone, one page each; a tap opens the current one. */
    private static class ZzMediaAdapter extends PagerAdapter {
        final List<String> mFiles;

        ZzMediaAdapter(List<String> files) {
            mFiles = files;
        }

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its own view, since instantiateItem returns the view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView image = new ImageView(container.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(MediaUtils.getImage(mFiles.get(position), THUMBNAIL_SIZE, THUMBNAIL_SIZE));
            container.addView(image);
            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
