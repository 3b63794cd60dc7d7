/*
 * Hosts one fragment screen where the user either shares the invite for a zone they already own
 * and run, or sets up a new zone with a name, a PIN and an optional photo. The photo comes from
 * the camera or a gallery picker through activity results, which update the placeholder image and
 * mSelectedUri. An upward vertical swipe, tracked by a gesture listener on the root view, animates
 * concentric circles. When it completes, a background thread creates or shares the zone and then
 * finishes the activity. refreshViews switches the screen between the owner and new-zone layouts;
 * it runs when the view is built and again on each InAppNotifCenter event, received only between
 * onResume and onPause.
 */
package com.motorola.zap.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.zap.BlastLocationProvider;
import com.motorola.zap.ConcentricCircles;
import com.motorola.zap.InAppNotifCenter;
import com.motorola.zap.PinGenerator;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.ZapGestureTouchListener;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.util.ZapUtils;
import com.motorola.zap.zz.ZzHandler;
import com.motorola.zap.zz.ZzState;
import com.motorola.zap.zz.ui.ZzCreateUiHandler;
import com.motorola.zap.zz.ui.ZzShareInviteUiHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ZzSendInviteActivity extends Activity {

    private static final String ZAP_FILE_NAME = "zap_file_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentManager fm = getFragmentManager();

        // The fragment is added only when the container is empty, because after recreation the
        // FragmentManager restores the earlier fragment itself and adding another would stack a
        // duplicate on top of it.
        if (fm.findFragmentById(android.R.id.content) == null) {
            ZzSendInvite zzSendInvite = new ZzSendInvite();
            fm.beginTransaction().add(android.R.id.content, zzSendInvite).commit();
        }

    }

    /**
     * Fragment that holds all of the screen's state and logic. It is the click listener for the
     * photo controls, the gesture and animation callback for the touch listener, and the event
     * callback for InAppNotifCenter.
     */
    public static class ZzSendInvite extends Fragment implements View.OnClickListener,
            ZapGestureTouchListener.AnimationCallback, ZapGestureTouchListener.ZapGestureListener,
            InAppNotifCenter.ICallbacks {

        private final String TAG = ZzSendInvite.class.getSimpleName();

        private static final boolean DBG = true;

        ImageButton mAddFromGallery = null;
        ImageButton mAddFromCamera = null;
        ImageView mImagePlaceHolder = null;
        EditText mZzName = null;
        EditText mZzCode = null;
        View mInfo = null;
        Button mChangePhoto = null;
        ConcentricCircles mConcentricCircle = null;
        private Uri mSelectedUri = null;

        /**
         * Indexes into the R.array.pick_image item list shown by showImagePickerDialog: item 0
         * launches the camera and item 1 the gallery, so the array's order must match these
         * values.
         */
        private static final int PICK_PHOTO = 1;
        private static final int TAKE_PHOTO = 0;
        /**
         * Request codes that onActivityResult uses to tell a camera result from a gallery result.
         */
        private static final int ZAP_CAMERA_REQUEST_CODE = 1010;
        private static final int ZAP_GALLARY_REQUEST_CODE = 1011;

        /**
         * Absolute path of the file the camera was told to write to. getZapCameraFileUri sets it,
         * it is saved into the instance-state bundle so the path is still known if the fragment is
         * recreated before the result arrives, and onActivityResult clears it after each camera
         * result.
         */
        private String mCurrentZapCameraFile;

        ViewGroup mViewGroup;

        /**
         * Holds only the feature-disabled dialog, so onResume and onPause can dismiss it and no
         * stale copy stays on screen.
         */
        Dialog mDialog = null;

        /**
         * Created when the fragment object is constructed on the main thread, so Runnables posted
         * from populateZZFileds' worker thread run on the UI thread.
         */
        Handler mUiHandler = new Handler();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setHasOptionsMenu(true);
        }

        @Override
        public void onResume() {
            super.onResume();

            // Any dialog left from an earlier resume is dismissed and dropped before the feature
            // check, so at most one disabled-feature dialog exists at a time.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;

            // When the feature is off, the prompt is shown instead of registering for events.
            // onPause deregisters under the same flag check, which keeps registration and
            // deregistration paired.
            if (!S.FEATURE_ENABLED.read()) {
                Log.d(TAG, "Feature disabled");
                showZapDisabledDialog(getActivity());
            } else {
                InAppNotifCenter.getInAppNotifCenter().registerForEvents(this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (S.FEATURE_ENABLED.read()) {
                InAppNotifCenter.getInAppNotifCenter().deregisterForEvents(this);
            }
        }

        /**
         * Screen y of the gesture's midpoint, captured when a gesture starts; it is -1 until the
         * first gesture starts. The move handler measures how far the finger has risen against
         * this value.
         */
        float mStartY = -1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_zap_zone_invite, container, false);

            mViewGroup = (ViewGroup) rootView;
            initialize((ViewGroup) rootView);
            addTouchListeners();
            refreshViews();

            // On recreation only the camera file path is restored. populateZZFileds runs only on
            // first creation, so a fresh PIN does not overwrite what the edit fields restore
            // themselves.
            if (savedInstanceState != null) {
                mCurrentZapCameraFile = savedInstanceState.getString(ZAP_FILE_NAME);
            } else {
                populateZZFileds();
            }

            ActionBar actionbar = getActivity().getActionBar();
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);

            return rootView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString(ZAP_FILE_NAME, mCurrentZapCameraFile);
        }

        /**
         * Reads the zone info on a worker thread and decodes the owner's thumbnail there, then
         * posts the field updates to the UI thread. An owner of an active zone sees its name, PIN
         * and thumbnail. Anyone else gets the default name string and a generated PIN when
         * CONTROL_ACCESS is set, otherwise a fixed "1234".
         */
        private void populateZZFileds() {

            Thread t = new Thread() {
                @Override
                public void run() {
                    ZzState.ZzInfo zzInfo = ZzHandler.getInstance().getZoneInfo();
                    String name = "";
                    Bitmap bitmap = null;
                    if (zzInfo.isActive() && zzInfo.isUserOwner()) {
                        bitmap = MediaUtils.base64ToBitmap(zzInfo.getThumbnail());
                    } else {
                        name = getActivity().getString(R.string.my_zap_zone);
                    }
                    final String zzName = name;
                    final Bitmap zzBitmap = bitmap;
                    mUiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (zzInfo.isActive() && zzInfo.isUserOwner()) {
                                    mZzName.setText(zzInfo.getName());
                                    mZzCode.setText(zzInfo.getPin());

                                    if (zzBitmap != null) {
                                        mImagePlaceHolder.setImageBitmap(zzBitmap);
                                    }
                                } else {
                                    mZzName.setText(zzName);
                                    if (S.CONTROL_ACCESS.read()) {
                                        mZzCode.setText(new PinGenerator().getPin());
                                    } else {
                                        mZzCode.setText("1234");
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error while loading UI elements");
                            }
                        }
                    });
                }
            };

            t.start();
        }

        /**
         * Builds a city suffix for a name, such as "_" followed by the city. When there is no last
         * location, the lookup is made at latitude and longitude 0.0. When the lookup returns
         * null, the result is an empty string.
         */
        private String getLocation() {
            String city = "";
            double latitude = 0.0, longitude = 0.0;
            BlastLocationProvider.GeoLocationInfo geoLocationInfo = null;

            Location loc = BlastLocationProvider.getLastLocationInfoUsed();
            if (loc != null) {
                latitude = loc.getLatitude();
            }

            if (loc != null) {
                longitude = loc.getLongitude();
            }
            geoLocationInfo = BlastLocationProvider.getLocationInfo(latitude, longitude, getActivity());
            if (geoLocationInfo != null)
                city = "_" + geoLocationInfo.city;
            return city;
        }

        /**
         * Formats today with an abbreviated month and no year, then splits on spaces. Only a
         * result with exactly two tokens is kept, joined with no space: month and day become one
         * word. Any other token count yields an empty string.
         */
        private String getDate() {
            Date date = new Date(System.currentTimeMillis());
            final String dateStr = DateUtils.formatDateTime(getActivity(), date.getTime(),
                    (DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR));
            final String[] str = dateStr.split(" ");
            return (str.length == 2 ? str[0] + str[1] : "");
        }

        private void initialize(ViewGroup rootView) {
            mImagePlaceHolder = (ImageView) rootView.findViewById(R.id.image_placeholder);
            mImagePlaceHolder.setEnabled(true);

            mZzName = (EditText) rootView.findViewById(R.id.zz_name);

            mZzCode = (EditText) rootView.findViewById(R.id.zz_code);

            mInfo = rootView.findViewById(R.id.info_zap);

            mChangePhoto = (Button) rootView.findViewById(R.id.change_image);

            // The circles view is added as the root's last child, so it draws above the layout. It
            // starts at x 0, and the gesture callbacks set its y and visibility.
            mConcentricCircle = new ConcentricCircles(getActivity(), false);
            mConcentricCircle.setDirection(true);
            mConcentricCircle.setX(0);

            rootView.addView(mConcentricCircle);

            // Register the ZapGestureTouchListener.
            ZapGestureTouchListener l = new ViewGroupZapGestureTouchListener(getActivity());
            rootView.setOnTouchListener(l);
            l.registerAnimationCallback(this);
            l.registerZapGestureListener(this);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    getActivity().finish();
                    break;
                default:
                    break;
            }
            // The home item finishes the activity, and the superclass result is still returned for
            // every item.
            return super.onOptionsItemSelected(item);
        }

        private void addTouchListeners() {
            // avatar
            mImagePlaceHolder.setOnClickListener(this);

            // change avatar
            mChangePhoto.setOnClickListener(this);
        }

        /**
         * Tapping the placeholder goes straight to the gallery, while the change button offers a
         * choice between camera and gallery.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.image_placeholder:
                    launchGallery();
                    break;

                case R.id.change_image:
                    showImagePickerDialog();
                    break;

                default:
                    break;
            }
        }

        /**
         * A camera result uses the file path stored before launch. A gallery result uses the
         * returned data URI. The chosen image is decoded at the placeholder's current size and
         * kept in mSelectedUri, which onVerticalZap later resolves to a path for createZone.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (DBG)
                Log.d(TAG, "onActivityResult - requestCode: " + requestCode + " - resultCode: " + resultCode);

            Uri selectedUri = null;

            switch (requestCode) {
                case ZAP_CAMERA_REQUEST_CODE:
                    if (resultCode == Activity.RESULT_OK) {
                        selectedUri = Uri.fromFile(new File(mCurrentZapCameraFile));
                    } else if (mCurrentZapCameraFile != null && new File(mCurrentZapCameraFile).exists()) {
                        MediaUtils.deleteMedia(mCurrentZapCameraFile, getActivity());
                    }
                    // The path is cleared after each camera result, success or not, so a later
                    // result cannot reuse it.
                    mCurrentZapCameraFile = null;
                    break;

                case ZAP_GALLARY_REQUEST_CODE:
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        selectedUri = data.getData();
                    }
                    break;

                default:
                    break;
            }

            Log.i(TAG, "Selected Uri: " + selectedUri);

            if (selectedUri != null) {
                Bitmap image = MediaUtils.getImage(MediaUtils.getMediaPathFromUri(getActivity(), selectedUri),
                        mImagePlaceHolder.getWidth(), mImagePlaceHolder.getHeight());
                mImagePlaceHolder.setImageBitmap(image);
                mSelectedUri = selectedUri;
            }
        }

        /**
         * A MediaStore entry is created first and its URI is passed as EXTRA_OUTPUT, so the camera
         * writes the full image to that file. If no file path can be built, it only logs and
         * returns. When a default camera package is known, the intent is bound to it.
         */
        public void launchCamera() {
            Uri uri = getZapCameraFileUri();
            if (uri == null) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Could not get new file uri");
                }
                return;
            }

            Intent camIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            camIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            String defaultCameraPkgName = ZapUtils.getDefaultCameraPackage(getActivity());
            if (defaultCameraPkgName != null) {
                camIntent.setPackage(defaultCameraPkgName);
            }

            startActivityForResult(camIntent, ZAP_CAMERA_REQUEST_CODE);
        }

        /**
         * If no gallery picker intent is available, a toast is shown and no activity is started.
         */
        private void launchGallery() {
            Intent in = ZapUtils.getSystemGalleryPickerIntent(getActivity(), "image/*");
            if (in != null) {
                startActivityForResult(in, ZAP_GALLARY_REQUEST_CODE);
            } else {
                Toast.makeText(getActivity(), "Gallery application not found", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The "yyyyMMdd_HHmmss" stamp gives one file name per second, so two captures in the same
         * second get the same name. The media row's bucket id is the hash of the directory's
         * absolute path. It returns null when ZapUtils gives no path, and in that case
         * mCurrentZapCameraFile is left unchanged.
         */
        private Uri getZapCameraFileUri() {
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
            String fileName = "/ZAP_IMG_" + ts + ".jpg";
            String zapCameraFilePath = ZapUtils.getZapCameraFilePath(fileName);

            Uri uri;
            if (zapCameraFilePath == null) {
                uri = null;
            } else {
                mCurrentZapCameraFile = zapCameraFilePath;

                File zapCameraDir = ZapUtils.getZapCameraDir();
                String path = zapCameraDir.getAbsolutePath();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "Image");
                values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
                values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, zapCameraDir.getName());
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
                values.put(MediaStore.Images.Media.DATA, zapCameraFilePath);
                uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }

            return uri;
        }

        private void setDragUpYPoint(float startY, int currentY) {
            // The currentY argument is the visible height in pixels of the circles, not a screen
            // coordinate.
            mConcentricCircle.setVisibleHeight(currentY);
            mConcentricCircle.invalidate();
        }

        @Override
        public void animateOnZapGestureInit(View v, View parentView, PointF startPt) {
        }

        /**
         * Hides the info view and takes the midpoint of the start and current touch y as the
         * gesture origin. For example, a start of 800 and a current of 700 give 700 + 100 / 2 =
         * 750. The circles are then placed so that their bottom edge sits at that y.
         */
        @Override
        public void animateOnZapGestureStart(View v, View parentView, PointF startPt, PointF currentPt) {
            mInfo.setVisibility(View.INVISIBLE);
            mStartY = (startPt.y < currentPt.y ? startPt.y : currentPt.y) + Math.abs(startPt.y - currentPt.y) / 2;

            mConcentricCircle.setY(mStartY - mConcentricCircle.getHeight());
            mConcentricCircle.setVisibility(View.VISIBLE);
        }

        @Override
        public void animateOnZapGestureMove(View v, View parentView, boolean goingUp, PointF startPt,
                PointF currentPt) {

            // Midpoint of the start and current y, computed the same way as mStartY, so the two
            // values are compared on the same basis.
            final float currentY = (startPt.y < currentPt.y ? startPt.y : currentPt.y)
                    + Math.abs(startPt.y - currentPt.y) / 2;

            // Only upward movement above the origin reveals circles. For example, with mStartY 750
            // and a midpoint of 600, the height is 150. Moving down, or sitting below the origin,
            // collapses the height to 0.
            if ((mStartY - currentY) > 0 && goingUp) {
                setDragUpYPoint(mStartY, (int) Math.abs(mStartY - currentY));
            } else {
                setDragUpYPoint(mStartY, 0);
            }
        }

        @Override
        public void animateOnZapGestureComplete(View v, View parentView, boolean goingUp, float velocity,
                ZapGestureTouchListener.OnAnimationEndListener animateEndCallback) {
            Log.i(TAG, "ZzSendIviteFragment::animateOnZapGestureComplete");
            // The end callback runs only for upward swipes. The circles are hidden and the info
            // view is restored in both directions.
            if ((animateEndCallback != null) && goingUp) {
                animateEndCallback.onAnimationEnd();
            }
            mConcentricCircle.setVisibility(View.INVISIBLE);
            mInfo.setVisibility(View.VISIBLE);
        }

        @Override
        public void animateOnZapGestureCancel(View v, View parentView) {
            mConcentricCircle.setVisibility(View.INVISIBLE);
            mInfo.setVisibility(View.VISIBLE);
        }

        private void showImagePickerDialog() {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.add_photo));
            // The item position maps to TAKE_PHOTO or PICK_PHOTO. Any other index does nothing,
            // and the cancel button just closes the dialog.
            builder.setItems(R.array.pick_image, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case TAKE_PHOTO:
                            launchCamera();
                            break;
                        case PICK_PHOTO:
                            launchGallery();
                            break;
                        default:
                            break;
                    }
                }
            });

            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        }

        @Override
        public void onVerticalZap(final boolean isUp, View currentView, int zapWidth) {

            // Only upward swipes act. The work runs on a new thread, and the activity is finished
            // afterwards unless the PIN check fails.
            if (isUp) {
                Log.i(TAG, "onVerticalZap, creating a zone");
                Thread t = new Thread() {
                    @Override
                    public void run() {

                        boolean exitStack = true;
                        ZzHandler zzHandler = ZzHandler.getInstance();
                        ZzState.ZzInfo zzInfo = zzHandler.getZoneInfo();
                        // An owner of an active zone shares the existing invite, and the name, PIN
                        // and photo fields are ignored.
                        if (zzInfo.isActive() && zzInfo.isUserOwner()) {
                            zzHandler.shareZoneInvite(new ZzShareInviteUiHandler());
                        } else {
                            String pin = null;
                            // An empty code field becomes a null PIN and is passed on as such. A
                            // code of 1 to 3 characters, such as "12", is rejected. A code of 4 or
                            // more characters, such as "12345", is accepted.
                            if (!mZzCode.getText().toString().isEmpty()) {
                                pin = mZzCode.getText().toString();
                            }
                            if ((pin != null) && (pin.length() > 0) && (pin.length() < 4)) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.incorrect_input_pin));
                                builder.setCancelable(true);
                                builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                    }
                                });
                                // The dialog is built on the worker thread but shown through
                                // runOnUiThread. Because exitStack is cleared, the activity stays
                                // open so the user can correct the code.
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        builder.create().show();
                                    }
                                });
                                exitStack = false;
                            } else {
                                // When no photo was chosen, mSelectedUri is still null here and is
                                // passed to MediaUtils unchanged.
                                String imgPath = MediaUtils.getMediaPathFromUri(getActivity(), mSelectedUri);
                                zzHandler.createZone(new ZzCreateUiHandler(), mZzName.getText().toString(), pin, imgPath);
                            }

                        }
                        if (exitStack) {
                            getActivity().finish();
                        }
                    }
                };
                t.start();
            }
        }

        @Override
        public void onHorizontalZap(boolean isLeft) {
        }

        @Override
        public void eventChanged() {
            refreshViews();
        }

        private void refreshViews() {
            // runOnUiThread runs the block at once when already on the UI thread, and otherwise
            // posts it, so callers on any thread can use this method.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ZzState.ZzInfo zzInfo = ZzHandler.getInstance().getZoneInfo();

                    // An owner of an active zone gets a read-only screen: the fields and image are
                    // disabled, the change button and invite title are hidden, and the title and
                    // help text switch to the active-zone strings. Otherwise every control is
                    // enabled again for setting up a new zone.
                    if (zzInfo.isActive() && zzInfo.isUserOwner()) {
                        // Sharing active zap zone;
                        mZzName.requestFocus();
                        mZzName.setEnabled(false);
                        mZzCode.setEnabled(false);
                        mImagePlaceHolder.setEnabled(false);
                        mChangePhoto.setVisibility(View.INVISIBLE);
                        getActivity().getActionBar().setTitle(getString(R.string.active_zap_zone));
                        mViewGroup.findViewById(R.id.zz_invite_title).setVisibility(View.INVISIBLE);
                        ((TextView) mViewGroup.findViewById(R.id.zzinvite_text)).setText(getString(R.string.personalize_your_active_zap_zone_invite));
                    } else {

                        // No active zone owned by the user: set up a new one;
                        mViewGroup.findViewById(R.id.zz_invite_title).setVisibility(View.VISIBLE);
                        mZzName.setEnabled(true);
                        mZzCode.setEnabled(true);
                        mImagePlaceHolder.setEnabled(true);
                        mChangePhoto.setVisibility(View.VISIBLE);
                        getActivity().getActionBar().setTitle(getString(R.string.zap_zone_invite));
                        ((TextView) mViewGroup.findViewById(R.id.zzinvite_text)).setText(getString(R.string.personalize_your_zap_zone_invite));
                        mZzName.requestFocus();
                    }
                }
            });
        }

        /**
         * Yes opens the settings screen without finishing, so the next onResume checks the flag
         * again. No, or cancelling with back, finishes the activity, and taps outside are ignored.
         * The dialog is kept in mDialog so the lifecycle methods can dismiss it.
         */
        void showZapDisabledDialog(Context context) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

            dialogBuilder.setTitle(R.string.app_name);
            dialogBuilder.setMessage(R.string.enable_zap);

            dialogBuilder.setPositiveButton(getString(R.string.dialog_yes_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ZzSendInvite.this.getActivity(), DroidBlastSettingsActivity.class);
                    startActivity(intent);
                }
            });
            dialogBuilder.setNegativeButton(getString(R.string.dialog_no_button), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });

            dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (DBG)
                        Log.d(TAG, "Dialog - onCancel");
                    getActivity().finish();
                }
            });

            mDialog = dialogBuilder.create();
            mDialog.setCanceledOnTouchOutside(false);

            mDialog.show();
        }

    }
}
