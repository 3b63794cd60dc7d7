package com.motorola.zap.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.widget.Toast;

import com.motorola.zap.App;
import com.motorola.zap.BlastConstants;
import com.motorola.zap.R;
import com.motorola.zap.dialogs.DialogMessageActivity;
import com.motorola.zap.ui.DroidBlastLauncher;
import com.motorola.zap.ui.ReportAbuseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic utility functions.
 */
public class ZapUtils {
    private static final String TAG = LogUtils.PREFIX + "ZapUtils";

    private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;

    /**
     * The path is built once at class load, so a later change of the storage location is not
     * picked up.
     */
    private static final String ZAP_CAMERA_STORAGE = Environment.getExternalStorageDirectory()
            + "/dcim/";

    /**
     * Intent to view an image or video.
     */
    public static void viewImage(Context context, String filePath) {
        String mimeType = MediaUtils.getMimeTypeFromFileName(filePath);

        // If file has been removed, don't attempt to open
        if (!new File(filePath).exists()) {
            if (DBG)
                Log.d(TAG, "File was removed.");
            Toast.makeText(context, R.string.media_has_been_deleted, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Uri uri;
            // Anything whose mime type is not video is resolved as an image.
            if (MediaUtils.isVideo(mimeType)) {
                uri = MediaUtils.getVideoContentUri(context, filePath);
            } else {
                uri = MediaUtils.getImageContentUri(context, filePath);
            }

            // Fallback, if for some reason, we can't get content uri, use file path.
            if (uri == null) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Could not find Content URI for this file - using file path");
                }
                // The file URI is used only when no content URI was found for the path.
                uri = Uri.fromFile(new File(filePath));
            }

            if (DBG)
                Log.d(TAG, "Content URI: " + uri.toString());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            context.startActivity(intent);
        }
    }

    /**
     * Opens the report abuse screen for the given shared file.
     * @param fromId sender id
     * @param filePath path of the reported file
     * @param shareId server share id
     */
    public static void reportImage(Context context, final String fromId, final String filePath,
            final String shareId) {
        Intent intent = new Intent(context, ReportAbuseActivity.class);
        // The caller may not be an activity, so start in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.motorola.gs.EXTRA_SERVER_SHARE_ID", shareId);
        intent.putExtra("com.motorola.gs.EXTRA_FROM_ID", fromId);
        intent.putExtra("com.motorola.gs.EXTRA_REPORT_FILE_PATH", filePath);
        intent.putExtra("com.motorola.gs.EXTRA_REPORT_MIMETYPE",
                MediaUtils.getMimeTypeFromFileName(filePath));
        intent.putExtra("com.motorola.gs.EXTRA_REPORT_TIMESTAMP",
                String.valueOf(System.currentTimeMillis()));
        context.startActivity(intent);
    }

    /**
     * We use the system gallery program to select images, skipping the documents UI and the
     * com.motorola.vmm package.
     * @param type mime type
     * @return An intent that can be used to invoke the gallery activity, or null if no
     *         activities could be queried.
     */
    public static Intent getSystemGalleryPickerIntent(Context context, String type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setDataAndType(null, type);

        final PackageManager pm = context.getPackageManager();
        // Only activities that accept CATEGORY_DEFAULT are considered.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Without a matching system package the intent is returned unrestricted
        Intent galleryIntent = intent;
        // A null query result yields null. An empty list leaves the loop unused and returns the
        // intent with no package set.
        if (list == null) {
            galleryIntent = null;
        } else {
            for (ResolveInfo r : list) {
                ApplicationInfo app;
                try {
                    // These two packages are skipped before the system-flag check, so they are
                    // never chosen even when they are system apps.
                    if (r.activityInfo.packageName.equalsIgnoreCase("com.android.documentsui")
                            || r.activityInfo.packageName.equalsIgnoreCase("com.motorola.vmm")) {
                        continue;
                    }
                    app = pm.getApplicationInfo(r.activityInfo.packageName, 0 /* basic */);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                // The first system package in query order wins. galleryIntent is the same object
                // as intent, pinned to that package.
                if (app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    intent.setPackage(r.activityInfo.packageName);
                    galleryIntent = intent;
                    break;
                }
            }

        }
        return galleryIntent;
    }

    /**
     * Get file path for photos taken in the Zap Camera. These photos are placed in a zap directory.
     * @param fileName assigned name of the file
     * @return photo file path
     */
    public static String getZapCameraFilePath(String fileName) {
        String zapCameraPath = null;

        File zapCameraDir = getZapCameraDir();

        // Create the file path
        if (zapCameraDir != null) {
            // fileName is appended with no separator, so it needs its own leading "/". For
            // example, "/a.jpg" gives ".../dcim/zap/a.jpg".
            zapCameraPath = zapCameraDir.getAbsolutePath() + fileName;
            File zapCameraFile = new File(zapCameraPath);

            try {
                if (DBG)
                    Log.d(TAG, "Creating File: " + zapCameraPath);
                // createNewFile returns false for a file that already exists. That case still
                // succeeds, because existence is checked below.
                zapCameraFile.createNewFile();
            } catch (Exception e) {
                // If the file cannot be created, no path is returned
                return null;
            }

            if (!zapCameraFile.exists()) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "ERROR - Could not create file");
                }
                zapCameraPath = null;
            } else {
                if (DBG)
                    Log.d(TAG, "File successfully created");
            }
        }
        return zapCameraPath;
    }

    /**
     * @return Get the directory used to store Zap Camera images
     */
    public static File getZapCameraDir() {
        File zapCameraDir = null;
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, including read-only, yields null.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // Storage is not available.
        } else {
            // File collapses the doubled "/" between "dcim/" and "/zap".
            zapCameraDir = new File(ZAP_CAMERA_STORAGE + "/zap");

            // mkdirs returns false when the directory already exists, so exists() is checked as
            // well.
            if (zapCameraDir.mkdirs() || zapCameraDir.exists()) {
                // Directory created successfully!
            } else {
                // Unable to create the directory to store media
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Could not create Zap Camera directory");
                }
                zapCameraDir = null;
                return zapCameraDir;
            }
        }
        return zapCameraDir;
    }

    /**
     * Collects the installed system packages whose name ends in ".camera" and only returns the
     * default package if it is the only one.
     *
     * @return default camera package
     */
    public static String getDefaultCameraPackage(Context context) {
        final PackageManager manager = context.getPackageManager();
        String defaultCameraPackage;

        // Builds a list of default camera applications
        List<String> systemCameraPackages = new ArrayList<String>();
        // Each installed package is queried again for its flags, so the cost grows with the number
        // of installed apps.
        List<PackageInfo> pkgInfoList = manager.getInstalledPackages(0);
        for (PackageInfo pkgInfo : pkgInfoList) {
            ApplicationInfo app;
            try {
                app = manager.getApplicationInfo(pkgInfo.packageName, 0 /* basic */);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            if (app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                // This is a system package
                if (pkgInfo.packageName.toLowerCase().endsWith(".camera")) {
                    if (DBG) Log.d(TAG, "System camera package: " + pkgInfo.packageName);
                    systemCameraPackages.add(pkgInfo.packageName);
                }
            }
        }

        // If there is only one default camera app, return that camera app
        if (systemCameraPackages.size() == 1) {
            defaultCameraPackage = systemCameraPackages.get(0);
        } else {
            // Could not determine default camera application
            if (DBG) Log.d(TAG, "Default camera package not determined");
            defaultCameraPackage = null;
        }
        return defaultCameraPackage;
    }

    /**
     * @return true if Zap App is on the top activity
     */
    public static boolean isZapAppOnTop() {
        boolean isZapAppOnTop = false;
        final int MAX_TASKS = 1;
        ActivityManager am = (ActivityManager) App.getContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        // Only the most recent task is examined. Here its root (base) activity decides, so the
        // result is true even when another app's activity sits on top within that task.
        List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks(MAX_TASKS);
        if (tasks != null && tasks.size() != 0) {
            ActivityManager.RunningTaskInfo info = tasks.get(0);
            if (info.baseActivity.getPackageName().equals(App.getContext().getPackageName())) {
                isZapAppOnTop = true;
            }
        }

        return isZapAppOnTop;
    }

    /**
     * @return true if Zap App Front Page is on the top activity
     */
    public static boolean isZapLauncherOnTop() {
        boolean isZapLauncherOnTop = false;
        final int MAX_TASKS = 1;
        ActivityManager am = (ActivityManager) App.getContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > tasks = am.getRunningTasks(MAX_TASKS);
        if (tasks != null && tasks.size() != 0) {
            ActivityManager.RunningTaskInfo info = tasks.get(0);
            final String activityShortName = App.getContext().getPackageName()
                    + "/.ui.DroidBlastLauncher";
            // Here the task's top activity decides, and it must be exactly the launcher class.
            if (info.topActivity.flattenToShortString().equals(activityShortName)) {
                isZapLauncherOnTop = true;
            }
        }

        return isZapLauncherOnTop;
    }

    /**
     * Launches the Zap Application. Note that the intent clears the top of the task.
     */
    public static void startZapApp() {
        Intent intent = getStartZapIntent();
        App.getContext().startActivity(intent);
    }

    /**
     * @return start intent to launch the zap app
     */
    public static Intent getStartZapIntent() {
        Intent intent = new Intent(App.getContext(), DroidBlastLauncher.class);
        // NEW_TASK is needed because the application context is not an activity. CLEAR_TOP drops
        // any activities above an existing launcher instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /**
     * Converts dip to pix by applying dimension unit. 1 - Corresponds to
     * TypedValue.COMPLEX_UNIT_DIP
     *
     * @return pixels
     */
    public static int dipToPix(Context ctx, int dip) {
        // The float result is truncated, not rounded. For example, 3 dip at density 1.5 is 4.5,
        // which becomes 4 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Shows a dialog warning about data usage.
     */
    public static void showDataWarningDialog() {
        Intent dialog = new Intent(App.getContext(), DialogMessageActivity.class);
        dialog.putExtra("com.motorola.gs.EXTRA_DIALOG_MESSAGE", App.getContext().getString(
                R.string.zz_data_warning));
        // NEW_TASK is needed because the dialog is started from the application context.
        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getContext().startActivity(dialog);
    }

}
