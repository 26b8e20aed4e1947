/*
 * Wraps one Shoutout for ShoutoutAdapter, whose getItemViewType recognizes shoutout rows by this
 * class.
 */
package com.lanravo.shoutout;

import com.lanravo.model.Shoutout;

/**
 * One shoutout row in a ShoutoutAdapter's list.
 */
public class ShoutoutItem {

    private final Shoutout mShoutout;

    public ShoutoutItem(Shoutout shoutout) {
        mShoutout = shoutout;
    }

    /**
     * The shoutout this row shows.
     */
    public Shoutout getShoutout() {
        return mShoutout;
    }
}
