/*
 * Offers two buttons that each swap in a new screen, FTUEFragment or SignInFragment, under a fixed
 * tag. Each swap is added to the back stack, so back returns here.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.R;

/**
 * First screen for a player without a stored account: start the intro (new players) or sign in
 * (existing players). Both replace this screen in the activity's contents_container.
 */
public class WelcomeFragment extends Fragment {

    static final String FTUE_FRAGMENT_TAG = "SKZ_FTUE_FRAGMENT";
    static final String SIGN_IN_FRAGMENT_TAG = "SKZ_SIGN_IN_FRAGMENT";

    /**
     * A new welcome screen.
     */
    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_welcome, container, false);
        root.findViewById(R.id.welcome_get_started).setOnClickListener(v -> show(new FTUEFragment(), FTUE_FRAGMENT_TAG));
        root.findViewById(R.id.welcome_sign_in).setOnClickListener(v -> show(new SignInFragment(), SIGN_IN_FRAGMENT_TAG));
        return root;
    }

    private void show(Fragment fragment, String tag) {
        FragmentActivity activity = getActivity();
        // A tap after detach, or while the activity is finishing, is dropped, since there is no
        // usable manager to commit to.
        if (!isAdded() || activity == null || activity.isFinishing()) {
            return;
        }
        // commitAllowingStateLoss lets a tap that arrives after the state was saved still switch
        // screens, though the change is lost if the activity is later restored from that state.
        getParentFragmentManager().beginTransaction()
                .replace(R.id.contents_container, fragment, tag)
                .addToBackStack("welcome")
                .commitAllowingStateLoss();
    }
}
