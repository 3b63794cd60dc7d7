/*
 * Typed, named application settings stored in the private SharedPreferences file "blast-pref".
 * Each S constant ties a key, a default value and a handler for one value type; read and write
 * hand off to that handler, which opens the preference file on each call and uses the matching
 * typed getter or setter, falling back to the default when the key is absent. Building an S also
 * registers it in a static map under its lower-cased key, so forName finds a setting from text
 * regardless of case and valueOf turns text into that setting's type. Static fields initialize in
 * textual order, so the map and handlers are ready before the constants below are built.
 */
package com.motorola.zap;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.motorola.zap.instrumentation.CheckinManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances are created only through the private constructor, so the constants declared in this
 * class are the complete set of settings.
 */
public class S<T> {

    /**
     * Filled by the constructor while the class initializes. It must stay declared above the
     * constants, because a null map there would make every constructor call throw. Two names that
     * differ only in case share one entry, and the later registration replaces the earlier.
     */
    private static Map<String,S<? extends Object>> sNameMap = new HashMap<String, S<? extends Object>>();

    /**
     * Key passed to SharedPreferences, which compares keys case-sensitively even though forName
     * does not. A null name leaves this and the next two fields null and skips registration.
     */
    public String  name = null;
    /**
     * Returned by read when the key has never been written. For the Integer, Boolean, Long and
     * Float handlers it is unboxed, so it must not be null.
     */
    public T defaultValue = null;
    /**
     * Picks the storage type. All settings of one value type share a single handler instance.
     */
    public SettingHandler<T> handler = null;

    /* Handlers */

    private interface SettingHandler<T> {
        /**
         * Interface fields are implicitly static and final, so every handler reads and writes the
         * same preference file.
         */
        static final String PREF_FILE_NAME = "blast-pref";
        /**
         * Returns the stored value, or s.defaultValue when the key is absent.
         */
        T read(S<T> s);
        void write(S<T> s, T value);
        /**
         * Parses text into T without touching storage.
         */
        T valueOf(String s);
    }

    /**
     * Both methods synchronize on this one handler object. Integer reads and writes therefore run
     * one at a time, but they do not lock against handlers of other types.
     */
    static private SettingHandler<Integer> sIntegerHandler = new SettingHandler<Integer>() {
        @Override
        public synchronized Integer read(S<Integer> s) {
            SharedPreferences sharedPref = App.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            // getInt unboxes the default. If the key was stored with another type,
            // SharedPreferences throws ClassCastException instead of returning the default.
            return sharedPref.getInt(s.name, s.defaultValue);
        }
        @Override
        public synchronized void write(S<Integer> s, Integer value) {
            SharedPreferences sharedPref = App.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            Editor editor = sharedPref.edit();
            // Unboxes value, so a null value throws NullPointerException before anything is
            // stored.
            editor.putInt(s.name, value);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background. A later read in this process sees the new value, but no disk error is
            // reported.
            editor.apply();
        }
        @Override
        public Integer valueOf(String s) {
            // Throws NumberFormatException for non-numeric or out-of-range text. For example, "20"
            // gives 20.
            return Integer.valueOf(s);
        }
    };

    static private SettingHandler<Boolean> sBooleanHandler = new SettingHandler<Boolean>() {
        @Override
        public synchronized Boolean read(S<Boolean> s) {
            SharedPreferences sharedPref = App.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            // As with the Integer handler, a key stored with another type throws instead of
            // falling back to the default.
            return sharedPref.getBoolean(s.name, s.defaultValue);
        }
        @Override
        public synchronized void write(S<Boolean> s, Boolean value) {
            SharedPreferences sharedPref = App.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            Editor editor = sharedPref.edit();
            editor.putBoolean(s.name, value);
            editor.apply();
        }
        @Override
        public Boolean valueOf(String s) {
            // Returns true only for "true" in any letter case. Any other text, including null,
            // gives false and never throws.
            return Boolean.valueOf(s);
        }
    };

