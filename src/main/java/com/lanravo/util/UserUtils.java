/*
 * Refreshes the signed-in user from the server and announces the change on the app's event bus.
 */
package com.lanravo.util;

import androidx.fragment.app.FragmentActivity;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.api.LanravoCallback;
import com.lanravo.model.User;
import com.lanravo.model.events.UserUpdateEvent;
import com.lanravo.storage.LanravoUserPreferences;

import retrofit.LanravoError;

/**
 * User helpers.
 */
public final class UserUtils {

    private static final String TAG = "UserUtils";

    private UserUtils() {
    }

    /**
     * Fetches the signed-in user from the server, stores it and posts a UserUpdateEvent on
     * BusProvider's bus. Failures are only logged.
     */
    public static void updateUser(final FragmentActivity activity) {
        // Without an activity nothing is fetched.
        if (activity == null) {
            return;
        }
        LanravoApplicationDelegate.getApiClient().user().getUser(new LanravoCallback<User>(activity) {
            @Override
            public void success(User user) {
                // The user is stored before the event is posted, so subscribers that read
                // LanravoUserPreferences get the new user.
                LanravoUserPreferences.instance(activity).updateUser(user);
                BusProvider.getInstance().post(new UserUpdateEvent());
            }

            @Override
            public void failure(LanravoError error) {
                // The stored user stays as it was and no event is posted.
                ContraUtils.log(TAG, "w", "Could not refresh the user");
            }
        });
    }
}
