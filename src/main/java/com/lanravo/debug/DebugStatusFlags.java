/*
 * Holds public static flags that the debug menu reads, together with the bundle check, which sets
 * three of them as a side effect every time it runs.
 */
package com.lanravo.debug;

/**
 * Status flags shown in the debug menu, and the check applied to downloaded JS bundles.
 */
public final class DebugStatusFlags {

    /**
     * Whether the r check ran, and whether it failed. No r check runs in this build.
     */
    public static boolean rCheckRun;
    public static boolean rCheckFailed;
    /**
     * Set by {@link #isValid(String)}: the b check (a body arrived) and the c check (the body is
     * not blank).
     */
    public static boolean bcChecksRun;
    public static boolean bCheckPassed;
    public static boolean cCheckPassed;

    private DebugStatusFlags() {
    }

    /**
     * True when a downloaded JS bundle body may be stored: it is present and not blank.
     */
    public static boolean isValid(String body) {
        bcChecksRun = true;
        bCheckPassed = body != null;
        // The null test comes first, so trim is only called on a present body. A null body leaves
        // both checks false, while "  " passes b but fails c.
        cCheckPassed = bCheckPassed && !body.trim().isEmpty();
        return bCheckPassed && cCheckPassed;
    }
}
