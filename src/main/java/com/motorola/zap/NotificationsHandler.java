/*
 * Routes the app's user-facing feedback through one lazily created singleton bound to the
 * application context: toasts, modal dialog activities, a progress dialog, status-bar
 * notifications, sounds and vibration. Most UI work is posted to a Handler on the main looper,
 * which lets callers on worker threads use these methods. Dialog activities start 300 ms after the
 * request, and a pending progress dialog can be withdrawn before it appears. A shared flag records
 * whether the progress dialog activity was started, so toasts and other dialogs close it first.
 * Transfer events also update the history store and ZapTracker, and one untagged notification with
 * id 0 stands for the transfers in progress.
 */
package com.motorola.zap;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.zap.dialogs.DialogMessageActivity;
import com.motorola.zap.dialogs.DialogProgressActivity;
import com.motorola.zap.dialogs.DialogUserActionRequired;
import com.motorola.zap.dialogs.DialogUserActionRequired.ActionType;
import com.motorola.zap.provider.HistoryHandler;
import com.motorola.zap.ui.DroidBlastLauncher;
import com.motorola.zap.util.MediaUtils;
import com.motorola.zap.util.ZapUtils;
import com.motorola.zap.zz.ZzHandler;

import java.util.Hashtable;
import java.util.Map;

/**
 *          Everything that has to do with user notifications goes through here.
 */
public class NotificationsHandler {

	/**
	 * Tag used only by showZapContentNotification. NotificationManager identifies a notification
	 * by tag plus id, so the tagged notification with id 0 is distinct from the untagged universal
	 * notification with the same id, and cancel(ZAP_CONTENT_NOTIFICATION_ID) without a tag leaves
	 * it in place.
	 */
	public static final String ZAP_CONTENT_TAG = "zap";
	/**
	 * Id of the universal transfer notification. It is also the request code of its content
	 * PendingIntent, so each repost replaces the previous notification instead of adding another.
	 */
	public static final int ZAP_CONTENT_NOTIFICATION_ID = 0;
	
	/**
	 * Created on the first getInstance() call and kept for the life of the process.
	 */
	private static NotificationsHandler sInstance = null;

	private final Context mContext;
	/**
	 * Bound to the main looper so toasts, view inflation and activity starts run on the UI thread
	 * whatever thread the caller is on.
	 */
	private final Handler mHandler;
	
	/**
	 * Maps a caller key, such as a user account, to a notification id. Repeated notifications for
	 * the same key then reuse one id and replace each other.
	 */
	private Map<String, Integer> mNotifIdMap = null;
	
	private final HistoryHandler mHistoryHandler = new HistoryHandler();
	
	/**
	 * Last toast shown, kept so a newer toast or any dialog can cancel it first.
	 */
	private Toast mToast = null;
	
	/**
	 * Set only when the delayed progress task has actually started the activity, and cleared by
	 * dismissProgressDialog. It is read and written only through the synchronized accessors,
	 * because both the main thread and callers' threads touch it.
	 */
	private boolean mShowingProgressDialog = false;
	/**
	 * Pending task that will start the progress activity. It is kept so a later show or dismiss
	 * call can remove it from the handler before it runs.
	 */
	private Runnable mShowProgressDialogTask = null;
	
	private NotificationsHandler(Context context) {
		mContext = context;
		
		mHandler = new Handler(Looper.getMainLooper());
		mNotifIdMap = new Hashtable<String, Integer>();
	}
	
	/**
	 * Synchronized so that concurrent first calls still create exactly one instance.
	 */
	public static synchronized NotificationsHandler getInstance() {
		if (sInstance == null) {
			sInstance = new NotificationsHandler(App.getContext());
		}
		
		return sInstance;
	}
	
