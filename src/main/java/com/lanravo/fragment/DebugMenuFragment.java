/*
 * A debug screen that shows build, device, user, network, OTA and tracking details in one text
 * view, with buttons that flip diagnostic preference flags, register for push, start theme and OTA
 * downloads, and close the menu. onCreateView inflates the layout, draws the text at once from
 * stored values, and starts an IP fetch whose callback redraws it later on the UI thread,
 * sometimes after a ping. Each toggle handler flips a stored flag, reads the new value back and
 * reports it in a toast. updateDebugText reads every value again on each call, so any handler can
 * call it to redraw the screen.
 */
package com.lanravo.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.UiThreadUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanravo.R;
import com.lanravo.BuildConfig;
import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.debug.DebugStatusFlags;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.fragment.base.BaseLanravoFragment;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.model.User;
import com.lanravo.push.PushRegistrationService;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.react.modules.LanravoModule;
import com.lanravo.storage.LanravoPreferences;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.sync.NetworkConnectivityManager;
import com.lanravo.tracking.TrackManager;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.GameSetting;

import java.util.Locale;

public class DebugMenuFragment extends BaseLanravoFragment {

    /**
     * Worked out once, when the class is first loaded, and reused on every redraw.
     */
    static final boolean is64bit = check64Bit();

    /**
     * The clicked view is ignored; popping the back stack removes this menu.
     */
    private void dismissMenu(View view) {
        getFragmentManager().popBackStack();
    }

    private void registerPush(View view) {
        // The push flag is stored before registering, so the preference already reads as enabled
        // when registration runs.
        LanravoPreferences.instance(getActivity()).setPushEnabled(true);
        PushRegistrationService.register(getActivity().getApplicationContext());
        Toast.makeText(getActivity(), "Registered Push", Toast.LENGTH_SHORT).show();
        // Redraws the text so values that registration may change, such as the Firebase token,
        // show up on screen.
        updateDebugText(getView());
    }

