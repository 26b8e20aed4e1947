/*
 * Builds AppDisabledActivity once per mode from an intent whose mode extra is the enum's name. It
 * idles the main looper so fragments and dialogs are attached, then finds them by tag and reads
 * their views. Result codes come from Robolectric's shadow of the finishing activity. The error
 * dialog test gets real RetrofitError values from failing calls to the inherited test server
 * through the app's API client, and Failure writes each one to its own slot. The progress modal is
 * tested only through its static show and dismiss helpers on a FragmentManager.
 */
package com.lanravo.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.SdkTestCase;
import com.lanravo.activity.AppDisabledActivity;
import com.lanravo.api.OAuthApi;
import com.lanravo.fragment.AppDisabledFragment;
import com.lanravo.fragment.dialog.BinaryDisabledDialog;
import com.lanravo.fragment.dialog.GeneralAlertDialog;
import com.lanravo.fragment.dialog.ProgressModalDialog;
import com.lanravo.fragment.dialog.SystemTimeErrorDialog;
import com.lanravo.util.LanravoConstants.AppDisabledMode;

import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * AppDisabledActivity's screen for each mode and how each one exits; then the error
 * dialog's reading of server errors and the progress modal's single-instance rules.
 */
public class DisabledAppTest extends SdkTestCase {

    /**
     * extra may be null to leave the message out; setup runs create, start and resume before the
     * looper is idled.
     */
    private static ActivityController<AppDisabledActivity> disabled(AppDisabledMode mode, String extra, String text) {
        Intent intent = new Intent().putExtra(AppDisabledActivity.EXTRA_MODE, mode.name());
        if (extra != null) {
            intent.putExtra(extra, text);
        }
        ActivityController<AppDisabledActivity> controller =
                Robolectric.buildActivity(AppDisabledActivity.class, intent).setup();
        // Fragment transactions and dialogs are posted to the main looper; idling runs them so
        // tagged can find them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Fragment tagged(AppCompatActivity activity, String tag) {
        // Null when no fragment has that tag.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View root, int id) {
        // Assumes the id names a TextView under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void eachModeShowsItsScreen() {
        AppDisabledActivity binary = disabled(AppDisabledMode.BINARY_DISABLED_MODE, null, null).get();
        BinaryDisabledDialog update = (BinaryDisabledDialog) tagged(binary, "BinaryDisabledFragment");
        // The update blocker can't be cancelled by back or an outside tap.
        assertFalse(update.isCancelable());

        AppDisabledActivity time = disabled(AppDisabledMode.INVALID_DEVICE_TIME,
                AppDisabledActivity.EXTRA_SERVER_ERROR_MESSAGE, "Clock is 2 hours off").get();
        SystemTimeErrorDialog clock = (SystemTimeErrorDialog) tagged(time, "SystemTimeErrorFragment");
        // The dialog's message is the server text passed in the extra.
        assertEquals("Clock is 2 hours off", shadowOf((AlertDialog) clock.getDialog()).getMessage().toString());

        AppDisabledActivity integration = disabled(AppDisabledMode.INTEGRATION_ERROR,
                AppDisabledActivity.EXTRA_INTEGRATION_ERROR_MESSAGE, "Game id missing").get();
        Dialog alert = ((GeneralAlertDialog) tagged(integration, GeneralAlertDialog.TAG)).getDialog();
        assertEquals("Game id missing", text(alert.getWindow().getDecorView(), R.id.skz_error_text));
        // The integration error offers no cancel button.
        assertEquals(View.GONE, alert.findViewById(R.id.skz_error_button_cancel).getVisibility());

        AppDisabledActivity offline = disabled(AppDisabledMode.NO_NETWORK_MODE, null, null).get();
        // NO_NETWORK_MODE and FORCE_UPDATE_DISABLED use the same fragment tag and differ only in
        // title.
        View screen = tagged(offline, "AppDisabledFragment_SettingsFailed").getView();
        assertEquals(offline.getString(R.string.skz_connection_problem), text(screen, R.id.app_disabled_title));
        AppDisabledActivity old = disabled(AppDisabledMode.FORCE_UPDATE_DISABLED, null, null).get();
        assertTrue(tagged(old, "AppDisabledFragment_SettingsFailed") instanceof AppDisabledFragment);
        assertEquals(old.getString(R.string.skz_app_disabled_update_title),
                text(tagged(old, "AppDisabledFragment_SettingsFailed").getView(), R.id.app_disabled_title));
    }

    @Test
    public void disabledScreensFinishWithTheirResult() {
        AppDisabledActivity offline = disabled(AppDisabledMode.NO_NETWORK_MODE, null, null).get();
        // The no-network button finishes the screen with ON_BACK_PRESSED_RESULT.
        offline.findViewById(R.id.app_disabled_button).performClick();
        assertTrue(offline.isFinishing());
        assertEquals(AppDisabledActivity.ON_BACK_PRESSED_RESULT, shadowOf(offline).getResultCode());

        AppDisabledActivity integration = disabled(AppDisabledMode.INTEGRATION_ERROR,
                AppDisabledActivity.EXTRA_INTEGRATION_ERROR_MESSAGE, "Game id missing").get();
        ((GeneralAlertDialog) tagged(integration, GeneralAlertDialog.TAG)).getDialog()
                .findViewById(R.id.skz_error_button_retry).performClick();
        // Retry on the integration error ends the same way.
        assertEquals(AppDisabledActivity.ON_BACK_PRESSED_RESULT, shadowOf(integration).getResultCode());

        // Coming back from the date settings ends the screen.
        ActivityController<AppDisabledActivity> time = disabled(AppDisabledMode.INVALID_DEVICE_TIME,
                AppDisabledActivity.EXTRA_SERVER_ERROR_MESSAGE, null);
        Dialog clock = ((SystemTimeErrorDialog) tagged(time.get(), "SystemTimeErrorFragment")).getDialog();
        assertEquals(time.get().getString(R.string.skz_system_time_message),
                shadowOf((AlertDialog) clock).getMessage().toString());
        // pause, stop and restart act out leaving for the date settings and returning, and the
        // return sets the result.
        time.pause().stop().restart();
        assertEquals(AppDisabledActivity.SYSTEM_TIME_PROMPT_RESULT, shadowOf(time.get()).getResultCode());
    }