	private NotificationManager getNotificationManager() {
		return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Passes showOnlyAsToast as false, so the message is also reported to ZapTracker as an event.
	 */
	public void showToastMessage(final String message, final int iconId,
																   final boolean durationLong,
																   final boolean vibrate) {
		showToastMessage(message, iconId, durationLong, vibrate, false);
	}

	/**
	 * The tracker event and any progress-dialog dismissal happen at once on the caller's thread;
	 * the toast, vibration and broadcast are posted to the main thread. Example: in a full-feature
	 * build with the app in the foreground and showOnlyAsToast false, no toast appears. The
	 * message reaches the user only through the tracker event, while vibration still happens if
	 * requested.
	 */
	public void showToastMessage(final String message, final int iconId,
																   final boolean durationLong,
																   final boolean vibrate, 
																   final boolean showOnlyAsToast) {
		if (!showOnlyAsToast) {
			ZapTracker tracker = ZapTracker.getInstance();
			tracker.onZapEvent(message);
		}

		if (getProgressDialogFlag()) {
			// If we were previously showing a progress dialog,
			// we need to dismiss it (e.g. we were showing
			// "Logging in ..." and an error occurred.
			dismissProgressDialog();
		}
		
		// Toast creation and layout inflation need a Looper thread, hence the post to the
		// main-thread handler.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A forced toast skips the foreground and configuration check in
				// isShowAndroidToast().
				if (showOnlyAsToast || isShowAndroidToast()) {
					View toastView = ((LayoutInflater) mContext.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_layout, null);

					TextView textView = (TextView) toastView.findViewById(R.id.toast_text);
					textView.setText(message);
					
					// An icon id of 0 leaves the layout's own image untouched.
					if (iconId != 0) {
						ImageView imgView = (ImageView) toastView.findViewById(R.id.toast_image);
						imgView.setImageResource(iconId);
					}
					
					showToast(toastView, durationLong);
				}
				
				if (vibrate) {
					((Vibrator) mContext.getSystemService(
							Context.VIBRATOR_SERVICE)).vibrate(200);
				}

				
				// Messages are matched by exact text. Only a message equal to the receive-error
				// resource string sends this broadcast, and it reaches only receivers that hold
				// the named permission.
				if (message.equals(
						mContext.getString(R.string.toast_error_receiving_media))) {
					Intent info = new Intent("com.motorola.gs.ACTION_SWYPE_RECEIVE_FAILED");
					mContext.sendBroadcast(info, "com.motorola.blast.permission.TRIGGER_BLAST_ACTION");
				}
			}
		});
	}

	/**
	 * True only for the full-feature configuration while the app is not in the foreground. In
	 * every other case a toast appears only when it is forced.
	 */
	private boolean isShowAndroidToast() {
		return (AppConfig.supportsFullFeature() && !ZapUtils.isZapAppOnTop());
	}
	
	/**
	 * Delegates with delay set to true, so the dialog opens 300 ms later.
	 */
	public void showDialogMessage(final String title, final String message,
			final boolean vibrate) {
		showDialogMessage(title, message, vibrate, true);
	}
	
	/**
	 * Vibration happens at once on the caller's thread. Closing the toast and the progress dialog
	 * and starting the dialog activity all wait for the delay on the main thread.
	 */
	public void showDialogMessage(final String title, final String message,
																final boolean vibrate, final boolean delay) {
		if (vibrate) {
			((Vibrator) mContext.getSystemService(
					Context.VIBRATOR_SERVICE)).vibrate(400);
		}
		
		long waitTimeMs = (delay) ? 300 : 0;

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cancelToast();

				if (getProgressDialogFlag()) {
					// If we were previously showing a progress dialog,
					// we need to dismiss it (e.g. we were showing
					// "Logging in ..." and an error occurred.
					dismissProgressDialog();
				}
	
				Intent intent = new Intent(mContext, DialogMessageActivity.class);
				intent.putExtra("com.motorola.gs.EXTRA_DIALOG_TITLE", title);
				intent.putExtra("com.motorola.gs.EXTRA_DIALOG_MESSAGE", message);
				// NEW_TASK is required because the activity is started from the application
				// context rather than from an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);						
				
				mContext.startActivity(intent);
			}
		}, waitTimeMs);
	}
	
	// The progress dialog activity is started 300ms later; dismissProgressDialog()
	// removes the pending task if it has not run yet.
	public void showProgressDialog(final String message) {
		// In the event we were already showing a progress dialog,
		// we need to dismiss it to avoid stacking up its activities.
		finishCurrentDialogActivity();
		// Removing the earlier pending task means rapid repeated calls leave only the newest
		// message waiting. The broadcast above closes a dialog that is already showing.
		if (mShowProgressDialogTask != null) {
			mHandler.removeCallbacks(mShowProgressDialogTask);
		}
		
		mShowProgressDialogTask = new Runnable() {
			@Override
			public void run() {
				cancelToast();

				Intent intent = new Intent(mContext, DialogProgressActivity.class);
				intent.putExtra("com.motorola.gs.EXTRA_DIALOG_MESSAGE", message);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												
				mContext.startActivity(intent);
				
				// The flag turns true only here, after the 300 ms wait. Until then
				// getProgressDialogFlag() reports false even though a dialog is about to appear.
				setProgressDialogFlag(true);
			}
		};

		mHandler.postDelayed(mShowProgressDialogTask, 300);
	}

	/**
	 * Works in any state. It removes the task if it has not run yet, broadcasts the finish action
	 * for a dialog already shown, and clears the flag.
	 */
	public void dismissProgressDialog() {
		if (mShowProgressDialogTask != null) {
			mHandler.removeCallbacks(mShowProgressDialogTask);
			mShowProgressDialogTask = null;
		}
		
		finishCurrentDialogActivity();

		setProgressDialogFlag(false);
	}

	/**
	 * When isAvailableToCatch is false the upload is recorded in history and registered with
	 * ZapTracker. Otherwise only the notification and progress steps below run.
	 */
	public void showSendingMediaNotification(final BlastTransaction trans, boolean isAvailableToCatch) {
		if (!isAvailableToCatch) {
			mHistoryHandler.addUpload(trans);
			
			// Register for Zap Screen content updates
			ZapTracker.getInstance().put(trans);
		}

		// The universal notification is posted only while the app is not in the foreground.
		if (!ZapUtils.isZapAppOnTop()) {			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showUniversalNotification();
				}
			});
		}
		
		// The in-app event carries only the transaction uid, so listeners have to look the
		// transaction up themselves.
		if (trans.progressPct > 0) {
			// Progress updates are sent even while the Universal Notification is used.
			ZapTracker.getInstance().onProgressUpdate(trans);
			
			Bundle bundle = new Bundle();
			bundle.putLong("com.motorola.gs.EXTRA_TRANSACTION_UID", trans.uid);
			InAppNotifCenter.getInAppNotifCenter().postEvent(InAppNotifCenter.EVENT_ZAP_PROGRESS, bundle);
		}
	}

	/**
	 * At API level 16 and above the framework Notification.Builder is used; below it the
	 * support-library builder is used. Both branches post identical content under id 0.
	 */
	private void showUniversalNotification() {
		if (Build.VERSION.SDK_INT >= 16) {
			showUniversalNotificationJB();  
			return;
		} 
		
		showUniversalNotificationICS();
	}
	
	/**
	 * Support-library variant for platforms below API 16.
	 */
	private void showUniversalNotificationICS() {
		Bitmap bm = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.ic_zap_lockedzap); 

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				mContext)
								.setLargeIcon(bm)
								.setSmallIcon(R.drawable.ic_zap_toast_receive)
								.setContentTitle(mContext.getString(R.string.app_name))
								.setContentText(mContext.getString(
										R.string.universal_notification_progress));
		
		Intent intent = new Intent(mContext, DroidBlastLauncher.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Request code 0 and flags 0: an existing matching PendingIntent is reused as it is.
		PendingIntent contentIntent = PendingIntent.getActivity(
				mContext.getApplicationContext(), ZAP_CONTENT_NOTIFICATION_ID,
				intent, 0);
		
		builder.setContentIntent(contentIntent);		
		NotificationManager man = (NotificationManager) mContext.getSystemService(
				Context.NOTIFICATION_SERVICE);
		
		// Posted untagged with id 0, so it replaces any earlier universal notification.
		man.notify(ZAP_CONTENT_NOTIFICATION_ID, builder.build());		
	}

	/**
	 * The lint suppression is acceptable because showUniversalNotification calls this only on API
	 * 16 or higher.
	 */
	@SuppressLint("NewApi")
	private void showUniversalNotificationJB() {
		Bitmap bm = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.ic_zap_lockedzap); 

		Notification.Builder builder = new Notification.Builder(
				mContext)				
								.setLargeIcon(bm)
								.setSmallIcon(R.drawable.ic_zap_toast_receive)
								.setContentTitle(mContext.getString(R.string.app_name))
								.setContentText(mContext.getString(
										R.string.universal_notification_progress));
		
		Intent intent = new Intent(mContext, DroidBlastLauncher.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		PendingIntent contentIntent = PendingIntent.getActivity(
				mContext.getApplicationContext(), ZAP_CONTENT_NOTIFICATION_ID,
				intent, 0);
		
		builder.setContentIntent(contentIntent);		
		NotificationManager man = (NotificationManager) mContext.getSystemService(
				Context.NOTIFICATION_SERVICE);
		
		man.notify(ZAP_CONTENT_NOTIFICATION_ID, builder.build());										
	}
	
	/**
	 * A progressPct of -1 marks the first call for a download. That call records it in history
	 * with its base64 thumbnail and registers it with ZapTracker; later calls only refresh the
	 * notification and progress.
	 */
	public void showReceivingMediaNotification(final BlastTransaction trans,
			final int progressPct) {
		if (progressPct == -1) {
			mHistoryHandler.addDownload(trans, trans.thumbnailBase64);			
			
			// Register for Zap Screen content updates
			ZapTracker.getInstance().put(trans);
		}

		// If Zap Launcher is not visible, we update the notification...
		if (!ZapUtils.isZapLauncherOnTop()) {						
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showUniversalNotification();					
				}
			});
		}
		
		// The progress forwarded comes from the transaction's own progressPct field.
		if (trans.progressPct > 0) {
			// Progress updates are sent even while the Universal Notification is used.
			ZapTracker.getInstance().onProgressUpdate(trans);
			
			Bundle bundle = new Bundle();			
			bundle.putLong("com.motorola.gs.EXTRA_TRANSACTION_UID", trans.uid);
			InAppNotifCenter.getInAppNotifCenter().postEvent(InAppNotifCenter.EVENT_ZAP_PROGRESS, bundle);			
		}
	}
	
	/**
	 * Upload status 0 marks success; the error paths pass 1. The history entry is completed before
	 * removeZapUniversalNotification asks the history handler whether any transfers remain.
	 */
	public void showMediaSentNotification(BlastTransaction trans) {
		ZapTracker.getInstance().remove(trans);
		mHistoryHandler.setUploadComplete(trans, 0);
		
		removeZapUniversalNotification();
	}
	
	/**
	 * After the universal notification is removed, it is posted again when the launcher is not in
	 * the foreground.
	 */
	public void showMediaReceivedNotification(BlastTransaction trans) {		
		ZapTracker.getInstance().remove(trans);
		mHistoryHandler.setDownloadComplete(trans, 0);
	
		removeZapUniversalNotification();

		// If Zap Launcher is not on top, we update the notification...
		if (!ZapUtils.isZapLauncherOnTop()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showUniversalNotification();					
				}
			});
		}		
	}
	
	/**
	 * Synchronized on this instance. The tracker flag is set even when no notification is posted.
	 */
	public synchronized void showLockedContentNotification() {		
		ZapTracker.getInstance().setLockedContentAvailable(true);

		// If Zap Launcher is not on top, we update the notification...
		if (!ZapUtils.isZapLauncherOnTop()) {			
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showUniversalNotification();					
				}
			});
		}	
	}
	
	/**
	 * Download status 1 marks failure. A separate error notification is shown only when the
	 * transaction carries a positive notifId, so it never uses the universal id 0.
	 */
	public void showErrorReceivingMediaNotification(BlastTransaction trans) {
		ZapTracker.getInstance().remove(trans);
		mHistoryHandler.setDownloadComplete(trans, 1);
		
		removeZapUniversalNotification();

			if (trans.notifId > 0) {
				showErrorNotification(
						mContext.getString(R.string.notif_error_media_transfer_ticker),
						mContext.getString(R.string.notif_error_media_transfer_title), 
						getErrorText(trans.error), 
						android.R.drawable.stat_notify_error, 
						trans.notifId);
			}
	}
	
	/**
	 * Upload counterpart of showErrorReceivingMediaNotification: status 1, and the error
	 * notification is shown only for a positive notifId.
	 */
	public void showErrorSendingMediaNotification(BlastTransaction trans) {
		ZapTracker.getInstance().remove(trans);
		mHistoryHandler.setUploadComplete(trans, 1);
		
		removeZapUniversalNotification();

			if (trans.notifId > 0) {
				showErrorNotification(
						mContext.getString(R.string.notif_error_media_transfer_ticker),
						mContext.getString(R.string.notif_error_media_transfer_title), 
						getErrorText(trans.error), 
						android.R.drawable.stat_notify_error, 
						trans.notifId);
			}
	}
	
	/**
	 * Only WIFI_ONLY_ALLOWED has its own text; every other error value gets the general text. A
	 * null error throws NullPointerException, because switching on a null enum does.
	 */
	private String getErrorText(BlastConstants.BlastError error) {
		String errorText;
		switch (error) {
		case WIFI_ONLY_ALLOWED:
			errorText = 
				mContext.getString(R.string.notif_error_media_transfer_wifi_only_text);
			break;
		default:
			errorText = 
				mContext.getString(R.string.notif_error_media_transfer_general_text);
		}
		
		return errorText;
	}
	
	/**
	 * Option bag read by showDetailedNotification. Fields a caller leaves unset keep Java defaults
	 * (null, 0, false), which means no buttons, no large icon and no big style. The button fields
	 * and the big styles take effect only on the API 16+ path.
	 */
	private static class NotifParams {
		public int notifId;
		public long timestamp;
		public String ticker;
		public String title;
		public String text;
		public String contentInfo;
		public int iconId;
		public Bitmap largeIcon;
		public Bitmap bigImage;
		public CharSequence bigText;
		public boolean persistent;
		public boolean showProgress;
		public int progressPct;
		public int leftButtonIcon;
		public String leftButtonLabel;
		public Intent leftButtonAction;
		public boolean leftButtonLaunchActivity;
		public int rightButtonIcon;
		public String rightButtonLabel;
		public Intent rightButtonAction;
		public boolean rightButtonLaunchActivity;
		public Intent notifAction;
		public boolean notifActionBroadcast;
		public boolean vibrate;
	}
	
	/**
	 * The id comes from getNotifId(userAccount), so a second notice for the same account replaces
	 * the first. Setting bigText to the text lets the expanded view on API 16+ show the full
	 * message.
	 */
	public synchronized void showAbuseActionNotification(final String userAccount, 
				final String title, final String text) {
		final NotifParams params = new NotifParams();
		params.notifId = getNotifId(userAccount);
		params.timestamp = System.currentTimeMillis();
		params.ticker = title;
		params.title = title;
		params.text = text;
		params.contentInfo = null;
		params.iconId = MediaUtils.getZapToastIconId();
		params.largeIcon = null;
		params.bigImage = null;
		params.bigText = text;
		setSupportIntent(params);
		params.persistent = false;
		params.showProgress = false;
		params.progressPct = 0;
		params.leftButtonIcon = 0;
		params.leftButtonLabel = null;
		params.leftButtonAction = null;
		params.leftButtonLaunchActivity = false;
		params.rightButtonIcon = 0;
		params.rightButtonLabel = null;
		params.rightButtonAction = null;
		params.rightButtonLaunchActivity = false;
		params.vibrate = false;
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showDetailedNotification(params);
			}
		});
	}

	/**
	 * The notifActionBroadcast value set here decides whether showDetailedNotification wraps
	 * notifAction as a broadcast or as an activity PendingIntent.
	 */
	private void setSupportIntent(NotifParams params) {
		// Full-feature app broadcasts to launch MotoCare; otherwise the
		// MotoCare URL is opened in a viewer activity.
		if (AppConfig.supportsFullFeature()) {
			params.notifAction = new Intent("com.motorola.gs.ACTION_LAUNCH_MOTOCARE");	
			params.notifActionBroadcast = true;
		} else {
			// The URL is read from resources and opened with a generic ACTION_VIEW intent.
			String url = mContext.getResources().getString(R.string.motocare_url);
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));

			params.notifAction = i;
			params.notifActionBroadcast = false;							
		}
	}
	
	/**
	 * A null MIME type gives the generic text, a video type gives the video text, and anything
	 * else gives the photo text. Each case uses a long toast with vibration. The null case sends
	 * exactly the receive-error string, which also triggers the failure broadcast in
	 * showToastMessage.
	 */
	public void showErrorReceivingMediaToast(final String mimeType) {
		if (mimeType == null) {
			showToastMessage(
					mContext.getString(R.string.toast_error_receiving_media), 
					android.R.drawable.stat_notify_error, 
					true, true);
		} else if (MediaUtils.isVideo(mimeType)) {
			showToastMessage(
					mContext.getString(R.string.toast_error_receiving_video), 
					android.R.drawable.stat_notify_error, 
					true, true);
		} else {
			showToastMessage(
					mContext.getString(R.string.toast_error_receiving_photo), 
					android.R.drawable.stat_notify_error, 
					true, true);
		}		
	}
	
	/**
	 * Same selection as for receiving. None of these texts is the receive-error string, so no
	 * broadcast follows.
	 */
	public void showErrorSendingMediaToast(final String mimeType) {
		if (mimeType == null) {
			showToastMessage(
					mContext.getString(R.string.toast_error_sending_media), 
					android.R.drawable.stat_notify_error, 
					true, true);
		} else if (MediaUtils.isVideo(mimeType)) {
			showToastMessage(
					mContext.getString(R.string.toast_error_sending_video), 
					android.R.drawable.stat_notify_error, 
					true, true);
		} else {
			showToastMessage(
					mContext.getString(R.string.toast_error_sending_photo), 
					android.R.drawable.stat_notify_error, 
					true, true);
		}	
	}
	
	/**
	 * The caller's intent is changed in place by adding the boolean extra before it goes inside
	 * the dialog intent. A null intent is passed on unchanged.
	 */
	public void showEnableLocationDialog(final Intent originalIntent) {		
		if (originalIntent != null) {
			originalIntent.putExtra("com.motorola.gs.EXTRA_RECOVER_USER_ACTION_INTENT", true);
		}
		
		showUserActionRequiredDialog(
				ActionType.ENABLE_LOCATION, originalIntent);
	}
	
	/**
	 * Same tagging as showEnableLocationDialog, but it opens the network-connection dialog.
	 */
	public void showConnectNetworkDialog(final Intent originalIntent) {
		if (originalIntent != null) {
			originalIntent.putExtra("com.motorola.gs.EXTRA_RECOVER_USER_ACTION_INTENT", true);
		}
		
		showUserActionRequiredDialog(
				ActionType.CONNECT_NETWORK, originalIntent);
	}
	
	/**
	 * Same tagging, for the Wi-Fi-only dialog type.
	 */
	public void showWifiOnlyNotConnectedDialog(final Intent originalIntent) {
		if (originalIntent != null) {
			originalIntent.putExtra("com.motorola.gs.EXTRA_RECOVER_USER_ACTION_INTENT", true);
		}
		
		showUserActionRequiredDialog(
				ActionType.CHANGE_WIFI_ONLY, originalIntent);
	}
	
	/**
	 * Same tagging, for the location-settings dialog type.
	 */
	public void showFixLocationSettingsDialog(final Intent originalIntent) {
		if (originalIntent != null) {
			originalIntent.putExtra("com.motorola.gs.EXTRA_RECOVER_USER_ACTION_INTENT", true);
		}
		
		showUserActionRequiredDialog(
				ActionType.FIX_LOCATION_SETTINGS, originalIntent);
	}
	
	public void showNetworkConnectionErrorDialog() {
		showDialogMessage(
				mContext.getString(R.string.dialog_title_no_connection), 
				mContext.getString(R.string.dialog_msg_network_error), 
				true);
	}
	
	public void showServerErrorDialog() {
		showDialogMessage(
				mContext.getString(R.string.dialog_title_server_error), 
				mContext.getString(R.string.dialog_msg_server_error), 
				true);
	}
	
	/**
	 * The cancel timeout is treated as milliseconds and turned into whole minutes by integer
	 * division, and it caps the estimate. Example: a timeout of 120000 gives 2, so an estimate of
	 * 5 shows 2 while an estimate of 1 stays 1. A timeout of 90000 truncates to 1.
	 */
	public void showSendEstimateTooLongActionDialog(final Intent cancelShareIntent, int estimateTimeMin,
			String mimeType) {
		long timeout = MediaUtils.isVideo(mimeType) ? 
				S.MEDIA_TRANSFER_CANCEL_TIMEOUT_VIDEO.read() : 
				S.MEDIA_TRANSFER_CANCEL_TIMEOUT_PHOTO.read();		
		int warningMaxTimeMin = (int) (timeout / 60000L);
		int timeMin = estimateTimeMin > warningMaxTimeMin ? warningMaxTimeMin 
				: estimateTimeMin;
		
		showCancelTransferActionDialog(ActionType.LONG_ESTIMATE_SEND,
				cancelShareIntent, timeMin);		
	}
	
	/**
	 * Same capping as the send variant, but it opens the receive dialog type.
	 */
	public void showReceiveEstimateTooLongActionDialog(final Intent cancelReceiveIntent, int estimateTimeMin,
			String mimeType) {
		long timeout = MediaUtils.isVideo(mimeType) ? 
				S.MEDIA_TRANSFER_CANCEL_TIMEOUT_VIDEO.read() : 
				S.MEDIA_TRANSFER_CANCEL_TIMEOUT_PHOTO.read();		
		int warningMaxTimeMin = (int) (timeout / 60000L);
		int timeMin = estimateTimeMin > warningMaxTimeMin ? warningMaxTimeMin 
				: estimateTimeMin;
		
		showCancelTransferActionDialog(ActionType.LONG_ESTIMATE_RECEIVE, 
				cancelReceiveIntent, timeMin);
	}
	
	/**
	 * No duration applies to this dialog type, so 0 is passed.
	 */
	public void showReceivingNotReadyActionDialog(final Intent cancelReceiveIntent) {
		showCancelTransferActionDialog(ActionType.NOT_READY_TAKING_LONG, 
				cancelReceiveIntent, 0);
	}
	
	public void showSendTakingTooLongActionDialog(final Intent cancelSendIntent,
			int elapsedTimeMin) {
		showCancelTransferActionDialog(ActionType.SEND_TAKING_TOO_LONG, 
				cancelSendIntent, elapsedTimeMin);
	}
	
	public void showReceiveTakingTooLongActionDialog(final Intent cancelReceiveIntent,
			int elapsedTimeMin) {
		showCancelTransferActionDialog(ActionType.RECEIVE_TAKING_TOO_LONG, 
				cancelReceiveIntent, elapsedTimeMin);
	}
	
	public void showCancelUploadTakingTooLongDialog() {
		showDialogMessage(
				mContext.getString(R.string.dialog_title_slow_connection), 
				mContext.getString(R.string.dialog_msg_slow_connection_cancel_send), 
				true);		
	
	}
	
	public void showCancelDownloadTakingTooLongNetworkDialog() {
		showDialogMessage(
				mContext.getString(R.string.dialog_title_slow_connection), 
				mContext.getString(R.string.dialog_msg_slow_connection_cancel_receive), 
				true);
	}
	
	public void showCancelDownloadTakingTooLongNotReadyDialog() {
		showDialogMessage(
				mContext.getString(R.string.dialog_title_sender_not_ready), 
				mContext.getString(R.string.dialog_msg_not_ready_cancel_receive), 
				true);
	}
	
	/**
	 * The sleep and cancel run on a new thread so the caller is not blocked; each call starts its
	 * own thread. Only an untagged notification with this id is cancelled.
	 */
	public void cancelNotification(final int notifId, final long delay) {
		Runnable task = new Runnable() {
			public void run() {
				SystemClock.sleep(delay);
				NotificationManager notifManager = getNotificationManager();
				notifManager.cancel(notifId);
			}
		};
		
		new Thread(task).start();
	}
	
	public void cancelNotification(int notifId) {
		cancelNotification(notifId, 0);
	}
	
	/**
	 * Unlike cancel(id), cancelAll also removes the tagged content notification.
	 */
	public void cancelAllNotifications() {
		NotificationManager notifManager = getNotificationManager();
		notifManager.cancelAll();
	}
	
	/**
	 * playRingtone blocks the calling thread for 500 ms after starting the sound.
	 */
	public void playSendingSound() {
		playRingtone(R.raw.send, 500);
	}
	
	/**
	 * Same as sending, with a 200 ms wait after the sound starts.
	 */
	public void playReceivingSound() {
		playRingtone(R.raw.receive, 200);
	}
	
	/**
	 * Runs on a fresh thread, so the caller returns at once.
	 */
	public void vibrate(final long duration) {
		Runnable task = new Runnable() {
			public void run() {
				Vibrator vibrator = (Vibrator) mContext.getSystemService(
						Context.VIBRATOR_SERVICE);

				vibrator.vibrate(duration);
			}
		};
		
		new Thread(task).start();
	}
	
	/**
	 * Also removes a progress dialog task that is still pending.
	 */
	public void dismissDialogsIfShowing() {
		cancelToast();
		dismissProgressDialog();
	}
	
	/**
	 * The first call for a key takes a new id from getNextNotificationId and stores it; later
	 * calls return the stored id. A null key throws NullPointerException from
	 * Hashtable.containsKey.
	 */
	public synchronized int getNotifId(final String key) {
		int newNotifId;
		
		if (mNotifIdMap.containsKey(key)) {
			newNotifId = mNotifIdMap.get(key);
		} else {
			newNotifId = getNextNotificationId();
			mNotifIdMap.put(key, newNotifId);
		}
		
		return newNotifId;
	}
	
	public synchronized int getNextNotificationId() {
		return Uid.getNext();
	}
	
	
	/**
	 * The content action is the dismiss broadcast for this id, and it is marked as a broadcast.
	 * Fields not set here keep their defaults, so there are no buttons, no big style and no
	 * vibration.
	 */
	private void showErrorNotification(String ticker, String title, String content,
			int smallIconId, int notificationId) {
		final NotifParams params = new NotifParams();
		params.notifId = notificationId;
		params.timestamp = System.currentTimeMillis();
		params.ticker = ticker;
		params.title = title;
		params.text = content;
		params.iconId = smallIconId;
		params.notifAction = getDismissIntent(notificationId);
		params.persistent = false;
		params.showProgress = false;
		params.notifActionBroadcast = true;
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showDetailedNotification(params);
			}
		});
	}
	
	/**
	 * Static helper that carries the id as an extra, so a receiver of the broadcast knows which
	 * notification it refers to.
	 */
	private static Intent getDismissIntent(int notificationId) {
		Intent dismissIntent = new Intent("com.motorola.gs.ACTION_DISMISS_NOTIFICATION");
		dismissIntent.putExtra(
				"com.motorola.gs.EXTRA_NOTIFICATION_ID", notificationId);
        return dismissIntent;
    }

	/**
	 * Every PendingIntent uses notifId as its request code, and FLAG_UPDATE_CURRENT refreshes the
	 * extras of a matching earlier one. A null notifAction is replaced by an empty Intent. A
	 * button is built only when it has both a label and an action.
	 */
	private void showDetailedNotification(final NotifParams params) {
		PendingIntent notifPendingIntent;

		if (params.notifActionBroadcast) {
			notifPendingIntent = 
					PendingIntent.getBroadcast(mContext, params.notifId, 
							params.notifAction == null ? new Intent() : params.notifAction, 
							PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			notifPendingIntent = 
					PendingIntent.getActivity(mContext, params.notifId, 
							params.notifAction == null ? new Intent() : params.notifAction, 
							PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		PendingIntent leftButtonPendingIntent = null;
		PendingIntent rightButtonPendingIntent = null;
		
		if (params.leftButtonLabel != null &&
			params.leftButtonAction != null) {
			if (params.leftButtonLaunchActivity) {
				leftButtonPendingIntent = 
						PendingIntent.getActivity(mContext, 
								params.notifId, params.leftButtonAction,
								PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				leftButtonPendingIntent = 
						PendingIntent.getBroadcast(mContext, 
								params.notifId, params.leftButtonAction,
								PendingIntent.FLAG_UPDATE_CURRENT);
			}
		}
		
		if (params.rightButtonLabel != null &&
			params.rightButtonAction != null) {
			if (params.rightButtonLaunchActivity) {
				rightButtonPendingIntent = 
						PendingIntent.getActivity(mContext, 
								params.notifId, params.rightButtonAction,
								PendingIntent.FLAG_UPDATE_CURRENT);
			} else {				
				rightButtonPendingIntent = 
						PendingIntent.getBroadcast(mContext, 
								params.notifId, params.rightButtonAction,
								PendingIntent.FLAG_UPDATE_CURRENT);				
			}
		}
		
		// Only the API 16+ path receives the button intents; the older path drops them.
		if (Build.VERSION.SDK_INT >= 16) {
			showDetailedNotificationJB(params, notifPendingIntent, 
					leftButtonPendingIntent, rightButtonPendingIntent);  
			return;
		}

		showDetailedNotificationICS(params, notifPendingIntent);
	}

	@SuppressLint("NewApi")
	private void showDetailedNotificationJB(final NotifParams params,
			PendingIntent notifPendingIntent,
			PendingIntent leftButtonPendingIntent,
			PendingIntent rightButtonPendingIntent) {
		// The delete intent fires a broadcast when the user dismisses the notification.
		Notification.Builder notifBuilder = new Notification.Builder(mContext)
			.setSmallIcon(params.iconId)
			.setTicker(params.ticker)
			.setContentTitle(params.title)
			.setContentText(params.text)
			.setContentIntent(notifPendingIntent)
			.setOngoing(params.persistent)
			.setDeleteIntent(getDeleteNotificationPendingIntent(params.notifId));
		
		if (leftButtonPendingIntent != null) {
			notifBuilder.addAction(params.leftButtonIcon, 
					params.leftButtonLabel, leftButtonPendingIntent);
		}
		
		if (rightButtonPendingIntent != null) {
			notifBuilder.addAction(params.rightButtonIcon, 
					params.rightButtonLabel, rightButtonPendingIntent);
		}
		
		if (params.largeIcon != null) {
			notifBuilder.setLargeIcon(params.largeIcon);
		}
		
		// A negative percentage gives an indeterminate bar; otherwise the value is shown out of
		// 100, so 40 shows as 40/100.
		if (params.showProgress) {
			if (params.progressPct < 0) {
				notifBuilder.setProgress(0, 0, true);
			} else {
				notifBuilder.setProgress(100, params.progressPct, false);
			}
		}
	
		if (params.contentInfo != null) {
			notifBuilder.setContentInfo(params.contentInfo);
		}
		
		NotificationManager notifManager = getNotificationManager();
		Notification notif;
		
		// A big picture takes precedence over big text; at most one expanded style is applied.
		if (params.bigImage != null) {
			notif = new Notification.BigPictureStyle(notifBuilder)
    					.bigPicture(params.bigImage)
    					.build();
		} else if (params.bigText != null) {
			notif = new Notification.BigTextStyle(notifBuilder)
					.bigText(params.bigText)
					.build();
		} else {
			notif = notifBuilder.build();
		}
		
		// A timestamp of 0 or less leaves the time the builder set.
		if (params.timestamp > 0) {
			notif.when = params.timestamp;
		}
		
		notify(notifManager, params, notif);
		
		// A 300 ms buzz after posting, only when the caller asked for it.
		if (params.vibrate) {
			((Vibrator) mContext.getSystemService(
					Context.VIBRATOR_SERVICE)).vibrate(300);
		}
	}

	/**
	 * Posts untagged under the caller's id, replacing any earlier notification with that id.
	 */
	private void notify(NotificationManager notifManager, 
			final NotifParams params, Notification notif) {
		notifManager.notify(params.notifId, notif);
	}

	/**
	 * Request code is the notification id, with flags 0, so each notification id gets its own
	 * delete PendingIntent.
	 */
	private PendingIntent getDeleteNotificationPendingIntent(int notificationId) {
	    Intent i = new Intent("com.motorola.gs.ACTION_NOTIFICATION_DELETE_INTENT");
	    i.putExtra("com.motorola.gs.EXTRA_NOTIFICATION_ID", notificationId);
	    
	    return PendingIntent.getBroadcast(mContext, notificationId, i, 0);
	}
	
	/**
	 * Support-library path for platforms below API 16. It has no action buttons and no expanded
	 * styles; otherwise the builder calls match the API 16+ path.
	 */
	private void showDetailedNotificationICS(final NotifParams params,
			PendingIntent notifPendingIntent) {
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(mContext)
			.setSmallIcon(params.iconId)
			.setTicker(params.ticker)
			.setContentTitle(params.title)
			.setContentText(params.text)
			.setContentIntent(notifPendingIntent)
			.setOngoing(params.persistent)
			.setDeleteIntent(getDeleteNotificationPendingIntent(params.notifId));

		if (params.largeIcon != null) {
			notifBuilder.setLargeIcon(params.largeIcon);
		}
		
		if (params.showProgress) {
			if (params.progressPct < 0) {
				notifBuilder.setProgress(0, 0, true);
			} else {
				notifBuilder.setProgress(100, params.progressPct, false);
			}
		}
	
		if (params.contentInfo != null) {
			notifBuilder.setContentInfo(params.contentInfo);
		}
		
		NotificationManager notifManager = getNotificationManager();
		Notification notif = notifBuilder.build();
		
		if (params.timestamp > 0) {
			notif.when = params.timestamp;
		}
		
		notify(notifManager, params, notif);
		
		if (params.vibrate) {
			((Vibrator) mContext.getSystemService(
					Context.VIBRATOR_SERVICE)).vibrate(300);
		}
	}
	
	/**
	 * Synchronized and cancels the previous toast first, so toasts replace one another instead of
	 * queueing. The toast is centred on screen.
	 */
	private synchronized void showToast(View toastView, boolean durationLong) {	
		cancelToast();
		
		mToast = new Toast(mContext);		
		mToast.setDuration(durationLong ? 
				Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		mToast.setGravity(Gravity.CENTER,  0, 0);
		mToast.setView(toastView);
		mToast.show();
	}
	
	/**
	 * Vibrates for 400 ms at once, then starts the dialog 300 ms later. MULTIPLE_TASK together
	 * with NEW_TASK lets each call open its own task instead of reusing an existing one.
	 */
	private void showUserActionRequiredDialog(
			final ActionType actionType, final Intent originalIntent) {
		((Vibrator) mContext.getSystemService(
				Context.VIBRATOR_SERVICE)).vibrate(400);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cancelToast();

				if (getProgressDialogFlag()) {
					// If we were previously showing a progress dialog,
					// we need to dismiss it (e.g. we were showing
					// "Logging in ..." and an error occurred.
					dismissProgressDialog();
				}

				Intent intent = new Intent(mContext, DialogUserActionRequired.class);
				intent.putExtra("com.motorola.gs.EXTRA_DIALOG_USER_ACTION_TYPE", actionType);
				intent.putExtra("com.motorola.gs.EXTRA_ORIGINAL_INTENT", originalIntent);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
								Intent.FLAG_ACTIVITY_MULTIPLE_TASK);						

				mContext.startActivity(intent);
			}
		}, 300);

	}
	
	private void showCancelTransferActionDialog(
			final ActionType actionType, final Intent originalIntent,
			final int estimateTimeMin) {
		// Only the five cancel-transfer types are accepted. Any other type throws before any
		// vibration or posting happens.
		if (actionType != ActionType.LONG_ESTIMATE_SEND && 
			actionType != ActionType.LONG_ESTIMATE_RECEIVE &&
			actionType != ActionType.NOT_READY_TAKING_LONG &&			
			actionType != ActionType.SEND_TAKING_TOO_LONG &&
			actionType != ActionType.RECEIVE_TAKING_TOO_LONG) {
			throw new IllegalArgumentException("showCancelTransferActionDialog - Invalid action type.");
		}

		((Vibrator) mContext.getSystemService(
				Context.VIBRATOR_SERVICE)).vibrate(400);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cancelToast();

				if (getProgressDialogFlag()) {
					// If we were previously showing a progress dialog,
					// we need to dismiss it (e.g. we were showing
					// "Logging in ..." and an error occurred.
					dismissProgressDialog();
				}
	
				Intent intent = new Intent(mContext, DialogUserActionRequired.class);
				intent.putExtra("com.motorola.gs.EXTRA_DIALOG_USER_ACTION_TYPE", actionType);
				intent.putExtra("com.motorola.gs.EXTRA_ORIGINAL_INTENT", originalIntent);
				// The minutes value is passed in an extra alongside the action type and the
				// caller's intent.
				intent.putExtra("com.motorola.gs.EXTRA_ESTIMATE_TRANSF_DURATION", estimateTimeMin);				
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
								Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				mContext.startActivity(intent);
			}
		}, 300);
	}

	/**
	 * Synchronized so it does not interleave with showToast replacing mToast.
	 */
	private synchronized void cancelToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}
	
	/**
	 * Synchronized accessors make a write on one thread visible to a read on another.
	 */
	private synchronized void setProgressDialogFlag(boolean value) {
		mShowingProgressDialog = value;
	}
	
	private synchronized boolean getProgressDialogFlag() {
		return mShowingProgressDialog;
	}	
	
	/**
	 * Broadcast without a permission. It finishes the current dialog activity whatever it is
	 * showing.
	 */
	private void finishCurrentDialogActivity() {		
		Intent intent = new Intent("com.motorola.gs.ACTION_FINISH_DIALOG_ACTIVITY");
		mContext.sendBroadcast(intent);
	}

	/**
	 * Uses a different action from finishCurrentDialogActivity, so dismissProgressDialog leaves
	 * user-action dialogs open.
	 */
	public void dismissUserActionDialogs() {
		Intent intent = new Intent("com.motorola.gs.ACTION_FINISH_USER_ACTION_DIALOG_ACTIVITY");
		mContext.sendBroadcast(intent);
	}
	
	private void playRingtone(int ringtoneIdentifier, long waitAfter) {
		Uri ringtoneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE  
				+ "://" + mContext.getPackageName() + "/" + ringtoneIdentifier);
		Ringtone ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);		
		
		if (ringtone != null) {
			ringtone.play();
		}
		
		if (waitAfter > 0) {
			SystemClock.sleep(waitAfter);
		}
	}	

	/**
	 * Skipped while the app is in the foreground or the ZzHandler zone is active. It is posted
	 * with ZAP_CONTENT_TAG, so it sits beside the untagged universal notification that shares id
	 * 0.
	 */
	private void showZapContentNotification() {
		if (ZapUtils.isZapAppOnTop() || 
				ZzHandler.getInstance().isZoneActive()) {
			// Don't show any notification if Zap App is on top 
			// or Z-Zone is currently active.
			return;
		}
				
		Bitmap bm = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.ic_zap_toast_receive); 

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
									 				.setSmallIcon(R.drawable.ic_zap_toast_receive)
									 				.setLargeIcon(bm)
									 				.setContentTitle(mContext.getString(R.string.app_name))
									 				.setContentText(mContext.getString(
									 						R.string.notif_msg_photos_or_videos_are_waiting));
		
		Intent intent = ZapUtils.getStartZapIntent();
		
		PendingIntent contentIntent = PendingIntent.getActivity(
				mContext.getApplicationContext(), ZAP_CONTENT_NOTIFICATION_ID,
				intent, 0);
		
		builder.setContentIntent(contentIntent);		
		NotificationManager man = getNotificationManager();
		
		man.notify(ZAP_CONTENT_TAG, ZAP_CONTENT_NOTIFICATION_ID, builder.build());		
	}	
	
	/**
	 * The universal notification is cancelled only once the history handler reports no transfers
	 * in progress. The tagged content notification is not affected.
	 */
	private void removeZapUniversalNotification() {
		if (!mHistoryHandler.hasTransfersInProgress()) {
			NotificationManager man = getNotificationManager();
			man.cancel(ZAP_CONTENT_NOTIFICATION_ID);	
		}
	}
}
