package com.lanravo.trophies;

/**
 * Hears that the user chose to claim from the trophy tutorial.
 */
public interface TrophyTutorialListener {

    /**
     * The user tapped Claim in the trophy tutorial dialog.
     */
    void onTrophyTutorialClicked();
}
