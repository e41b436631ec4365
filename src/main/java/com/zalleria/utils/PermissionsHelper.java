/*
 * Shows an explanation dialog for runtime permissions and checks whether permissions are granted.
 * showPermissionDialog maps the request code to a title and message for one permission group. If
 * shouldShowRequestPermissionRationale is false for any permission, it sends the user to the app
 * settings screen; otherwise it offers to request the permissions again. Two static fields carry
 * state between calls, so a request started from the dialog is not followed by a second dialog for
 * the same code.
 */
package com.zalleria.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.zalleria.R;

public class PermissionsHelper {
	
	/**
	 * Request codes are passed to ActivityCompat.requestPermissions, which hands them back in the
	 * permission result. They also choose the dialog text below.
	 */
	public static final int PERMISSION_REQUEST_PLAY_VIDEO = 1;
    public static final int PERMISSION_REQUEST_OPEN_LOCATION_MESSAGE = 2;
    public static final int PERMISSION_REQUEST_START_MAGIC_WORD_REQUIRING_LOCATION = 3;
    public static final int PERMISSION_REQUEST_MAGIC_WORD_SONG = 4;
    public static final int PERMISSION_REQUEST_MAGIC_WORD_LOCATION = 5;
    public static final int PERMISSION_REQUEST_MAGIC_WORD_DRAW = 6;
    public static final int PERMISSION_REQUEST_CUSTOM_CAMERA = 7;
    public static final int PERMISSION_REQUEST_RECORD_VOICE = 8;
    public static final int PERMISSION_REQUEST_ADD_FRIENDS = 9;
    public static final int PERMISSION_REQUEST_ADD_PROFILE_PHOTO = 10;
    public static final int PERMISSION_REQUEST_OPEN_NEARBY = 11;
    public static final int PERMISSION_REQUEST_ADD_LOCATION_TO_EVENT = 12;
    public static final int PERMISSION_REQUEST_CONTACTS_SYNC = 13;
    public static final int PERMISSION_REQUEST_OPEN_GALLERY = 14;
    public static final int PERMISSION_REQUEST_SHOW_NEARBY_USERS = 16;
    public static final int PERMISSION_REQUEST_WRITE_TO_FRIENDS = 17;
    public static final int PERMISSION_REQUEST_RECENT_CALLS = 18;

    /**
     * Set when the user taps Enable. The next showPermissionDialog call clears it and, for the
     * same request code, shows nothing, so one denial after a re-request gets no second dialog.
     */
    private static boolean areReshowingPermissionRequest = false;
    private static int reshowingPermissionRequestCode;

    public static void showPermissionDialog(final Activity activity, final int permissionRequestCode, final String[] permissions) {
        if (permissions == null || permissions.length == 0)
            return;

        // Any call clears the flag. Only a call with the re-requested code returns early; another
        // code still gets its dialog.
        if (areReshowingPermissionRequest) {
            areReshowingPermissionRequest = false;
            if (reshowingPermissionRequestCode == permissionRequestCode)
                return;
        }

        String title, message;

        // Several codes share one text. For example, PERMISSION_REQUEST_PLAY_VIDEO (1) and
        // PERMISSION_REQUEST_OPEN_GALLERY (14) both show the storage title and description.
        switch (permissionRequestCode) {
            case PERMISSION_REQUEST_MAGIC_WORD_DRAW:
            case PERMISSION_REQUEST_ADD_PROFILE_PHOTO:
            case PERMISSION_REQUEST_PLAY_VIDEO:
            case PERMISSION_REQUEST_OPEN_GALLERY:
                title = activity.getString(R.string.permission_storage);
                message = activity.getString(R.string.permission_storage_description);
                break;
            case PERMISSION_REQUEST_CUSTOM_CAMERA:
                title = activity.getString(R.string.permission_camera);
                message = activity.getString(R.string.permission_camera_description);
                break;
            case PERMISSION_REQUEST_ADD_FRIENDS:
            case PERMISSION_REQUEST_WRITE_TO_FRIENDS:
                title = activity.getString(R.string.permission_contacts);
                message = activity.getString(R.string.permission_contacts_description);
                break;

            case PERMISSION_REQUEST_START_MAGIC_WORD_REQUIRING_LOCATION:
            case PERMISSION_REQUEST_MAGIC_WORD_LOCATION:
            case PERMISSION_REQUEST_OPEN_LOCATION_MESSAGE:
            case PERMISSION_REQUEST_OPEN_NEARBY:
            case PERMISSION_REQUEST_ADD_LOCATION_TO_EVENT:
            case PERMISSION_REQUEST_SHOW_NEARBY_USERS:
                title = activity.getString(R.string.permission_location);
                message = activity.getString(R.string.permission_location_description);
                break;

            case PERMISSION_REQUEST_MAGIC_WORD_SONG:
            case PERMISSION_REQUEST_RECORD_VOICE:
                title = activity.getString(R.string.permission_microphone);
                message = activity.getString(R.string.permission_microphone_description);
                break;

            case PERMISSION_REQUEST_RECENT_CALLS:
                title = activity.getString(R.string.permission_phone_calls);
                message = activity.getString(R.string.permission_phone_calls_description);
                break;


            // PERMISSION_REQUEST_CONTACTS_SYNC has no case, so it and any unknown code return with
            // no dialog or request.
            default:
                return;
        }

        // Stays true only if the system would show a rationale for every permission. One false, as
        // after a permanent denial, switches to the settings variant.
        boolean canRequestPermissionAgain = true;
        for (String permission : permissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                canRequestPermissionAgain = false;
            }
        }

        // The negative button has no listener, so it only dismisses the dialog.
        AlertDialog.Builder permissionsRationaleBuilder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setNegativeButton(R.string.do_not_enable, null);

        if (canRequestPermissionAgain) {
            permissionsRationaleBuilder.setMessage(message);

            // The code is recorded before requesting, so the next showPermissionDialog call with
            // this code shows nothing.
            permissionsRationaleBuilder.setPositiveButton(R.string.enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    areReshowingPermissionRequest = true;
                    reshowingPermissionRequestCode = permissionRequestCode;
                    ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                }
            });
        } else {
            // In this variant the message gains the settings guide text and the positive button
            // opens the app's settings through IntentHelper.
            message += " " + activity.getString(R.string.settings_permissions_guide);
            permissionsRationaleBuilder.setMessage(message);

            permissionsRationaleBuilder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IntentHelper.openAppSettings(activity);
                }
            });
        }

        permissionsRationaleBuilder.show();
    }

    /**
     * True only when every permission is granted; the loop stops at the first one that is not. An
     * empty array gives true, and a null array throws.
     */
    public static boolean hasPermissions(Context ctx, String[] permissions) {
        boolean hasPermissions = true;
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
                break;
            }
        }
        return hasPermissions;
    }
}
