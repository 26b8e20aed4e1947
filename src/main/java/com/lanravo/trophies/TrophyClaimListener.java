package com.lanravo.trophies;

import com.lanravo.model.Trophy;

/**
 * Hears that the user has seen a trophy's claim confirmed.
 */
public interface TrophyClaimListener {

    /**
     * The user closed the "trophy claimed" dialog for this freshly claimed trophy.
     */
    void onTrophyClaimClicked(Trophy claimedTrophy);
}
