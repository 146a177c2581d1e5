package model;

/**
 * Stand-in for the ad SDK's reward-video preloader that the shelf calls before it opens
 * RewardVideoActivity; that screen loads its own ad, so there is nothing to prepare here.
 */
public final class RewardVideoHelper {
    private RewardVideoHelper() {
    }

    public static void prepare() {
    }
}
