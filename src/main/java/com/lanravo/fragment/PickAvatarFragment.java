/*
 * Builds its screen from a layout and background passed in the arguments, and tracks the selected
 * choice by index across recreation. On done it sends a patch whose avatar URL is the selected
 * choice's tag. completePick routes the outcome: to a PickAvatarListener target if there is one,
 * else to HomeActivity when the start-game flag is set, else back off the stack. A failed update
 * still completes the pick, with the stored user.
 */
package com.lanravo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.LanravoApplicationDelegate;
import com.lanravo.R;
import com.lanravo.activity.home.HomeActivity;
import com.lanravo.api.LanravoCallback;
import com.lanravo.api.UserApi;
import com.lanravo.model.User;
import com.lanravo.storage.LanravoUserPreferences;
import com.lanravo.util.ContraUtils;
import com.lanravo.util.LanravoConstants;

import retrofit.LanravoError;

/**
 * Lets the player pick an avatar from the choices in {@code pick_avatar_choices} (each choice's tag
 * is its avatar URL), updates the user with it, then reports the user to the target fragment's
 * PickAvatarListener.
 */
public class PickAvatarFragment extends Fragment {

    /**
     * Told when the player has finished picking.
     */
    public interface PickAvatarListener {
        void onPickComplete(User user);
    }

    private static final String TAG = "PickAvatarFragment";
    private static final String ARG_LAYOUT = "PickAvatarFragment.layout";
    private static final String ARG_BACKGROUND = "PickAvatarFragment.background";
    private static final String ARG_SHOW_BACKGROUND = "PickAvatarFragment.showBackground";
    private static final String ARG_START_GAME = "PickAvatarFragment.startGameOnFinish";
    private static final String STATE_SELECTED = "PickAvatarFragment.selected";
    /**
     * Dimming for every choice except the selected one, which stays fully opaque.
     */
    private static final float UNSELECTED_ALPHA = 0.4f;

    private ViewGroup mChoices;
    /**
     * Index into the children of pick_avatar_choices. It starts at 0, so one choice is always
     * selected, and it is saved so a rotation keeps it.
     */
    private int mSelected;

    /**
     * @param layoutRes      the screen layout (with pick_avatar_background, pick_avatar_choices and
     *                       pick_avatar_done)
     * @param drawableRes    the background image
     * @param showBackground whether the background image is shown
     */
    public static PickAvatarFragment newInstance(int layoutRes, int drawableRes, boolean showBackground) {
        PickAvatarFragment fragment = new PickAvatarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layoutRes);
        args.putInt(ARG_BACKGROUND, drawableRes);
        args.putBoolean(ARG_SHOW_BACKGROUND, showBackground);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When true and there is no listener, finishing opens home with the first match flag set.
     * Call before the fragment is added.
     */
    public void setStartGameOnFinish(boolean startGameOnFinish) {
        // Adds to the existing arguments rather than replacing them, so the layout and background
        // set by newInstance are kept.
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        getArguments().putBoolean(ARG_START_GAME, startGameOnFinish);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // Without arguments the default layout is used, and the background is skipped because
        // drawableRes reads 0.
        View root = inflater.inflate(args.getInt(ARG_LAYOUT, R.layout.fragment_pick_avatar), container, false);
        mSelected = savedInstanceState != null ? savedInstanceState.getInt(STATE_SELECTED) : 0;

        ImageView background = root.findViewById(R.id.pick_avatar_background);
        int drawableRes = args.getInt(ARG_BACKGROUND);
        // All three must hold: the layout has the view, the flag is on, and a resource was given
        // (0 means none).
        if (background != null && args.getBoolean(ARG_SHOW_BACKGROUND) && drawableRes != 0) {
            background.setImageResource(drawableRes);
        }

        mChoices = root.findViewById(R.id.pick_avatar_choices);
        for (int i = 0; mChoices != null && i < mChoices.getChildCount(); i++) {
            // Each listener captures its own final copy of the index, since the lambda cannot
            // capture the changing loop variable.
            final int index = i;
            mChoices.getChildAt(i).setOnClickListener(v -> select(index));
        }
        // Applies the restored or default selection to the newly inflated choices.
        select(mSelected);

        root.findViewById(R.id.pick_avatar_done).setOnClickListener(v -> finishPick());
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED, mSelected);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped together with the view, so the fragment does not keep destroyed views.
        mChoices = null;
    }

    private void select(int index) {
        mSelected = index;
        for (int i = 0; mChoices != null && i < mChoices.getChildCount(); i++) {
            View choice = mChoices.getChildAt(i);
            choice.setSelected(i == index);
            choice.setAlpha(i == index ? 1.0f : UNSELECTED_ALPHA);
        }
    }

    /**
     * Sends the chosen avatar (the tag of the selected choice) to the server, stores the user it
     * returns and hands that one on; on failure the stored user is handed on unchanged.
     */
    private void finishPick() {
        final FragmentActivity activity = getActivity();
        // Ignores a click that lands after the fragment was removed, when there is no activity for
        // preferences or navigation.
        if (!isAdded() || activity == null) {
            return;
        }
        final User stored = LanravoUserPreferences.instance(activity).getUser();
        if (stored == null) {
            // Nobody has signed in yet, so there is no user to update.
            completePick(activity, null);
            return;
        }
        UserApi.UserPatch patch = new UserApi.UserPatch();
        // Each choice's tag must be a String, or this cast throws.
        patch.avatarUrl = (String) mChoices.getChildAt(mSelected).getTag();
        // The callback holds the activity captured now, so the stored user can still be updated if
        // the fragment is detached by the time the answer arrives.
        LanravoApplicationDelegate.getApiClient().user().updateUser(stored.getId(), patch, new LanravoCallback<User>(activity) {
            @Override
            public void success(User user) {
                // The user the server returns replaces the stored one, so the new avatar is kept
                // locally as well.
                LanravoUserPreferences.instance(activity).updateUser(user);
                completePick(activity, user);
            }

            @Override
            public void failure(LanravoError error) {
                ContraUtils.log(TAG, "w", "Could not update the avatar");
                // The pick still completes, with the unchanged stored user, so the player is not
                // held on this screen.
                completePick(activity, stored);
            }
        });
    }

    private void completePick(FragmentActivity activity, User user) {
        Fragment target = getTargetFragment();
        if (target instanceof PickAvatarListener) {
            ((PickAvatarListener) target).onPickComplete(user);
        } else if (getArguments() != null && getArguments().getBoolean(ARG_START_GAME)) {
            Intent intent = new Intent(activity, HomeActivity.class);
            // Tells HomeActivity to begin the first match once it opens.
            intent.putExtra(LanravoConstants.BEGIN_FTUE_MATCH, true);
            startActivity(intent);
        } else {
            getParentFragmentManager().popBackStack();
        }
    }
}
