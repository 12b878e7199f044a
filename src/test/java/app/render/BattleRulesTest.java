/*
 * Exercises GameEngine's static battle helpers under Robolectric. These are the placement check
 * for the unit in playerEntity, the packing of six level fields into one number and back, and
 * startMatch building the energy and camp curves from the server timeline. The UnitStats win test
 * and the list lookups are covered as well. All of it works on static state, so setUp rebuilds the
 * profile, side ids, entity list and field sizes before every test, and the unit helper adds units
 * straight into GameEngine.entities.
 */
package app.render;

import static org.junit.Assert.*;

import app.graphics.GameFlow;
import app.graphics.Vec3;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The battle rules GameEngine applies: placement, flag packing, energy curves, results, lookups. */
@RunWith(RobolectricTestRunner.class)
public class BattleRulesTest {

	@Before
	public void setUp() {
		// Player id 7 equals leftSide's id, so the player is on the left in every test unless
		// changed; fieldHalfLength 30 and deployZone 10 are the limits placementRules measures
		// against.
		GameEngine.current = new ProfileData();
		GameEngine.current.state.id = 7;
		GameEngine.leftSide.id = 7;
		GameEngine.rightSide.id = 9;
		GameEngine.entities.clear();
		GameEngine.playerEntity = null;
		ServerProtocol.mapInfo.fieldHalfLength = 30;
		GameFlow.deployZone = 10;
	}

	/**
	 * Every unit made here also joins GameEngine.entities, so it can block later placements;
	 * health 1 marks it alive.
	 */
	private static UnitView unit(int kind, float x, float z, int team) {
		UnitView u = new UnitView();
		u.unitInfo = new Sprite();
		u.unitInfo.kind = kind;
		u.position = new Vec3(x, 0, z);
		u.teamId = team;
		u.health = 1;
		GameEngine.entities.add(u);
		return u;
	}

	/**
	 * isPlacementClear takes no argument and judges whatever unit is in playerEntity, so the
	 * preview is put there first; the preview is itself in entities.
	 */
	private static boolean place(UnitView preview) {
		GameEngine.playerEntity = preview;
		return GameEngine.isPlacementClear();
	}

	@Test
	public void placementRules() {
		UnitView mine = unit(5, 0, -5, 7);
		assertTrue(place(mine));
		mine.position.z = 5;
		assertFalse("a mine outside the own half", place(mine));
		mine.position.z = -21;
		// With half length 30 and deploy zone 10, a mine at z = -21 fails where -5 passes.
		assertFalse("a mine beyond the deploy strip", place(mine));
		mine.position.z = -5;
		UnitView otherMine = unit(5, 1, -6, 7);
		assertFalse("a mine within 3 of an own mine", place(mine));
		otherMine.health = 0;
		assertTrue("a dead mine does not block", place(mine));
		mine.position.x = 7;
		assertFalse("outside |x| <= 6.5", place(mine));

		GameEngine.entities.clear();
		UnitView soldier = unit(2, 0, -10, 7);
		unit(2, 1, -10, 9);
		assertTrue("enemy units do not block", place(soldier));
		unit(11, 1.5f, -10, 7);
		assertTrue("kind 11 does not clash with other kinds", place(soldier));
		unit(3, 1.5f, -10, 7);
		assertFalse("an own unit within 2 on x", place(soldier));
		assertTrue("a missile goes anywhere", place(unit(10, 0, -10, 7)));
		// The new kind-11 unit sits 4 from the earlier one at 1.5 on x, inside the 5 that kind
		// needs.
		assertFalse("kind 11 clashes with kind 11 within 5", place(unit(11, 5.5f, -10, 7)));
	}

	@Test
	public void flagPartsPackAndUnpack() {
		// 171968547 equals 3 + 1·2^5 + 2·2^10 + 0·2^15 + 4·2^20 + 5·2^25, so the six values sit at
		// shifts of 0, 5, 10, 15, 20 and 25 bits, the first value lowest.
		long packed = GameEngine.packFields(3, 1, 2, 0, 4, 5);
		assertEquals(171968547L, packed);
		BackgroundState record = new BackgroundState();
		GameEngine.unpackState(packed, record);
		assertArrayEquals(new int[] {3, 1, 2, 0, 4, 5}, new int[] {record.firstLevel, record.secondLevel,
				record.thirdLevel, record.fourthLevel, record.fifthLevel, record.emblem});

		Sprite card = new Sprite();
		// 31 fills a 5-bit position and 255 goes in the last one; both must survive packState then
		// unpackFields unchanged.
		card.levelA = 31;
		card.levelB = 0;
		card.levelC = 17;
		card.levelD = 1;
		card.levelE = 30;
		card.levelF = 255;
		int[] back = new int[6];
		GameEngine.unpackFields(GameEngine.packState(card), back);
		assertArrayEquals(new int[] {31, 0, 17, 1, 30, 255}, back);
	}

