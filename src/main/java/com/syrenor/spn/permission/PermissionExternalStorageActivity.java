/*
 * Walks the user through granting external storage access and reports the result through the
 * callback held by the PermissionHelper singleton. onCreate either reports granted at once or
 * shows a rationale dialog. Confirming that dialog fires the system request. A denial is either
 * reported, or, when the system will no longer prompt, answered with a second dialog that can open
 * the app's settings page. On return from settings, onResume rechecks access and reports. Each
 * path that reports a result also finishes the screen, and back presses are ignored, so the user
 * must choose a dialog button.
 */
package com.syrenor.spn.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.common.unit.AppHelper;
import com.common.unit.ui.ResUtils;

import free.speedvpn.video.downloader.R;
import us.zaltemex.common.a.BaseApplication;

/**
 * 请求外部存储权限
 */
public class PermissionExternalStorageActivity extends FragmentActivity {
    private PermissionHelper.PermissionCallback permissionCallback;
    /**
     * True from onCreate until onDestroy; both dialogs are shown only while it holds.
     */
    private boolean isActive;
    /**
     * Set just before opening the settings page, so that the next onResume (the return from
     * settings) reports the result instead of doing nothing.
     */
    private boolean settingsReturnPending = false;

    /**
     * Text substituted into the formatted messages of the toasts and dialogs.
     */
    private String actionText = "";

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be started from a non-Activity context such as the
     * application context. The action text travels as the "actionStr" extra.
     */
    public static void start(Context context, String actionText) {
        Intent intent = new Intent(context, PermissionExternalStorageActivity.class);
        intent.putExtra("actionStr", actionText);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;

        // The callback must be stored in PermissionHelper before this screen starts. Otherwise the
        // granted branch here skips the report, and the later paths call it without a check.
        permissionCallback = PermissionHelper.getInstance().getCallback();
        actionText = getIntent().getStringExtra("actionStr");
        if (!hasStoragePermission()) {
            showRationaleDialog();
        } else {
            if (permissionCallback != null) {
                permissionCallback.onGranted();
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
    }

    /**
     * The check runs before super.onResume, so the screen can report and finish on the frame it
     * returns from settings.
     */
    @Override
    protected void onResume() {
        if (settingsReturnPending) {
            settingsReturnPending = false;
            if (hasStoragePermission()) {
                permissionCallback.onGranted();
            } else {
                permissionCallback.onDenied();
            } finish();
        } super.onResume();
    }

    /**
     * The three overrides apply the same fade animation to every screen this one opens, including
     * the settings page, and to its own close.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Left empty so back cannot close the screen without a callback being reported.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the one the rationale dialog requests. Code 2 also shows a toast when granted.
        // An empty result array reports the current permission state and closes the screen.
        if (requestCode == 1 || requestCode == 2) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == 2) {
                        Toast.makeText(this, "1 chest get", Toast.LENGTH_SHORT).show();
                    }
                    permissionCallback.onGranted();
                    finish();
                } else {
                    // Only the first permission in the request, read storage, is tested for a
                    // permanent denial.
                    boolean permanentlyDenied = isPermanentlyDenied(permissions[0]);
                    if (permanentlyDenied) {
                        showDeniedDialog();
                    } else {
                        // A denial the system can still prompt for again is reported at once
                        // rather than offering settings.
                        String message = String.format(ResUtils.getString(BaseApplication.getContext(), R.string.request_external_storage_failed_toast), actionText);
                        Toast.makeText(PermissionExternalStorageActivity.this, message, Toast.LENGTH_SHORT).show();
                        permissionCallback.onDenied();
                        finish();
                    }
                }
            } else {
                // Access is rechecked here because the empty array carries no grant result.
                if (hasStoragePermission()) {
                    permissionCallback.onGranted();
                } else {
                    permissionCallback.onDenied();
                }
                finish();
            }
        }
    }

    /**
     * Only write access counts as holding storage permission; read alone is not enough.
     */
    public boolean hasStoragePermission() {
        return AppHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Read and write are requested together under the given code. Nothing is requested when write
     * is already held, so no result callback follows in that case.
     */
    public void requestStoragePermission(int requestCode) {
        if (!hasStoragePermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Builds the rationale dialog from a custom layout whose message is the formatted action text;
     * the layout's reward image is hidden.
     */
    private void showRationaleDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        @SuppressLint("InflateParams") View view = View.inflate(this, R.layout.view_permission_sd_need, null);
        final TextView textView = view.findViewById(R.id.message);
        String message = String.format(ResUtils.getString(BaseApplication.getContext(), R.string.request_external_storage_failed_toast), actionText);
        textView.setText(message);
        view.findViewById(R.id.reward_img).setVisibility(View.GONE);

        // Not cancelable, so touching outside the dialog does not dismiss it; only its two buttons
        // close it, each leading to a request or a report.
        builder.setCancelable(false);
        builder.setTitle(ResUtils.getString(BaseApplication.getContext(), R.string.permission_need_dialog_title_1));
        builder.setView(view);
        builder.setPositiveButton(ResUtils.getString(BaseApplication.getContext(), R.string.permission_need_dialog_pos), this::onRationaleConfirmed);
        builder.setNegativeButton(ResUtils.getString(BaseApplication.getContext(), R.string.permission_need_dialog_neg), this::onRationaleCancelled);
        final AlertDialog dialog = builder.create();
        if (isActive) {
            dialog.show();
            // AlertDialog creates its buttons only once shown, so the colouring must follow
            // show().
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFFFF6D00);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFFFF6D00);
        }
    }

    /**
     * Uses request code 1, the code whose result leads to either a report or the settings dialog.
     */
    private void onRationaleConfirmed(DialogInterface dialog, int which) {
        requestStoragePermission(1);
    }

    /**
     * Cancelling the rationale counts as a denial: it shows a toast, reports, and closes.
     */
    private void onRationaleCancelled(DialogInterface dialog, int which) {
        Toast.makeText(PermissionExternalStorageActivity.this, String.format(getString(R.string.request_external_storage_failed_toast), actionText), Toast.LENGTH_SHORT).show();
        permissionCallback.onDenied();
        finish();
    }

    /**
     * Shown after a denial the system will no longer prompt for; its positive button leads to the
     * settings page.
     */
    private void showDeniedDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(ResUtils.getString(BaseApplication.getContext(), R.string.permission_require_dialog_title));
        builder.setMessage(String.format(ResUtils.getString(BaseApplication.getContext(), R.string.request_external_storage_failed_toast), actionText));
        builder.setPositiveButton(ResUtils.getString(BaseApplication.getContext(), R.string.permission_require_dialog_pos), this::onDeniedConfirmed);
        builder.setNegativeButton(ResUtils.getString(BaseApplication.getContext(), R.string.permission_require_dialog_neg), this::onDeniedCancelled);
        final AlertDialog dialog = builder.create();
        if (isActive) {
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFFFF6D00);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFFFF6D00);
        }
    }

    /**
     * The screen stays open; the result is reported from onResume once the user returns.
     */
    private void onDeniedConfirmed(DialogInterface dialog, int which) {
        openAppSettings();
    }

    private void onDeniedCancelled(DialogInterface dialog, int which) {
        permissionCallback.onDenied();
        finish();
    }

    /**
     * Returns true when, after a denial, the system says no rationale is needed, meaning it will
     * not show the prompt again. Below API 23 permissions are granted at install time, so this
     * returns false there.
     */
    private boolean isPermanentlyDenied(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return !shouldShowRequestPermissionRationale(permission);
        } else {
            return false;
        }
    }

    /**
     * Opens this app's own details page in system settings, identified by a package: URI built
     * from the package name.
     */
    private void openAppSettings() {
        settingsReturnPending = true;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }
}