    static private SettingHandler<Long> sLongHandler = new SettingHandler<Long>() {
        @Override
        public synchronized Long read(S<Long> s) {
            SharedPreferences sharedPref = App.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            // Long keys are read with getLong, so a value written as an Integer under the same key
            // would not be read back as a Long.
            return sharedPref.getLong(s.name, s.defaultValue);
        }
        @Override
        public synchronized void write(S<Long> s, Long value) {
            SharedPreferences sharedPref = App.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            Editor editor = sharedPref.edit();
            editor.putLong(s.name, value);
            editor.apply();
        }
        @Override
        public Long valueOf(String s) {
            // Accepts plain decimal text such as "120000". Text with an L suffix or a decimal
            // point throws NumberFormatException.
            return Long.valueOf(s);
        }
    };


    static private SettingHandler<Float> sFloatHandler = new SettingHandler<Float>() {
        @Override
        public synchronized Float read(S<Float> s) {
            SharedPreferences sharedPref = App.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            // Float keys are read with getFloat, so values such as 6.0f and 1.55f keep float
            // precision.
            return sharedPref.getFloat(s.name, s.defaultValue);
        }
        @Override
        public synchronized void write(S<Float> s, Float value) {
            SharedPreferences sharedPref = App.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            Editor editor = sharedPref.edit();
            editor.putFloat(s.name, value);
            editor.apply();
        }
        @Override
        public Float valueOf(String s) {
            // Accepts text such as "1.55" or "6". Text that is not a number throws
            // NumberFormatException.
            return Float.valueOf(s);
        }
    };

    static private SettingHandler<String> sStringHandler = new SettingHandler<String>() {
        @Override
        public synchronized String read(S<String> s) {
            SharedPreferences sharedPref = App.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            // Unlike the other handlers, nothing is unboxed here, so a null default or a null
            // written value passes through unchanged.
            return sharedPref.getString(s.name, s.defaultValue);
        }
        @Override
        public synchronized void write(S<String> s, String value) {
            SharedPreferences sharedPref = App.getContext().getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            Editor editor = sharedPref.edit();
            editor.putString(s.name, value);
            editor.apply();
        }
        @Override
        public String valueOf(String s) {
            // Text is already the stored type, so it is returned as given.
            return s;
        }
    };

    /* Constructor */

    private S(String name, T defaultValue, SettingHandler<T> handler) {
        // Lowering the name here and in forName uses the same default-locale rules. For example,
        // "ShareDistance" registers as "sharedistance", and forName("SHAREDISTANCE") finds it.
        if (name != null) {
            this.name         = name;
            this.defaultValue = defaultValue;
            this.handler      = handler;
            sNameMap.put(name.toLowerCase(), this);
        }
    }

    /**
     * Reads from storage on every call; no value is cached in this object.
     */
    public T read() {
        return handler.read(this);
    }

    /**
     * Goes through the type-specific handler, so the value is stored under name with that
     * handler's putter.
     */
    public void write(T value) {
        handler.write(this, value);
    }

    /**
     * Used with forName, this converts text for a setting found by name. For example,
     * forName("pinsize").valueOf("6") yields the Integer 6 without storing it.
     */
    public T valueOf(String s) {
        return handler.valueOf(s);
    }

    static public S<? extends Object> forName(String name) {
        // Null input and unknown names both return null, so callers must check the result.
        return (name == null) ? null : sNameMap.get(name.toLowerCase());
    }

    /**
     * List of different settings maintained within the application
     * Any additions to this list, shall be updated here
     */

