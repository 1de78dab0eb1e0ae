/*
 * Static checks and requests for three runtime permissions: fine location, record audio and
 * camera. Each request is asynchronous; the answer reaches the activity's
 * onRequestPermissionsResult with the matching request code.
 */
package gkey.gaimap.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Location permission for the launch flow, record audio for the driver assistant, and the camera
 * for marker photos.
 */
public class PermissionHelper {
    /**
     * The codes 101, 102 and 105 do not overlap with PermissionUtils' 103 and 104, so one result
     * callback can tell all five requests apart.
     */
    public static final int LOCATION_REQUEST_CODE = 101;
    public static final int RECORD_AUDIO_REQUEST_CODE = 102;
    public static final int CAMERA_REQUEST_CODE = 105;

    /**
     * Checks fine location only, not coarse location.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
    }

    /**
     * Despite the generic name, this checks RECORD_AUDIO.
     */
    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for RECORD_AUDIO with code 102, while PermissionUtils asks for the same permission with
     * code 104.
     */
    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQUEST_CODE);
    }

    public static boolean hasCameraPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }
}
