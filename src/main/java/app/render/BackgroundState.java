/*
 * A plain player record whose only behaviour is copying from another record. The six flag parts
 * are always copied. With whole set, the identity, name, scores, counters and the fifteen masks
 * are copied as well, while version, phase, tickRate and the offset fields are never copied.
 */
package app.render;

/**
 * One player's record: the local player (ProfileData.state), the two sides of a battle
 * (GameEngine.leftSide, rightSide) and the entries of the player lists. ServerProtocol fills it
 * from a list entry (parseItemDetail, 33 fields), a match record (parseItemRecord, 7 fields) and
 * the profile block; the packed flag design is split by GameEngine.unpackState into the six parts
 * firstLevel..fifthLevel (0-31) and emblem (0-255).
 */
public final class BackgroundState
{
	public int id;
	public String name;
	public int level;
	public int score;
	public int altScore;
	public int count;

	public int firstLevel;
	public int secondLevel;
	public int thirdLevel;
	public int fourthLevel;
	public int fifthLevel;
	public int emblem;

	public int tournamentsPlayed;
	public int tournamentsWon;
	public int madeForces;
	public int destroyedEnemies;
	public int wallLevelReached;
	public int arsenalCapacityReached;
	public int battleCapacityReached;
	public int upgradedForces;
	public int soldForces;
	public int energy;
	public int stars;
	/**
	 * Fixed at fifteen entries and final, so copyFrom's arraycopy of masks.length never overruns
	 * either array.
	 */
	public final int[] masks = new int[15];

	// Kept with the local profile (ProfileData).
	public int version;
	public int phase;
	public int tickRate;
	public int offsetA;
	public int offsetB;
	public int offsetC;
	public int offsetD;
	public int offsetE;

	/**
	 * Copies the six flag parts of another record; when whole is true also its identity, name,
	 * scores and counters (a battle side taking the local player's record).
	 */
	public final void copyFrom(final BackgroundState src, final boolean whole)
	{
		firstLevel = src.firstLevel;
		secondLevel = src.secondLevel;
		thirdLevel = src.thirdLevel;
		fourthLevel = src.fourthLevel;
		fifthLevel = src.fifthLevel;
		emblem = src.emblem;

		// With whole false, a record keeps its own identity and statistics and takes only the flag
		// parts.
		if (whole)
		{
			id = src.id;
			// The name String is shared, not copied; strings are immutable.
			name = src.name;
			level = src.level;
			score = src.score;
			altScore = src.altScore;
			count = src.count;
			tournamentsPlayed = src.tournamentsPlayed;
			tournamentsWon = src.tournamentsWon;
			madeForces = src.madeForces;
			destroyedEnemies = src.destroyedEnemies;
			wallLevelReached = src.wallLevelReached;
			arsenalCapacityReached = src.arsenalCapacityReached;
			battleCapacityReached = src.battleCapacityReached;
			upgradedForces = src.upgradedForces;
			soldForces = src.soldForces;
			energy = src.energy;
			stars = src.stars;
			// The masks are copied element by element, so the two records never share the array.
			System.arraycopy(src.masks, 0, masks, 0, masks.length);
		}
	}
}
