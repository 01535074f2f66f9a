// Stand-in for Google's consent SDK: the real enum comes with the game.
package com.google.ads.consent;

/**
 * Here the enum has only UNKNOWN; the real enum also has PERSONALIZED and NON_PERSONALIZED.
 */
public enum ConsentStatus {
    UNKNOWN
}
