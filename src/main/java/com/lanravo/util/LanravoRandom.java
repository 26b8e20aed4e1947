/*
 * Wraps java.util.Random so the SDK can build seeded or unseeded randoms through package-private
 * constructors.
 */
package com.lanravo.util;

import java.util.Random;

/**
 * A Random seeded with the current match's seed, so every player of a match draws the same
 * sequence.
 */
public class LanravoRandom extends Random {

    LanravoRandom(long seed) {
        super(seed);
    }

    LanravoRandom() {
        super();
    }
}