    public static final S<Integer> SETTINGS_VERSION     =   new S<Integer>("settingsVersion",    1, sIntegerHandler);
    /**
     * Each constant built here is registered in sNameMap as a side effect of its constructor.
     */
    public static final S<Boolean> FEATURE_ENABLED      =   new S<Boolean>("featureEnabled",     true, sBooleanHandler);
    public static final S<Boolean> CONTROL_ACCESS       =   new S<Boolean>("sharePrivacy",       false, sBooleanHandler);
    /**
     * The number is kept as the text "0" with the String handler, so callers parse it themselves.
     */
    public static final S<String>  USE_CONNECTION_TYPE  =   new S<String>("useConnectionType",   String.valueOf(0), sStringHandler);
    /**
     * The default is taken from a ModalityHelper constant and converted to text once, when the
     * class initializes.
     */
    public static final S<String>  MODALITY_TYPE        =   new S<String>("modalityType",        String.valueOf(ModalityHelper.MODALITY_TYPE_NETWORK_LOCATION), sStringHandler);
    public static final S<Boolean> PRIVACY_AGREED       =   new S<Boolean>("privacyAgreed",      false, sBooleanHandler);
    public static final S<String>  MODALITY_STATE       =   new S<String> ("modalityState",      "MODALITY_NONE", sStringHandler);
    public static final S<String>  RECEIVE_SELF_SHARE   =   new S<String> ("receiveSelfShare",   String.valueOf(0), sStringHandler);
    /**
     * The default host is computed by a UrlHelper call while this class initializes and then stays
     * fixed for this constant.
     */
    public static final S<String>  SERVER_HOST          =   new S<String> ("serverHost",         UrlHelper.getDefaultServerHost(), sStringHandler);
    public static final S<Boolean> FIRST_APP_LAUNCH     =   new S<Boolean>("firstAppLaunch",     true, sBooleanHandler);
    public static final S<Boolean> FIRST_SWIPE          =   new S<Boolean>("firstSwipe",         true, sBooleanHandler);
    public static final S<Boolean> LAST_SWIPE_DOWN_SUCCESS =   new S<Boolean>("last_swipe_down",   false, sBooleanHandler);
    public static final S<Boolean> LAST_SWIPE_DOWN_EVENT_FAILED =   new S<Boolean>("last_swipe_down_failed",   true, sBooleanHandler);
    public static final S<Boolean> LAST_SWIPE_UP_SUCCESS = new S<Boolean>("last_swipe_up", false, sBooleanHandler);
    public static final S<Boolean> SWIPE_DOWN_TUTORIAL_SHOWN = new S<Boolean>("swipe_down_tutorial_shown",   false, sBooleanHandler);
    public static final S<Boolean> SWIPE_UP_HINT_TO_BE_SHOWN = new S<Boolean>("swipe_up_hint_to_be_shown", false, sBooleanHandler);
    public static final S<Long>    LAST_ACTION_TIME     =   new S<Long>("lastActionTime",   0L, sLongHandler);
    public static final S<String>  GOOGLE_ACCOUNT       =   new S<String> ("googleAccount",      "", sStringHandler);
    /**
     * The empty-string default is what read returns until something is written.
     */
    public static final S<String>  IMEI                 =   new S<String> ("imei",  "", sStringHandler);
    /**
     * 120000, in the same millisecond terms that the cancel timeouts below spell out, is two
     * minutes.
     */
    public static final S<Long>    ZZ_SHARED_INVITE_TIMEOUT  = new S<Long>("zzSharedInviteTimeout",  120000L, sLongHandler);
    public static final S<Integer> ZZ_LEAVE_TRACKER_ATTEMPTS = new S<Integer>("zzLeaveTrackerAttempts",  0, sIntegerHandler);
    public static final S<Boolean> ZZ_CAMERA_AUTO_SHARE_ENABLED = new S<Boolean>("zzCameraAutoShareEnabled",  true, sBooleanHandler);
    public static final S<Boolean> ZZ_POLLING_ENABLED = new S<Boolean>("zzPollingEnabled",  true, sBooleanHandler);
    /**
     * The default comes from a CheckinManager call made once during class initialization.
     */
    public static final S<Boolean> SEND_GOOGLE_ANALYTICS_REPORTS        =   new S<Boolean>("sendGoogleAnalyticsReports", CheckinManager.getDefaultSendGoogleCheckinReports(), sBooleanHandler);

    // Location Settings
    public static final S<Long>    LOCATION_MAX_AGE_WALKING    = new S<Long>("locationMaxAgeWalking", 60000L, sLongHandler);
    public static final S<Long>    LOCATION_MAX_AGE_RUNNING    = new S<Long>("locationMaxAgeRunning", 30000L, sLongHandler);
    public static final S<Long>    LOCATION_MAX_AGE_VEHICLE    = new S<Long>("locationMaxAgeVehicle", 10000L, sLongHandler);
    /**
     * 20*60000L is 1,200,000. The L makes the product long arithmetic.
     */
    public static final S<Long>    LOCATION_MAX_AGE_MODALITY_NONE = new S<Long>("locationMaxAgeModalityNone", 20*60000L, sLongHandler);
    public static final S<Long>    LOCATION_MAX_AGE_NO_MODALITY = new S<Long>("locationMaxAgeNoModality", 5*60000L, sLongHandler);

