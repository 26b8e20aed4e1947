/*
 * Checks and requests Android runtime permissions against whichever activity the injected provider
 * reports as current, and reports each outcome to a PermissionObserver. A request either answers
 * at once or stores its observer in a map keyed by permission name. The stored observer is called
 * and removed when onRequestPermissionsResult or onReturnFromSettings delivers a result, so
 * outside code must call those methods. The longer requestPermission form adds a rationale dialog,
 * and, once a denial is recorded in preferences, a dialog that opens the app's system settings
 * page.
 */
package com.lanravo.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.lanravo.R;
import com.lanravo.activity.DeepLinkDispatcherActivity;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.storage.PreferencesManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class PermissionUtils {
    public static final String TAG = "PERMISSION_UTILS";

    public interface PermissionObserver {
        void onPermissionResult(String permission, boolean result);
    }

    @Inject
    @NonNull Context mContext;
    @Inject
    @Named("Current")
    @Nullable
    Provider<Activity> mActivity;

    @Inject
    @NonNull PreferencesManager.LanravoManager mLanravoPreferences;
    @Inject
    @NonNull PreferencesManager.LanravoManager mPreferencesManager;

    /**
     * Holds one observer per permission. A second request for the same permission before the first
     * result arrives replaces the earlier observer, which then gets no call.
     */
    private Map<String,PermissionObserver> mObservers = new HashMap<String,PermissionObserver>();

    public static final int SETTINGS_REQUEST_CODE = 151;
    /**
     * Counts settings trips still waiting to be checked. settingPermissionToCheck keeps only the
     * latest permission sent to settings, so each pending trip is checked against that one.
     */
    public int comingBackFromSettingsCount = 0;
    public String settingPermissionToCheck;


    @Inject
    PermissionUtils(){}

    public boolean hasPermission(String permission) {
        // With no current activity this reports false, even when the app holds the permission.
        if(mActivity.get() == null)
            return false;
        return ContextCompat.checkSelfPermission(mActivity.get(),permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Goes straight to the system prompt when not granted, without consulting recorded denials.
     */
    public void requestPermission(@NonNull String permission, @NonNull PermissionObserver observer){
        if(hasPermission(permission))
            observer.onPermissionResult(permission, true);
        else
            doRequestPermission(permission, observer);
    }
    /**
     * With no current activity this reports denied without asking. Otherwise it shows the
     * rationale dialog when the system asks for one. Failing that, it shows the system prompt
     * unless a denial is recorded in preferences, and the settings dialog if one is.
     */
    @SuppressLint("NewApi")
    public void requestPermission(@NonNull String permission, String rationaleTitle, String rationale, String settingsRationale, @NonNull PermissionObserver observer){
        boolean granted = hasPermission(permission);
        if (granted || mActivity.get() == null) {
            observer.onPermissionResult(permission, granted);
            return;
        }
        if (mActivity.get().shouldShowRequestPermissionRationale(permission)) {
            showSoftPromptWithRationale(permission, rationaleTitle, rationale, observer);
        } else if (!mLanravoPreferences.hasDeniedPermission(permission)) {
            doRequestPermission(permission, observer);
        } else {
            showSoftPromptWithGoToSettings(permission, settingsRationale, observer);
        }
    }

    @SuppressLint("NewApi")
    private void showSoftPromptWithRationale(@NonNull final String permission, String title, String rationale, @NonNull final PermissionObserver observer) {
        // A null or empty rationale skips the dialog and goes straight to the system prompt.
        boolean hasRationale = rationale != null && rationale.length() > 0;
        if (!hasRationale) {
            doRequestPermission(permission, observer);
        } else {
            GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(title, rationale, "OK");
            GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
                @Override
                public void onDialogPositiveClick(DialogFragment dialog) {
                    doRequestPermission(permission, observer);
                }

                @Override
                public void onDialogNegativeClick(DialogFragment dialog) {
                    // Recording the denial sends a later long-form request to the settings dialog
                    // whenever the system no longer asks for a rationale.
                    observer.onPermissionResult(permission, false);
                    mLanravoPreferences.setHasDeniedPermission(permission);
                }
            });
            AppCompatActivity activity;
            // From the dispatcher activity the dialog goes to HomeActivity instead. If that is
            // null, no dialog appears and the observer hears a denial.
            if(mActivity.get() instanceof DeepLinkDispatcherActivity) {
                activity = HomeActivity.getHomeActivity();
            }else {
                activity = (AppCompatActivity) mActivity.get();
            }
            if (activity != null)
                dialog.show(activity.getSupportFragmentManager());
            else
                observer.onPermissionResult(permission, false);
        }
    }
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void doRequestPermission(@NonNull String permission, @NonNull PermissionObserver observer) {
        if(hasPermission(permission)) {
            observer.onPermissionResult(permission, true);
        } else {
            AppCompatActivity activity;
            if(mActivity.get() instanceof DeepLinkDispatcherActivity) {
                activity = HomeActivity.getHomeActivity();
            }else {
                activity = (AppCompatActivity) mActivity.get();
            }
            if (activity == null) {
                observer.onPermissionResult(permission, false);
            } else {
                // The observer is stored before prompting so the result can find it. Request code
                // 0 is never checked when results return.
                addObserver(permission, observer);
                ActivityCompat.requestPermissions(activity, new String[]{permission}, 0);

            }
        }
    }
    /**
     * Matches results to observers by permission name, walking grantResults in step with
     * permissions and ignoring requestCode. For permissions [A, B] with results [GRANTED, DENIED]
     * and an observer only for B, B hears false and is removed while A is skipped. Empty arrays
     * call nobody and leave stored observers in place.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        int index = 0;
        for(String permission : permissions) {
            PermissionObserver observer = mObservers.get(permission);
            if (observer != null) {
                observer.onPermissionResult(permission, grantResults[index] == PackageManager.PERMISSION_GRANTED);
                removeObserver(permission);
            }
            index++;
        }
    }

    /**
     * Called when the app settings screen opened by the go-to-settings prompt returns: tells that
     * permission's observer, once, whether it is granted now.
     */
    public void onReturnFromSettings() {
        if (comingBackFromSettingsCount > 0) {
            comingBackFromSettingsCount--;
            // Uses the application context, so it works with no current activity. Its
            // granted-or-denied code stands in as the grant result. After one trip the count goes
            // from 1 to 0 and the observer is told; a further call does nothing.
            onRequestPermissionsResult(SETTINGS_REQUEST_CODE, new String[]{settingPermissionToCheck},
                    new int[]{ContextCompat.checkSelfPermission(mContext, settingPermissionToCheck)});
        }
    }

    private synchronized void addObserver(String permission, PermissionObserver observer) {
        mObservers.put(permission,observer);
    }
    private synchronized void removeObserver(String permission) {
        mObservers.remove(permission);
    }

    private void showSoftPromptWithGoToSettings(@NonNull final String permission, String rationale, @NonNull final PermissionObserver observer)
    {
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(rationale, true, true);
        dialog.setOkButtonText(mContext.getResources().getString(R.string.settings));
        GeneralAlertDialog.setListener(new GeneralAlertDialog.NoticeDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                intent.putExtra("Permission", permission);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                // Observer and permission are stored before launching so onReturnFromSettings can
                // find them. The count rises only if the launch succeeds.
                addObserver(permission, observer);
                settingPermissionToCheck = permission;
                try {
                    mActivity.get().startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                    comingBackFromSettingsCount++;
                } catch (ActivityNotFoundException e) {
                }
            }
            @Override
            public void onDialogNegativeClick(DialogFragment dialog) {
                // Unlike the rationale dialog's negative button, this records no denial.
                observer.onPermissionResult(permission, false);
            }});
        AppCompatActivity activity = (AppCompatActivity) mActivity.get();
        if (activity != null) {
            dialog.show(activity.getSupportFragmentManager());
        }
    }

}
