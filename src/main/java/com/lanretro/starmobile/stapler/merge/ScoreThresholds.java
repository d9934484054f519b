package com.lanretro.starmobile.stapler.merge;

/**
 * Each method checks its bounds from highest to lowest, so the first branch that matches decides
 * the band.
 */
public final class ScoreThresholds {

    /**
     * Maps a signed score to a band between -30 and 30.
     */
    public static int signedBand(int s) {
        // Positive bounds are inclusive and negative ones exclusive. For example, 10 gives 10 and
        // 9 gives 0, while -30 gives -20 and -29 gives -10.
        if (s >= 110) {
            return 30;
        } else if (s >= 30) {
            return 20;
        } else if (s >= 10) {
            return 10;
        } else if (s >= 0) {
            return 0;
        } else if (s > -30) {
            return -10;
        } else if (s > -110) {
            return -20;
        } else {
            return -30;
        }
    }

    /**
     * Maps a count to a band between 10 and 40.
     */
    public static int countBand(int c) {
        if (c >= 400) {
            return 40;
        } else if (c >= 300) {
            return 30;
        } else if (c >= 200) {
            return 20;
        } else {
            return 10;
        }
    }

    /**
     * Maps a threshold to a band between 10 and 40.
     */
    public static int thresholdBand(int t) {
        // 90 is inclusive while 40 and 20 are not. For example, 40 gives 20 and 41 gives 30.
        if (t >= 90) {
            return 40;
        } else if (t > 40) {
            return 30;
        } else if (t > 20) {
            return 20;
        } else {
            return 10;
        }
    }

}