    /**
     * 2*60*60000L is 7,200,000, which is two hours in milliseconds. The vehicle entry below uses 3
     * hours, or 10,800,000.
     */
    public static final S<Long>    REG_MODALITY_SH_WALKING_EXPIRE = new S<Long>("regModalityShWalkingExpire", 2*60*60000L, sLongHandler);
    public static final S<Long>    REG_MODALITY_SH_RUNNING_EXPIRE = new S<Long>("regModalityShRunningExpire", 2*60*60000L, sLongHandler);
    public static final S<Long>    REG_MODALITY_SH_VEHICLE_EXPIRE = new S<Long>("regModalityShVehicleExpire", 3*60*60000L, sLongHandler);
    public static final S<Long>    REG_MODALITY_SH_START_DURATION = new S<Long>("regModalityShStartDuration", 60000L, sLongHandler);
    public static final S<Long>    REG_MODALITY_SH_END_DURATION = new S<Long>("regModalityShEndDuration", 60000L, sLongHandler);

    public static final S<Long>    MODALITY_LOC_UPDATES_INTERVAL       = new S<Long>("modalityLocUpdatesInterval", 120000L, sLongHandler);
    public static final S<Long>    MODALITY_LOC_SHORT_UPDATES_INTERVAL = new S<Long>("modalityLocShortUpdatesInterval", 20000L, sLongHandler);
    /**
     * This and the next value are stored as floats with getFloat and putFloat.
     */
    public static final S<Float>   MODALITY_LOC_MIN_SPEED_VEHICLE   = new S<Float>("modalityLocMinSpeedVehicle",   6.0f, sFloatHandler);
    public static final S<Float>   MODALITY_LOC_MIN_SPEED_MOVING    = new S<Float>("modalityLocMinSpeedMoving",    2.0f, sFloatHandler);
    /**
     * 3*60*60000L is 10,800,000, the same value as the vehicle registration expiry above.
     */
    public static final S<Long>    MODALITY_LOC_REG_EXPIRE             = new S<Long>("modalityLocRegExpire", 3*60*60000L, sLongHandler);

    public static final S<Long>    LOCATION_RETRY_MAX_TIME_SETTINGS_DISABLED = new S<Long>("locationRetryMaxTimeSettingsDisabled", 15000L, sLongHandler);
    public static final S<Long>    LOCATION_RETRY_MAX_TIME_SETTINGS_ENABLED  = new S<Long>("locationRetryMaxTimeSettingsEnabled", 30000L, sLongHandler);

    public static final S<Float>   KNOWN_LOCATION_REQUIRED_ACCURACY = new S<Float>("knownLocationRequiredAccuracy",      500.0f, sFloatHandler);
    public static final S<Long>    LOCATION_UPDATE_DURATION  = new S<Long>("locationUpdateDuration", 30000L, sLongHandler);

    public static final S<Long>    USE_GPS_FOR_MODALITY_TIME_WINODW  = new S<Long>("useGpsForModalityTimeWindow", 60*60000L, sLongHandler);

    public static final S<Boolean> USE_GPS_ON_SCREEN_ON  = new S<Boolean>("useGpsOnScreenOn", false, sBooleanHandler);
    /**
     * Stores an enum ordinal, so the stored integer's meaning depends on the declaration order of
     * that enum. Reordering its constants would change what existing stored values mean.
     */
    public static final S<Integer> USE_GPS_ON_MODALITY_CHANGE  = new S<Integer>("useGpsOnModalityChange", BlastConstants.USE_GPS_ON_MODALITY_CHANGE.ordinal(), sIntegerHandler);

