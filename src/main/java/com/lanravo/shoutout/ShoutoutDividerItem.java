/*
 * Data-free marker that ShoutoutAdapter renders as a divider row.
 */
package com.lanravo.shoutout;

/**
 * A divider line between two rows in a ShoutoutAdapter's list.
 */
public class ShoutoutDividerItem {

    public ShoutoutDividerItem() {
    }
}
