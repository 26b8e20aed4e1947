/*
 * Holds a match and hands out LanravoRandom objects seeded from its seed, so each draw sequence
 * can be rebuilt; getInstance builds a new holder on each call.
 */
package com.lanravo.util;

import com.lanravo.model.Match;

/**
 * Creates {@link LanravoRandom} objects for a match.
 */
public final class LanravoRandomUtils {

    private final Match mMatch;

    private LanravoRandomUtils(Match match) {
        mMatch = match;
    }

    /**
     * @param match the match whose seed is used; null gives unseeded randoms
     */
    public static LanravoRandomUtils getInstance(Match match) {
        return new LanravoRandomUtils(match);
    }

    /**
     * A new Random seeded with the match's seed: each one starts the same sequence over.
     */
    public LanravoRandom getRandom() {
        // Without a match the no-argument constructor is used, giving a sequence not tied to any
        // match.
        return mMatch == null ? new LanravoRandom() : new LanravoRandom(mMatch.getSeed());
    }
}
