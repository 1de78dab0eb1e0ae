/*
 * Checks and requests, for the chat, the image-reading permission that fits the running Android
 * version, and record audio. Each request uses its own code so the result callback can tell them
 * apart.
 */
package gkey.gaimap.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Storage (gallery pick) and record-audio (voice messages) permissions of the chat.
 */
public class PermissionUtils {

    // From Android 13 the gallery needs READ_MEDIA_IMAGES; READ_EXTERNAL_STORAGE is never granted.
    private static final String STORAGE = Build.VERSION.SDK_INT >= 33
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Kept distinct from PermissionHelper's codes 101, 102 and 105.
     */
    public static final int STORAGE_REQUEST = 103;
    public static final int RECORD_AUDIO_REQUEST = 104;

    /**
     * STORAGE is chosen once, when the class loads: READ_MEDIA_IMAGES on API 33 and later,
     * READ_EXTERNAL_STORAGE below that.
     */
    public static boolean hasStoragePermission(Context context) {
        return has(context, STORAGE);
    }

    public static void requestStoragePermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{STORAGE}, STORAGE_REQUEST);
    }

    public static boolean hasRecordAudioPermission(Context context) {
        return has(context, Manifest.permission.RECORD_AUDIO);
    }

    public static void requestRecordAudioPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST);
    }

    /**
     * True only when the permission is PERMISSION_GRANTED; a denied permission gives false.
     */
    private static boolean has(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