    private void toggleLogging(View view) {
        LanravoPreferences preferences = LanravoPreferences.instance();
        // The toast reads the flag back after the toggle, so it shows the stored state rather than
        // a guess at the new value.
        preferences.toggleLoggingStatus();
        String message;
        if (preferences.getLoggingStatus()) {
            message = "Logging enabled";
        }
        else {
            message = "Logging disabled";
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private static boolean check64Bit() {
        try
        {
            // API 26 (O) and later ask the running process directly; older releases fall back to
            // the primary ABI name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                return android.os.Process.is64Bit();
            }

            // Plain substring test: "arm64-v8a" contains "64" and gives true, while "armeabi-v7a"
            // gives false.
            return Build.CPU_ABI.contains("64");
        }
        catch (Exception e)
        {
            ContraUtils.log(DebugMenuFragment.class.getSimpleName(), "d", "caught exception while checking for 64 bit");
            // Any failure counts as 32-bit, so the screen shows "No".
            return false;
        }
    }

    private void toggleChatLogging(View view) {
        LanravoPreferences preferences = LanravoPreferences.instance();
        preferences.toggleChatLoggingStatus();
        String message;
        if (preferences.getChatLoggingStatus()) {
            message = "Chat Logging enabled";
        } else {
            message = "Chat Logging disabled";
        }
        // The event name carries no value, so a JS listener must read the chat logging state
        // itself.
        HomeActivity.emitRCTDeviceEvent("ChatLoggingStateChange");

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private void toggleYojimboLogging(View view) {
        LanravoPreferences preferences = LanravoPreferences.instance();
        preferences.toggleYojimboLoggingStatus();
        String message;
        if (preferences.getYojimboLoggingStatus()) {
            message = "Yojimbo Logging enabled";
        }
        else {
            message = "Yojimbo Logging disabled";
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both update calls get a null progress callback, so nothing here learns when they finish. The
     * spinner is closed by a fixed 10 s timer (10 * 1000 ms), not by completion, in the activity
     * that showed it, even if this menu has left it by then.
     */
    private void forceUpdate(View view) {
        // Force display of the loading spinner for 10 seconds.

        LanravoApplicationDelegate.getReactController().updateThemeWithProgress(null);
        LanravoApplicationDelegate.getReactController().updateOtaPackageWithProgress(null);
        // The activity is captured now so the delayed runnable closes the spinner through the same
        // activity that showed it.
        final FragmentActivity activity = getActivity();
        if (getActivity() != null) {
            ProgressModalDialog.show("Loading...", getActivity().getSupportFragmentManager());
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProgressModalDialog.dismiss(activity.getSupportFragmentManager());
                    Toast.makeText(activity, "Download Should Be Finished", Toast.LENGTH_LONG).show();
                }
            }, 10 * 1000);
            Toast.makeText(getActivity(), "Download Started (approx. 10s)", Toast.LENGTH_LONG).show();
        }

    }

    @NonNull
    private String formatWithSource(@NonNull LanravoReactNativeController controller, String value, boolean isTheme) {
        // The isTheme flag picks which of the controller's two sources is used as the label.
        Enum source = isTheme ? controller.getThemeSource() : controller.getJsBundleSource();
        String formatted;
        // With a null or empty value only the source name is shown; otherwise the value comes
        // first. A value "abc" whose source prints "REMOTE" gives "abc (REMOTE)".
        if (value == null || value.equals("")) {
            formatted = source.toString();
        } else {
            formatted = String.format(Locale.getDefault(), "%s (%s)", value, source.toString());
        }

        return formatted;
    }

    private void toggleAnalytics(View view) {
        LanravoPreferences sp = LanravoPreferences.instance();
        sp.toggleSyncAnalyticsStatus();
        // Codes -1 to 3 each have their own message, and any other code shows "Error".
        int status = sp.getSyncAnalyticsStatus();

        String message;
        switch (status) {
            case -1:
                message = "All Sync Analytics Enabled";
                break;
            case 0:
                message = "Sync Analytics Disabled";
                break;
            case 1:
                message = "Sync Client API Analytics Enabled";
                break;
            case 2:
                message = "Sync Internal Analytics Enabled";
                break;
            case 3:
                message = "Sync JNI Bridge Analytics Enabled";
                break;
            default:
                message = "Error";
                break;
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing once the menu has left its activity (a refresh that comes back after it closed).
     * Every value is read fresh on each call, so this can be re-run to refresh the screen.
     */
    private void updateDebugText(View view) {
        if (getActivity() == null) {
            return;
        }
        LanravoUserPreferences up = LanravoUserPreferences.instance(getActivity().getApplicationContext());
        LanravoPreferences sp = LanravoPreferences.instance(getActivity().getApplicationContext());
        DeviceUtils du = LanravoApplicationDelegate.getDeviceUtils();
        LanravoReactNativeController controller = LanravoApplicationDelegate.getReactController();
        // Stored OTA override URLs; formatWithSource labels each one with the source the
        // controller reports.
        final String RN_OTA_SETTING = sp.getSetting(GameSetting.OTA_BASE_PACKAGE_URL);
        final String THEME_OTA_SETTING = sp.getSetting(GameSetting.CUSTOM_THEME_URL);
        String rnOtaSettingWithSource = formatWithSource(controller, RN_OTA_SETTING, false);
        final String themeOtaSettingWithSource = formatWithSource(controller, THEME_OTA_SETTING, true);
        final String PACKAGE_NAME = getActivity().getApplicationContext().getPackageName();
        final TextView debugText = byId(view, R.id.debug_menu_text);
        User user = up.getUser();
        // With no stored user, both name and id show as empty strings.
        String username = user == null ? "" : user.getUsername();
        String id = user == null ? "" : user.getId();
        final String isUnityGame = sp.isUnity() ? "true" : "false";
        String mostRecentIp = up.getMostRecentIp();
        String mostRecentIpTimeStamp = up.getMostRecentIpTimeStamp();
        // Both ping readings are narrowed to int before formatting, so only whole numbers appear.
        String recentPingString = Integer.toString((int)NetworkConnectivityManager.getRecentPing());
        String averagePingString = Integer.toString((int)NetworkConnectivityManager.getAveragePing());
        String localUrlWithActivity = sp.getOtaConfigBundleUrl();
        String remoteUrlWithActivity = sp.getSourceImageUrl();
        // Only one of the two URL lines gets the "(ACTIVE)" marker: the config bundle URL when OTA
        // bundle loading is on, and the RN OTA setting otherwise.
        if (sp.isOtaLoadBundleEnabled()) {
            localUrlWithActivity = localUrlWithActivity + " (ACTIVE)";
        } else {
            rnOtaSettingWithSource += " (ACTIVE)";
        }



        // The r check shows "pass" when its failed flag is false, while b and c show "pass" when
        // their passed flags are true, and both depend on bcChecksRun. With rCheckRun true,
        // rCheckFailed false and bcChecksRun false, the result is "r: pass b: n/a c: n/a".
        String status = String.format("r: %s b: %s c: %s",
                DebugStatusFlags.rCheckRun ? (DebugStatusFlags.rCheckFailed ? "fail" : "pass") :  "n/a",
                DebugStatusFlags.bcChecksRun ? (DebugStatusFlags.bCheckPassed ? "pass" : "fail") :  "n/a",
                DebugStatusFlags.bcChecksRun ? (DebugStatusFlags.cCheckPassed ? "pass" : "fail") :  "n/a");

        String firebaseToken = "(NONE)";
        try {
            // Checks that the Firebase class can be loaded. If it can't, the exception is caught
            // and the token stays "(NONE)".
            Class.forName("com.google.firebase.iid.FirebaseInstanceId");
            firebaseToken = FirebaseInstanceId.getInstance().getToken();
            ContraUtils.log("Firebase token: ", "d", firebaseToken);
        } catch (Exception e) {
            ContraUtils.log(DebugMenuFragment.class.getSimpleName(), "d", "No Firebase integrated");
        }

        // Three string resources are joined in order. Their arguments are positional: message_1
        // takes 18, message_2 takes 8 and message_3 takes 7. Adding or reordering a value means
        // changing the matching resource format as well.
        debugText.setText(String.format("%s%s%s",
                getString(R.string.skz_debug_menu_message_1,
                        BuildConfig.VERSION_NAME,
                        controller.getOTAVersion(),
                        sp.getApplicationVersion(),
                        PACKAGE_NAME,
                        "Release",
                        sp.getEnvironmentName(),
                        sp.getGameId(),
                        isUnityGame,
                        username,
                        id,
                        firebaseToken,
                        "",
                        status,
                        mostRecentIp,
                        mostRecentIpTimeStamp,
                        recentPingString,
                        averagePingString,
                        Build.MANUFACTURER
                ),
                getString(R.string.skz_debug_menu_message_2,
                        Build.MODEL,
                        Build.VERSION.RELEASE,
                        is64bit ? "Yes" : "No",
                        du.getDeviceId(getActivity()),
                        rnOtaSettingWithSource,
                        themeOtaSettingWithSource,
                        localUrlWithActivity,
                        remoteUrlWithActivity),
                getString(R.string.skz_debug_menu_message_3,
                        TrackManager.getIsKochavaInitialized(),
                        TrackManager.getKochavaID(),
                        TrackManager.getEventsAttempted(),
                        TrackManager.getSkippedEvents(),
                        TrackManager.getIdentityLinksMade(),
                        TrackManager.getSkippedLinks(),
                        TrackManager.getLastLinkedId())
        ));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_debug_menu, container, false);
        // Runs when the IP fetch reports back. Both branches end in updateDebugText on the UI
        // thread, drawing into the rootView captured here.
        ContraUtils.fetchIP(new Handler.Callback() {

            private void refreshDebugText(final View view, Object[] results) {
                // Moves to the UI thread before redrawing, because updateDebugText writes to a
                // TextView.
                UiThreadUtil.runOnUiThread(() -> refreshDebugText(view));
            }

            private void refreshDebugText(View view) {
                updateDebugText(view);
            }

            private void refreshDebugTextOnUi(View view) {
                updateDebugText(view);
            }

            @Override
            public boolean handleMessage(Message message) {
                // If the module instance exists, a ping runs first so the redraw shows fresh ping
                // numbers; otherwise the text is redrawn straight away.
                if (LanravoModule.getInstance() != null) {
                    LanravoModule.getInstance().pingTSOnceWithCallback(results -> refreshDebugText(rootView, results));
                } else {
                    UiThreadUtil.runOnUiThread(() -> refreshDebugTextOnUi(rootView));
                }
                // Returning true marks the message as handled.
                return true;
            }
        });

        // Draws once straight away with stored values, so the screen isn't blank while the IP
        // fetch is running.
        updateDebugText(rootView);
        byIdWithClick(rootView, R.id.debug_menu_ok, view -> dismissMenu(view));
        byIdWithClick(rootView, R.id.debug_menu_register, view -> registerPush(view));
        byIdWithClick(rootView, R.id.debug_menu_toggle_logging, view -> toggleLogging(view));
        byIdWithClick(rootView, R.id.debug_menu_toggle_chat_logging, view -> toggleChatLogging(view));
        byIdWithClick(rootView, R.id.debug_menu_toggle_yojimbo_logging, view -> toggleYojimboLogging(view));
        byIdWithClick(rootView, R.id.debug_menu_force_update, this::forceUpdate);
        byIdWithClick(rootView, R.id.debug_menu_toggle_analytics, this::toggleAnalytics);
        return rootView;
    }
}