    //Connection Settings
    public static final S<Integer> REQUEST_CONNECTION_TIMEOUT = new S<Integer>("requestConnectionTimeout", 10000, sIntegerHandler);
    /**
     * These timeouts are Integer settings, unlike most durations here, which are Long.
     */
    public static final S<Integer> REQUEST_SOCKET_READ_TIMEOUT = new S<Integer>("requestSocketReadTimeout", 30000, sIntegerHandler);
    public static final S<Integer> REQUEST_SOCKET_READ_TIMEOUT_WAIT_RESPONSE = new S<Integer>("requestSocketReadTimeoutWaitResponse", 60000, sIntegerHandler);

    // Media transfer
    public static final S<Long>    MEDIA_TRANSFER_ESTIMATE_WINDOW_SIZE_PHOTO   = new S<Long>("mediaTransferEstimateWindowSizePhoto",     60000L,  sLongHandler);
    public static final S<Long>    MEDIA_TRANSFER_ESTIMATE_WINDOW_SIZE_VIDEO   = new S<Long>("mediaTransferEstimateWindowSizeVideo",    120000L, sLongHandler);
    public static final S<Long>    MEDIA_TRANSFER_ESTIMATE_WARNING_LIMIT_PHOTO = new S<Long>("mediaTransferEstimateWarningLimitPhoto",  300000L, sLongHandler);
    public static final S<Long>    MEDIA_TRANSFER_ESTIMATE_WARNING_LIMIT_VIDEO = new S<Long>("mediaTransferEstimateWarningLimitVideo",  420000L, sLongHandler);
    public static final S<Long>    MEDIA_TRANSFER_REMAINING_ESTIMATE_ALLOWED   = new S<Long>("mediaTransferRemainingEstimateAllowed",   120000L, sLongHandler);
    public static final S<Long>    MEDIA_NOT_READY_WARNING_TIME_PHOTO          = new S<Long>("mediaNotReadyWarningTimePhoto",          120000L, sLongHandler);
    public static final S<Long>    MEDIA_NOT_READY_WARNING_TIME_VIDEO          = new S<Long>("mediaNotReadyWarningTimeVideo",          240000L, sLongHandler);
    // Media transfer cancel
    public static final S<Long>    MEDIA_TRANSFER_CANCEL_TIMEOUT_PHOTO         = new S<Long>("mediaTransferCancelTimeoutPhoto",        600000L, sLongHandler); // 10 minutes
    public static final S<Long>    MEDIA_TRANSFER_CANCEL_TIMEOUT_VIDEO         = new S<Long>("mediaTransferCancelTimeoutVideo",       1200000L, sLongHandler); // 20 minutes

    //Media not ready
    public static final S<Long>    MEDIA_NOT_READY_INIT_RETRY_PERIOD           = new S<Long>("mediaNotReadyInitRetryPeriod",             30000L, sLongHandler);
    public static final S<Long>    MEDIA_NOT_READY_INIT_RETRY_INTERVAL         = new S<Long>("mediaNotReadyInitRetryInterval",            5000L, sLongHandler);
    public static final S<Long>    MEDIA_NOT_READY_BACKOFF_RETRY_PERIOD        = new S<Long>("mediaNotReadyBackoffRetryPeriod",         240000L, sLongHandler);
    /**
     * Read back as a float. Text given to valueOf, such as "1.55", must be in decimal form.
     */
    public static final S<Float>   MEDIA_NOT_READY_BACKOF_INTERVAL_COEFF       = new S<Float>("mediaNotReadyBackoffIntervalCoeff",        1.55f, sFloatHandler);

    // CPU intensive work limits
    public static final S<Long>    LIMIT_UPLOAD_TIME_WINDOW = new S<Long>("limitUploadTimeWindow", 180000L, sLongHandler);
    public static final S<Integer> MAX_UPLOADS_ALLOWED_IN_WINDOW = new S<Integer>("maxUploadsAllowedInWindow", 20, sIntegerHandler);
    public static final S<Integer> MAX_UPLOADS_ALLOWED_PER_HOUR  = new S<Integer>("maxUploadsAllowedPerHour",  100, sIntegerHandler);
    public static final S<Integer> MAX_DOWNLOADS_ALLOWED_PER_ACTION  = new S<Integer>("maxDownloadsAllowedPerAction",  20, sIntegerHandler);