	/**
	 * phase holds the side id for the energy and camp keys, and startTime is in milliseconds.
	 */
	private static AnimState key(int type, int side, long ms, float value) {
		AnimState a = new AnimState();
		a.state = type;
		a.phase = side;
		a.startTime = ms;
		a.progress = value;
		return a;
	}

	@Test
	public void energyAndCampCurvesFromTheTimeline() {
		ArrayList<AnimState> events = new ArrayList<>();
		events.add(key(1, 7, 0, 2));
		events.add(key(1, 7, 4000, 6));
		events.add(key(1, 9, 0, 1));
		events.add(key(2, 9, 1000, 80));
		events.add(key(8, 42, 500, 50));
		// startMatch reads these statics; the unit, spawn and skill lists are emptied so only the
		// keys above feed it.
		ServerProtocol.itemEntries = events;
		ServerProtocol.unitEntries = new ArrayList<>();
		ServerProtocol.spawnList = new ArrayList<>();
		ServerProtocol.skillEntries = new ArrayList<>();
		ServerProtocol.currentType = 1;
		GameEngine.playerState.kind = 0;

		GameEngine.startMatch();

		// Left energy runs from 2 at 0 ms to 6 at 4000 ms, so sample(2f) = 4 is the midpoint: the
		// curve takes seconds and interpolates linearly. The right side's single key 1 holds at 3
		// s, as its camp key 80 does past 1 s.
		assertEquals(4f, GameEngine.leftEnergyCurve.sample(2f), 1e-4f);
		assertEquals(1f, GameEngine.rightEnergyCurve.sample(3f), 1e-4f);
		assertEquals(80f, GameEngine.rightCampCurve.sample(2f), 1e-4f);
		// energy and camp keys are folded into the curves; per-unit keys stay for updateFrame
		assertEquals(1, GameEngine.events.size());
		assertEquals(8, GameEngine.events.get(0).state);
	}

	@Test
	public void roundResultIsAWinOnlyForTheWinningSide() {
		UnitStats result = new UnitStats();
		int[] leftWins = {10, 13};
		int[] otherKinds = {11, 12, 14};
		// With the player on the left (id 7), kinds 10 and 13 count as a win and 11, 12 and 14 do
		// not.
		for (int kind : leftWins) {
			result.kind = kind;
			assertTrue(result.isSpecialKind());
		}
		for (int kind : otherKinds) {
			result.kind = kind;
			assertFalse(result.isSpecialKind());
		}
		// Id 9 matches rightSide, so the result is read from the right side and kind 14 becomes a
		// win.
		GameEngine.current.state.id = 9;
		result.kind = 14;
		assertTrue("the left side resigned", result.isSpecialKind());
	}

	@Test
	public void listLookups() {
		Sprite a = new Sprite();
		a.name = "rifle";
		a.id = 1;
		a.level = 2;
		a.count = 3;
		Sprite b = new Sprite();
		b.name = "rifle";
		b.id = 2;
		b.level = 1;
		b.count = 4;
		ArrayList<Sprite> deck = new ArrayList<>();
		deck.add(a);
		deck.add(b);
		// Both entries are named rifle; the third argument 0 picks a and 2 picks b.
		assertSame(a, GameEngine.findByName(deck, "rifle", 0));
		assertSame(b, GameEngine.findByName(deck, "rifle", 2));
		assertNull(GameEngine.findByName(deck, "tank", 0));
		// 10 equals level times count summed over the deck: 2·3 + 1·4.
		assertEquals(10, GameEngine.usedCapacity(deck));

		ArrayList<BackgroundState> players = new ArrayList<>();
		players.add(new BackgroundState());
		players.add(new BackgroundState());
		players.get(0).id = 5;
		players.get(1).id = 9;
		// indexOfById returns the list position, and -1 for an unknown id and for a null list
		// alike.
		assertEquals(1, GameEngine.indexOfById(9, players));
		assertEquals(-1, GameEngine.indexOfById(3, players));
		assertEquals(-1, GameEngine.indexOfById(3, null));

		UnitView u = unit(2, 0, 0, 7);
		u.entityId = 41;
		assertSame(u, GameEngine.findEntityById(41));
		assertNull(GameEngine.findEntityById(40));

		// Type 1 maps to followingList, 5 to friendRequestList, and 6 has no list.
		assertSame(ServerProtocol.followingList, GameEngine.listForType(1));
		assertSame(ServerProtocol.friendRequestList, GameEngine.listForType(5));
		assertNull(GameEngine.listForType(6));
	}
}