    @Test
    public void binaryDisabledBlockerStaysOneAcrossResumes() {
        ActivityController<AppDisabledActivity> binary = disabled(AppDisabledMode.BINARY_DISABLED_MODE, null, null);
        FragmentManager fm = binary.get().getSupportFragmentManager();
        // A full stop and resume cycle must not add a second blocker.
        binary.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The blocker is the only fragment, so a size of 1 means no duplicate.
        assertEquals(1, fm.getFragments().size());
        // Update dismisses it; coming back from the store shows it again.
        ((AlertDialog) ((BinaryDisabledDialog) fm.getFragments().get(0)).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        binary.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Still one after returning, so it was shown again, neither left dismissed nor doubled.
        assertEquals(1, fm.getFragments().size());
    }

    /** Shows the dialog for the error and returns its root view. */
    private static View shown(AppCompatActivity host, RetrofitError error) {
        // newInstance builds the dialog from the error; idling attaches it so getDialog is not
        // null.
        GeneralAlertDialog dialog = GeneralAlertDialog.newInstance(error);
        dialog.show(host.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getDialog().getWindow().getDecorView();
    }

    @Test
    public void errorDialogReadsServerErrors() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Sets up the API client used below on this bare host activity.
        LanravoApplicationDelegate.initDagger(host);
        // Slots 0 to 2: the wrong password, the plain settings error, and the error entry with no
        // message.
        RetrofitError[] errors = new RetrofitError[3];
        OAuthApi.TokenRequest wrong = new OAuthApi.TokenRequest();
        wrong.username = "player1";
        wrong.password = "nope";
        // The test server refuses this password, and its error list names param password, as
        // asserted below.
        LanravoApplicationDelegate.getApiClient().oauth().token(wrong, new Failure<>(errors, 0));
        // With this value the settings call fails with a body that isn't a JSON error list, as the
        // later assertions read it.
        server.data().addProperty("settings_error", "maintenance");
        LanravoApplicationDelegate.getApiClient().api().getSettings(new Failure<>(errors, 1));
        // Waits for both failures before the third call changes settings_error.
        waitFor(() -> errors[0] != null && errors[1] != null);
        // Changed only after the second call failed, so that call still saw maintenance.
        server.data().addProperty("settings_error", "[{\"param\":\"version\"}]");
        LanravoApplicationDelegate.getApiClient().api().getSettings(new Failure<>(errors, 2));
        waitFor(() -> errors[2] != null);

        // A JSON error list: its first message.
        assertEquals("password", GeneralAlertDialog.errorFromRetrofitError(errors[0]).param);
        // The text is the message of the list's first entry.
        assertEquals("Invalid username or password", text(shown(host, errors[0]), R.id.skz_error_text));
        // Another body: the kind as title, the status as text.
        View plain = shown(host, errors[1]);
        assertEquals("HTTP ERROR:", text(plain, R.id.skz_error_title));
        // Only the leading 403 is checked; the text may go on.
        assertTrue(text(plain, R.id.skz_error_text).startsWith("403"));
        // An error entry without a message: no text.
        assertEquals("", text(shown(host, errors[2]), R.id.skz_error_text));
        // No answer at all: the no-connection message with OK only.
        View offline = shown(host, RetrofitError.networkError(server.url(), new IOException("down")));
        assertEquals(host.getString(R.string.skz_no_internet_connection), text(offline, R.id.skz_error_text));
        assertEquals(View.GONE, offline.findViewById(R.id.skz_error_button_cancel).getVisibility());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.skz_error_button_ok).getVisibility());
        assertEquals(View.GONE, offline.findViewById(R.id.skz_error_button_retry).getVisibility());
    }

    /** Keeps the failure of a call in a slot. */
    private static final class Failure<T> implements Callback<T> {
        /**
         * The shared array the test waits on; each call writes only its own index.
         */
        private final RetrofitError[] mSlots;
        private final int mSlot;

        Failure(RetrofitError[] slots, int slot) {
            mSlots = slots;
            mSlot = slot;
        }

        @Override
        public void success(T t, Response response) {
            // These calls are meant to fail, so a success throws.
            throw new AssertionError("expected a failure");
        }

        @Override
        public void failure(RetrofitError error) {
            mSlots[mSlot] = error;
        }
    }

    @Test
    public void progressModalShowsOnceAndDismissesSafely() {
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        FragmentManager fm = host.get().getSupportFragmentManager();
        // Two shows, with and without a message, still leave one modal.
        ProgressModalDialog.show(fm);
        ProgressModalDialog.show("Loading...", fm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof ProgressModalDialog).count());
        ProgressModalDialog.dismiss(fm);
        // A second dismiss and a null manager do nothing and don't throw.
        ProgressModalDialog.dismiss(fm);
        ProgressModalDialog.dismiss(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.getFragments().isEmpty());
        // Show works again after a dismiss.
        ProgressModalDialog.show(fm);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, fm.getFragments().size());
        // After destroy, dismiss and show on that manager must not throw; nothing else is
        // asserted.
        host.pause().stop().destroy();
        ProgressModalDialog.dismiss(fm);
        ProgressModalDialog.show(fm);
    }
}
