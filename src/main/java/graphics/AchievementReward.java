/*
 * With a unit of 1, the top tier gives 100 gems.
 */
package graphics;

/**
 * Gems per achievement reward unit; a tier's reward is its multiplier (1, 3, 10, 30, 100) times
 * this.
 */
public final class AchievementReward {
    public static final int rewardUnit = 1;
}
