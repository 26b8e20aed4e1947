/*
 * Shows a blocking notice whose title and message are chosen from a mode name in the arguments
 * bundle, so the choice survives recreation. The dismiss listener lives in a plain field and is
 * lost when the system recreates the fragment, which is why the click handler falls back to the
 * activity's back press.
 */
package com.lanravo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravo.R;
import com.lanravo.util.LanravoConstants;

/**
 * Full-screen notice that the SDK cannot be used now (no network, out-of-date game, or any other
 * disabled mode). Its button dismisses it.
 */
public class AppDisabledFragment extends Fragment {

    private static final String ARG_MODE = "AppDisabledFragment.mode";

    /**
     * Kept out of the arguments because a listener cannot go in a Bundle, so it is null after
     * recreation.
     */
    private View.OnClickListener mOnDismiss;

    /**
     * A notice for mode (a LanravoConstants.AppDisabledMode name). onDismiss runs when the user
     * dismisses it; without it (e.g. after recreation) dismissing presses back on the activity.
     */
    public static AppDisabledFragment newInstance(String mode, View.OnClickListener onDismiss) {
        AppDisabledFragment fragment = new AppDisabledFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode);
        fragment.setArguments(args);
        fragment.mOnDismiss = onDismiss;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_app_disabled, container, false);
        // Missing arguments give a null mode, which falls through to the generic disabled text.
        String mode = getArguments() != null ? getArguments().getString(ARG_MODE) : null;

        TextView title = root.findViewById(R.id.app_disabled_title);
        TextView message = root.findViewById(R.id.app_disabled_message);
        // Modes are compared by enum name, so an unknown or null mode never throws; every mode
        // other than these two shows the general disabled message.
        if (LanravoConstants.AppDisabledMode.NO_NETWORK_MODE.name().equals(mode)) {
            title.setText(R.string.skz_connection_problem);
            message.setText(R.string.skz_no_internet_connection);
        } else if (LanravoConstants.AppDisabledMode.FORCE_UPDATE_DISABLED.name().equals(mode)) {
            title.setText(R.string.skz_app_disabled_update_title);
            message.setText(R.string.skz_app_disabled_update_message);
        } else {
            title.setText(R.string.skz_app_disabled_title);
            message.setText(R.string.skz_app_disabled_message);
        }

        root.findViewById(R.id.app_disabled_button).setOnClickListener(this::onDismissClicked);
        return root;
    }

    private void onDismissClicked(View view) {
        if (mOnDismiss != null) {
            mOnDismiss.onClick(view);
            return;
        }
        // getActivity is null once the fragment is detached, and then the click does nothing.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }
}
