/*
 * Handles runtime permission checks for three permissions (write storage, read phone state, coarse
 * location) and the install-unknown-apps setting. A static table, filled by the first constructor,
 * gives each permission a title string, a rationale message and a request code. The checks request
 * a missing permission at once, and the Activity must forward its onRequestPermissionsResult here
 * for denials to be handled. After a denial the helper either explains the need and asks again,
 * or, when the system no longer shows a rationale, sends the user to the app's details screen with
 * request code 10005. Install permission goes through its own dialog to the unknown-sources screen
 * with request code 103 on Oreo and later.
 */
package cn.zalnevik.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.zalnevik.R;
import cn.zalnevik.util.ResourceUtils;
import cn.zalnevik.util.SdkVersion;
import cn.zalnevik.view.dialog.EditDialog;

import java.util.HashMap;
import java.util.List;

public class PermissionHelper {
    /**
     * Shared by all instances and keyed by permission name. Every lookup below assumes the
     * permission is present, because get would otherwise return null and the field access would
     * throw NullPointerException.
     */
    private static final HashMap<String, PermissionInfo> permissionInfos = new HashMap<>();
    private Activity activity;

    /**
     * One table entry: a title used in the settings prompt, a message used in the rationale
     * prompt, and the request code passed to requestPermissions.
     */
    private static class PermissionInfo {
        public int titleRes;
        public int messageRes;
        public int requestCode;

        public PermissionInfo(int titleRes, int messageRes, int requestCode) {
            this.titleRes = titleRes;
            this.messageRes = messageRes;
            this.requestCode = requestCode;
        }
    }

    public PermissionHelper(Activity activity) {
        this.activity = activity;
        // The size check builds the table only once per process. Later instances reuse it.
        if (permissionInfos.size() == 0)
            initPermissionInfos();
    }

    /**
     * Results returning from the settings screens (10005, 103) are accepted here and ignored.
     */
    public void onSettingsResult(int requestCode) {
    }

    /**
     * Only the first entry is examined, which matches requestPermission always asking for a single
     * permission. An empty array, as delivered on a cancelled request, returns early.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0 || grantResults.length == 0)
            return;
        String permission = permissions[0];
        int grantResult = grantResults[0];

        // Results for permissions outside the table are ignored. This also guarantees that the
        // dialogs below find an entry.
        if (!permissionInfos.containsKey(permission))
            return;

        if (!isGranted(grantResult)) { //没有赋予权限
            // shouldShowRequestPermissionRationale is true after an ordinary denial and false once
            // the user has chosen not to be asked again. In that second case only the settings
            // screen can grant the permission.
            if (shouldShowRationale(permissions[0])) { //跳出提示
                showRationaleDialog(permissions);
            } else { //设置里面设置
                showSettingsDialog(permissions);
            }
        }
    }

    /**
     * Grants read and write access on the URI to every package with an activity that resolves the
     * share intent, so whichever target the user picks can open it.
     */
    public void grantUriPermissionToApps(Uri imgUri, Intent shareIntent) {
        PackageManager manager = activity.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            activity.grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public boolean hasWriteStoragePermission() {
        return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public boolean hasPhoneStatePermission() {
        return checkPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public boolean hasCoarseLocationPermission() {
        return checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Below Oreo this returns true without checking, because per-app install permission only
     * exists from Oreo on. On Oreo and later, a missing grant shows the prompt and returns false.
     * No callback reports a later grant, so the caller has to check again.
     */
    public boolean checkInstallPermission() {
        boolean granted = true;
        if (SdkVersion.isAtLeastOreo()) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                showUnknownSourcesDialog();
                granted = false;
            }
        }
        return granted;
    }

    private boolean isGranted(int grantResult) {
        return grantResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below Marshmallow, permissions are granted at install time, so this returns true. Otherwise
     * a missing permission is requested immediately and false is returned; the user's answer
     * arrives later through onRequestPermissionsResult. The permission must be in the table.
     */
    private boolean checkPermission(String permission) {
        boolean granted = true;
        if (SdkVersion.isAtLeastMarshmallow()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }

        if (!granted) {
            requestPermission(permission);
        }

        return granted;
    }

    private boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    private void showRationaleDialog(String[] permissions) {
        final String permission = permissions[0];
        EditDialog dialog = new EditDialog(this.activity);
        dialog.setTitle(R.string.title_reminder);
        // The rationale dialog's confirm simply repeats the same request, which brings the flow
        // back to onRequestPermissionsResult.
        dialog.showMessage(permissionInfos.get(permission).messageRes);
        dialog.setConfirmListener(new EditDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                requestPermission(permission);
            }
        });
        // Made non-cancelable so the dialog can only be left through its buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showSettingsDialog(String[] permissions) {
        final String permission = permissions[0];
        EditDialog dialog = new EditDialog(this.activity);
        dialog.setTitle(R.string.title_reminder);
        // The disabled-permission message is formatted with the permission's title, for example
        // the storage title for WRITE_EXTERNAL_STORAGE.
        dialog.showMessage(ResourceUtils.getFormattedString(R.string.message_permission_disabled,
                ResourceUtils.getString2(permissionInfos.get(permission).titleRes)));
        dialog.setConfirmListener(new EditDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // Request code 10005 comes back through the Activity's result callback, and
                // onSettingsResult takes no action on it.
                openAppSettings(10005);
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void requestPermission(String permission) {
        // The request code comes from the table: 102 for storage, 101 for phone state and 104 for
        // coarse location.
        ActivityCompat.requestPermissions(this.activity, new String[]{permission},
                permissionInfos.get(permission).requestCode);
    }

    private void openAppSettings(int requestCode) {
        Uri packageUri = Uri.parse("package:" + activity.getPackageName());
        Intent settingsIntent =
                new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivityForResult(settingsIntent, requestCode);
    }

    /**
     * The switch covers the same three names as the array. The titleRes != 0 check skips any name
     * that is added to the array without a matching case.
     */
    private void initPermissionInfos() {
        String[] permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};

        for (String permission : permissions) {
            int titleRes = 0, messageRes = 0, requestCode = 0;
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    titleRes = R.string.title_storage;
                    messageRes = R.string.message_request_storage;
                    requestCode = 102;
                    break;
                case Manifest.permission.READ_PHONE_STATE:
                    titleRes = R.string.title_phone_state;
                    messageRes = R.string.message_request_phone_state;
                    requestCode = 101;
                    break;
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    titleRes = R.string.title_coarse_location;
                    messageRes = R.string.message_request_coarse_location;
                    requestCode = 104;
                    break;
            }

            if (titleRes != 0) {
                PermissionInfo permissionInfo = new PermissionInfo(titleRes, messageRes, requestCode);
                permissionInfos.put(permission, permissionInfo);
            }
        }
    }

    /**
     * Unlike the two permission prompts, this dialog keeps EditDialog's default cancelable
     * setting.
     */
    private void showUnknownSourcesDialog() {
        EditDialog dialog = new EditDialog(this.activity);
        dialog.setTitle(R.string.title_alert);
        dialog.showMessage(R.string.message_unknown_sources);
        dialog.setConfirmListener(new EditDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                openUnknownSourcesSettings();
            }
        });
        dialog.show();
    }

    private void openUnknownSourcesSettings() {
        // Checked again here because ACTION_MANAGE_UNKNOWN_APP_SOURCES only exists from Oreo on.
        // The screen is opened for result with request code 103.
        if (SdkVersion.isAtLeastOreo()) {
            Uri packageUri = Uri.parse("package:" + this.activity.getPackageName());
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    packageUri);
            activity.startActivityForResult(intent, 103);
        }
    }
}
