/*
 * Declares only the callback interface that a help screen's host implements to receive
 * contact-support requests.
 */
package com.lanravo.fragment;

import androidx.fragment.app.Fragment;

/**
 * Help screen types.
 */
public class HelpFragment extends Fragment {

    /**
     * Called when the user asks to contact support from the help screen.
     */
    public interface ContactLanraVoListener {
        void onContactLanraVo();
    }
}
