package com.lanravo.shoutout;

import com.lanravo.model.Shoutout;

/**
 * Hears what the user does with shoutouts.
 */
public interface ShoutoutListener {

    /**
     * A shoutout row was tapped.
     */
    void onShoutoutClicked(Shoutout shoutout);

    /**
     * A shoutout was activated or bought and is now the user's current one.
     */
    void onShoutoutPicked(Shoutout shoutout);
}
