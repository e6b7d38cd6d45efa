/*
 * Base activity that logs every lifecycle callback, keeps a bottom-aligned network toast view
 * registered with UIHelper while the activity is in front, runs a caller's action behind a
 * runtime-permission check, and drives a horizontal progress dialog. checkPermission saves the
 * action and permission list, then either runs the action at once, shows a rationale dialog, or
 * asks the system. onRequestPermissionsResult runs the saved action or opens a deny dialog that
 * leads to the app settings screen. On return from settings, onActivityResult repeats the check
 * with the same saved action and list. The selected tab position is static, so all subclasses
 * share one value.
 */
package com.linecorp.moments.ui.common;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.linecorp.moments.R;
import com.linecorp.moments.util.MyLog;
import com.linecorp.moments.util.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    /**
     * Static, so every activity built on this class reads and writes the same value, and it
     * outlives any single instance within the process; it starts at 0.
     */
    private static int fSelectedTabPosition = 0;
    /**
     * Marks the return from the system settings screen in onActivityResult, kept apart from the
     * permission request code below.
     */
    private static int REQ_CODE_REQUEST_SETTING = 421;
    private static final int REQ_PERMISSION = 214;

    /**
     * Action held across the permission dialogs and the settings screen, so it can still run once
     * access is granted.
     */
    private Runnable fSavedRunnable;
    private boolean fPermissionGranted;
    /**
     * Full list from the last check that needed a request, reused when the user comes back from
     * settings.
     */
    private String[] fRequestPermissions;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyLog.i(TAG, String.format("%s.onCreate()", getClass().getSimpleName()));
    }

    /**
     * Main Tab 에서 선택한 탭 정보를 저장한다.
     * @param position : 저장할 Tab Position 값.
     */
    public void setSelectedTabPosition(int position) {
        fSelectedTabPosition = position;
    }

    /**
     * Main Tab 에서 선택한 탭 정보를 가져온다.
     * @return : 선택한 tab position 값
     */
    public int getSelectedTabPostion() {
        return fSelectedTabPosition;
    }

    /**
     * Main Tab 에서 선택한 탭 정보를 초기화한다.
     */
    public void resetSelectedTabPosition() {
        setSelectedTabPosition(0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyLog.i(TAG, String.format("%s.onStart()", getClass().getSimpleName()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyLog.i(TAG, String.format("%s.onResume()", getClass().getSimpleName()));

        // Registered again on every resume because UIHelper holds a single toast view, and the
        // activity now in front must supply its own.
        addToastView();
    }

    private void addToastView() {
        // A toast view already in the layout, from an earlier resume or from the layout itself, is
        // only registered again instead of being inflated a second time.
        if (findViewById(R.id.toast_view) == null) {
            View v = findViewById(R.id.main_container);
            // Layouts without main_container register no toast view here.
            if (v == null) return;

            // Only a RelativeLayout container is used, because ALIGN_PARENT_BOTTOM is a
            // RelativeLayout rule.
            if (v instanceof RelativeLayout) {
                // Inflated with no parent, so the layout params are built and set by hand just
                // below.
                View toastView = getLayoutInflater().inflate(R.layout.toast_connection_network, null);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                toastView.setLayoutParams(layoutParams);
                ((ViewGroup)v).addView(toastView);

                UIHelper.setToastView(toastView);
            }
        }else {
            UIHelper.setToastView(findViewById(R.id.toast_view));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyLog.i(TAG, String.format("%s.onPause()", getClass().getSimpleName()));

        // Hidden on pause so the toast does not stay up after the activity leaves the front.
        UIHelper.hideToastView();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyLog.i(TAG, String.format("%s.onStop()", getClass().getSimpleName()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyLog.i(TAG, String.format("%s.onDestroy()", getClass().getSimpleName()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MyLog.i(TAG, String.format("%s.onSaveInstanceState()", getClass().getSimpleName()));
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        MyLog.i(TAG, String.format("%s.onRestoreInstanceState()", getClass().getSimpleName()));
    }

    /**
     * Hook run when the user picks Cancel in the deny dialog; it does nothing by default.
     */
    protected void onPermissionDenied() {
        // Override Here.
    }

    private ProgressDialog fProgressDialog;

    /**
     * permission check and call runnable.
     * @param r runnable
     * @param permissionList permissions
     */
    @SuppressLint("NewApi")
    public void checkPermission(Runnable r, String... permissionList) {
        // Each call replaces the saved action, so only the most recent caller's action can run
        // after the dialogs or settings return.
        fSavedRunnable = r;
        fPermissionGranted = false;

        // Before Android M permissions are granted at install time, so the action runs right away.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (fSavedRunnable != null) fSavedRunnable.run();

        } else if (permissionList == null || permissionList.length == 0) {
            // No permissions asked for, so nothing has to be checked.
            if (fSavedRunnable != null) fSavedRunnable.run();

        } else {
            List<String> needPermissions = new ArrayList<>();

            // check permission list
            for (String permission : permissionList) {
                // Collects only the permissions that are not yet granted.
                int status = checkSelfPermission(permission);
                if (status != PackageManager.PERMISSION_GRANTED) needPermissions.add(permission);
            }

            // found request dialog on
            boolean found = false;
            // A rationale is shown if the system wants one for any of the missing permissions.
            for (String perm : needPermissions) {
                if (this.shouldShowRequestPermissionRationale(perm)) {
                    found = true;
                    break;
                }
            }

            // all granted
            if (needPermissions.isEmpty()) {
                // Everything is already granted, so the action runs without any dialog.
                if (fSavedRunnable != null) fSavedRunnable.run();

            } else {
                // Stores the full list rather than only the missing ones, so the settings recheck
                // evaluates every permission again. The rationale path then requests the whole
                // list, while the direct path requests only the missing ones: for {CAMERA,
                // STORAGE} with CAMERA granted, the direct path asks for STORAGE alone.
                fRequestPermissions = permissionList;
                if (found) showRationaleDialog(permissionList);
                else requestPermissions(needPermissions.toArray(new String[needPermissions.size()]), REQ_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denied entry is enough to show the deny dialog. With empty arrays the loop
        // finds no denial, so the saved action runs.
        boolean hasDenied = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                hasDenied = true;
                break;
            }
        }

        if(hasDenied) {
            showPermissionDenyDialog();
        } else if (fSavedRunnable != null) {
            fSavedRunnable.run();
        }
    }

    @SuppressLint("NewApi")
    private void showRationaleDialog(final String... permissions) {
        // Not cancelable and offers only OK, so the user can only move on to the system permission
        // request.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                                              requestPermissions(permissions, REQ_PERMISSION);
                                          }
        };
            builder.setMessage(getString(R.string.inact_msg))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.com_ok), listener).show();
    }

    /**
     * Cancel hands control to onPermissionDenied. The other button opens this app's settings page,
     * and onActivityResult checks the permissions again on return.
     */
    public void showPermissionDenyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPermissionDenied();
            }
        };

        builder.setMessage(getString(R.string.inact_msg))
               .setCancelable(false)
               .setNegativeButton(getString(R.string.com_cancel), cancelListener);

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                try {
                    // Opens the details page for this package. If no activity handles it, the
                    // fallback opens the general application list instead.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, REQ_CODE_REQUEST_SETTING);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();

                    final Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    startActivityForResult(intent, REQ_CODE_REQUEST_SETTING);
                }
            }
        };
        builder.setPositiveButton(getString(R.string.com_go_set), okListener);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from settings repeats the whole check. If access is still missing, the
        // rationale or request flow starts again.
        if(requestCode == REQ_CODE_REQUEST_SETTING) {
            checkPermission(fSavedRunnable, fRequestPermissions);
        }
    }
    
    public void showProgressBar() {
        // Without a cancel listener the dialog cannot be cancelled by the user.
        showProgressBar(null, null, null);
    }
    public void showProgressBar(String title, String message, final DialogInterface.OnClickListener cancelListener) {
        // Any earlier dialog is dismissed first, so only one is held and later hidden.
        if(fProgressDialog != null) fProgressDialog.dismiss();
        
        fProgressDialog = new ProgressDialog(this);
        if(title != null) fProgressDialog.setTitle(title);
        if(message != null) fProgressDialog.setMessage(message);
        if(cancelListener != null) {
            fProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.com_cancel), cancelListener);
            // A back-key cancel is forwarded as a negative-button click, so the caller handles
            // both the same way.
            fProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                             cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });
        } else {
            fProgressDialog.setCancelable(false);
        }
        // A touch outside never dismisses it, even when a cancel listener is set.
        fProgressDialog.setCanceledOnTouchOutside(false);
        fProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        fProgressDialog.show();
    }
    
    public void hideProgressBar() {
        if(fProgressDialog != null) {
            fProgressDialog.dismiss();
            fProgressDialog = null;
        }
    }
    
    /**
     * A negative value switches to indeterminate mode. Any other value is a fraction of the
     * dialog's max: with a max of 100, 0.42 gives 42. Calls made while no dialog is held do
     * nothing.
     */
    public void setProgress(float progress) {
        if(fProgressDialog != null) {
            if(progress < 0) {
                fProgressDialog.setIndeterminate(true);
            } else {
                fProgressDialog.setIndeterminate(false);
                fProgressDialog.setProgress((int)(fProgressDialog.getMax() * progress));
            }
        }
    }

    public boolean isShowingProgressDialog() {
        return (fProgressDialog != null && fProgressDialog.isShowing());
    }
}
