package compat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The microphone permission that camera audio needs (CameraOverlayView.startAudio). The request
 * uses RECORD_AUDIO_REQUEST; MainActivity's onRequestPermissionsResult takes that code back to the
 * camera panel's pendingAudioStart.
 */
public final class PermissionUtils {
    /** Request code of the RECORD_AUDIO request. */
    public static final int RECORD_AUDIO_REQUEST = 4181;

    private PermissionUtils() {
    }

    /** PackageManager.PERMISSION_GRANTED when the app may record audio, else PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    /** Asks the user for permissions, answered through the activity under RECORD_AUDIO_REQUEST. */
    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, RECORD_AUDIO_REQUEST);
    }
}
