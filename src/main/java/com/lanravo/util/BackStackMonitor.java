package com.lanravo.util;

/**
 * A screen that wants a say when the user presses back.
 */
public interface BackStackMonitor {

    /**
     * @return true to consume the back press (the screen stays), false to let it go on
     */
    boolean onBackPressed();
}