    /**
     * This key starts with an upper-case letter. Storage uses "ShareDistance" exactly, while
     * forName also accepts "sharedistance".
     */
    public static final S<Integer> SHARE_DISTANCE  = new S<Integer>("ShareDistance", 300, sIntegerHandler);
    public static final S<Integer> VEHICLE_SHARE_DISTANCE  = new S<Integer>("vehicleShareDistance", 3200, sIntegerHandler);

    // in bytes
    public static final S<Long>    MAX_UPLOAD_VIDEO_SIZE  = new S<Long>("maxUploadVideoSize", 220L*1024*1024, sLongHandler);

    // Image manipulation limits
    public static final S<Boolean> REDUCE_IMAGE_UPLOAD_SIZE = new S<Boolean>("reduceImageUploadSize", false, sBooleanHandler);

    // Pin code settings
    public static final S<Integer> PIN_SIZE  = new S<Integer>("pinSize", 4, sIntegerHandler);
    /**
     * A Long setting with a default of 10000.
     */
    public static final S<Long>    REUSE_PIN_TIME =  new S<Long>("reusePinTime", 10000L, sLongHandler);

    public static final S<String>  PACKAGES_TO_IGNORE_GESTURE        =   new S<String> ("packagesToIgnoreGesture", "com.motorola.messaging", sStringHandler);
    /**
     * Kept as one string, including its asterisks. This class does no matching or splitting.
     */
    public static final S<String>  PACKAGES_TO_ALLOW_GESTURE         =   new S<String> ("packagesToAllowGesture", "*.motorola.*", sStringHandler);

    /**
     * This default and the next one come from BlastConstants fields read during class
     * initialization.
     */
    public static final S<Boolean> APPLY_WHITELIST_FOR_INITIAL_SETUP = new S<Boolean>("useWhitelistForInitialSetup", BlastConstants.APPLY_WHITELIST_FOR_INITIAL_SETUP, sBooleanHandler);
    public static final S<Boolean> APPLY_WHITELIST_FOR_ZAP_GESTURE   = new S<Boolean>("useWhitelistForZapGesture", BlastConstants.APPLY_WHITELIST_FOR_ZAP_GESTURE, sBooleanHandler);

    public static final S<String>  RECEIVED_MEDIA_GALLERY_FOLDER     = new S<String> ("receivedMediaGalleryFolder", "Droid Zap", sStringHandler);

    /**
     * The whole comma-separated model list is stored and returned as a single string.
     */
    public static final S<String>  LEGACY_DROIDS_DEVICES_LIST   = new S<String> ("legacyDroidsModelList", "XT875,XT894,MASERATI_VZW,XT912,SPYDER_VZW,XT905,XT906,XT907,XT926,MZ609,MZ617,6435LVW,ADR6410", sStringHandler);

    // Polling settings
    public static final S<Boolean> POLLING_WAITING_NETWORK_CONNECTED   = new S<Boolean>("pollingWaitingNetworkConnected", false, sBooleanHandler);
    /**
     * An Integer setting starting at 0, read and written like any other Integer setting.
     */
    public static final S<Integer> POLLING_CURRENT_TIMEOUT_INDEX       = new S<Integer>("pollingCurrentTimeoutIndex", 0, sIntegerHandler);

    // sendingHelp
    public static final S<Integer> NEXT_UID                          = new S<Integer>("nextUid", 1073741823, sIntegerHandler);
    /**
     * Starts at 0 until the first write.
     */
    public static final S<Integer> SENDING_HELP_SHOWN_COUNT          = new S<Integer>("sendingHelpShownCount", 0, sIntegerHandler);

    // RAILS animation
    public static final S<Boolean> RAILS_ANIMATION_COMPLETED      =   new S<Boolean>("railsAnimationCompleted", false, sBooleanHandler);

    /**
     * The last constant registered in sNameMap during class initialization.
     */
    public static final S<Boolean> ZZ_REDUCED_IMAGE = new S<Boolean>("zzReducedImage",  true, sBooleanHandler);

}
