package app.render;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import app.graphics.BitmapReader;
import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.SpriteBatch;
import app.graphics.TextureLoader;
import app.graphics.Vec3;
import com.novinsheed.mpa3.R;
import java.util.ArrayList;

public abstract class UiRenderer {
	public static Sprite firstItem = null;
	public static Sprite lastItem = null;

	public static Sprite activeItem = null;
	public static Sprite centerSprite = null;
	public static Sprite backgroundSprite = null;
	public static Painter bufferCanvas;
	public static int classLevel;

	public static float touchX;
	public static Renderer arsenalLabel;
	public static Renderer arsenalRow;

	public static Painter bitmapCanvas;
	public static Sprite buttonSprite;
	public static Painter titleFont;
	public static Renderer achievementInfo;
	public static Sprite activeCard;
	public static Assets assetLoader;
	public static SpriteBatch sceneLayer;
	public static Painter canvas;
	public static Painter bannerFont;
	public static Painter backgroundDrawer;
	public static Painter leaderboardBackground = null;
	public static Painter backgroundTexture = null;
	public static Painter circleImage = null;
	public static Painter octagonImage = null;
	public static Painter frameSheet = null;
	public static Painter badgeFrame;

	public static Painter backgroundPainter;

	public static final BackgroundState buttonManager = new BackgroundState();

	public static boolean animEnabled = true;
	public static boolean debugMode = false;
	public static boolean autoScroll = false;
	public static boolean compact;

	public static float offsetY = 0.0f;

	public static int phase = 0;

	public static final ArrayList spriteList = new ArrayList();

	public static final ArrayList buttonList = new ArrayList();

	public static final ArrayList animationSlots = new ArrayList();

	public static Painter coinIcon;
	public static Painter medalImage = null;

	public static Sprite addSprite(float scaleX, float scaleY, float x, float y,
								   float z, int frameWidth, int frameHeight, Renderer renderer, boolean dirty) {
		Sprite sprite = new Sprite();
		sprite.batch = sceneLayer;
		sprite.dirty = dirty;
		sprite.scaleX = scaleX;
		sprite.scaleY = scaleY;
		sprite.position.set(x, y, z);
		sprite.visible = true;
		sprite.updateTransform();
		sprite.shader = renderer;
		sprite.frameWidth = frameWidth;
		sprite.frameHeight = frameHeight;
		sprite.frameIndex = 0;
		spriteList.add(sprite);
		return sprite;
	}

	public static Painter loadImage(int resId) {
		Painter painter = new Painter(2);
		Context context = Engine.activity;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Turning off density scaling keeps the bitmap at its stored pixel size on every screen.
		options.inScaled = false;
		options.inSampleSize = 1;
		painter.target = BitmapFactory.decodeResource(context.getResources(), resId, options);
		return painter;
	}

	// Joins the pending records into one "#"-separated string and sends it.
	public static void flushRecords() {
		ArrayList records = buttonList;
		if(!records.isEmpty()) {
			boolean initialized = ServerProtocol.initialized;
			StringBuilder builder = new StringBuilder();
			int count = records.size();
			int i;
			for(i = 0; i < count; ++i) {
				Checkpoint record = (Checkpoint) records.get(i);
				if(builder.length() > 0) {
					builder.append("#");
				}

				if(record.sprite != null) {
					builder.append(record.sprite.name);
					builder.append("#");
					// Records with x equal to 9 or 10 send the sprite's formatted id; all others
					// send the packed sprite state.
					if(record.x != 9 && record.x != 10) {
						builder.append(GameEngine.packState(record.sprite));
					}
					else {
						builder.append(NumberText.format(record.sprite.id));
					}
				}
				else {
					// A record without a sprite still gives two fields, so every record has
					// exactly four: name, value, x, y.
					builder.append("-#0");
				}

				builder.append("#");
				builder.append(record.x);
				builder.append("#");
				builder.append(record.y);
			}

			ServerProtocol.pendingChanges = builder.toString();
			// The list is cleared before the request, so records added later wait for the next
			// flush.
			records.clear();
			ServerProtocol.requestWithCooldown(16);
		}
	}

	/**
	 * Unlike addSprite, the sprite is not added to spriteList and has no frame size set.
	 */
	public static Sprite addStaticSprite(float scaleX, float scaleY, float x, float y,
										 float z, Renderer renderer) {
		Sprite sprite = new Sprite();
		sprite.batch = sceneLayer;
		sprite.dirty = false;
		sprite.scaleX = scaleX;
		sprite.scaleY = scaleY;
		sprite.position.set(x, y, z);
		sprite.visible = true;
		sprite.updateTransform();
		sprite.shader = renderer;
		sprite.frameIndex = 0;
		return sprite;
	}

	public static Painter loadRawImage(int resId) {
		Painter painter = new Painter(2);
		painter.setBitmap(BitmapReader.read(Engine.activity.getResources().openRawResource(resId)));
		return painter;
	}

	// Moves the marker actor (-3) to the x/y position of the given actor.
	public static void alignMarkerWith(int id) {
		// The marker keeps its own z, and nothing moves if either actor is missing.
		Sprite target = findActorByType(id);
		Sprite marker = findActorByType(-3);
		if(marker != null && target != null) {
			Vec3 from = target.position;
			float x = from.x;
			Vec3 to = marker.position;
			to.x = x;
			to.y = from.y;
			marker.updateTransform();
		}
	}

	// Adds a sprite that grows from 10% of its target scale; nearFront inserts it at index 2.
	public static Sprite addAnimatedSprite(float targetScaleX, float targetScaleY, float x, float y,
										   float z, int frameWidth, int frameHeight, Renderer renderer, boolean dirty,
										   boolean nearFront) {
		Sprite sprite = new Sprite();
		sprite.batch = sceneLayer;
		sprite.dirty = dirty;
		sprite.targetScaleX = targetScaleX;
		sprite.targetScaleY = targetScaleY;
		// Sprites start at 10% of their target scale, e.g. a target of 0.94 starts at 0.094.
		sprite.scaleX = sprite.startScaleX = targetScaleX * 0.1F;
		sprite.scaleY = sprite.startScaleY = targetScaleY * 0.1F;
		sprite.opacity = 0.0F;
		sprite.position.set(x, y, z);
		sprite.visible = true;
		sprite.updateTransform();
		sprite.shader = renderer;
		sprite.frameWidth = frameWidth;
		sprite.frameHeight = frameHeight;
		sprite.frameIndex = 1;
		if(renderer != null) {
			renderer.params[0] = 0.0F;
		}

		ArrayList list = spriteList;
		// Inserting at index 2 needs at least two sprites already in spriteList, or ArrayList.add
		// throws IndexOutOfBoundsException.
		if(nearFront) {
			list.add(2, sprite);
			return sprite;
		}

		list.add(sprite);
		return sprite;
	}

	public static ArrayList getListForType(int type) {
		switch (type) {
			case 1: {
				return ServerProtocol.rankList;
			}
			case 2: {
				return ServerProtocol.guildList;
			}
			case 3: {
				return ServerProtocol.rewardList;
			}
			case 4: {
				return ServerProtocol.offerList;
			}
			case 5: {
				return ServerProtocol.tradeList;
			}
			case 6: {
				return ServerProtocol.requestList;
			}
			case 7: {
				return ServerProtocol.shopList;
			}
			case 8: {
				return ServerProtocol.queueList;
			}
			case 9: {
				return ServerProtocol.friendList;
			}
			case 10: {
				return ServerProtocol.ownedList;
			}
			case 11: {
				return ServerProtocol.bonusList;
			}
		}

		// Types outside 1 to 11 return null.
		return null;
	}

	public static void resetActor(int id) {
		Sprite sprite = findActorByType(id);
		if(sprite == null) {
			return;
		}

		// Bit 16384 is set along with zero opacity. Actors that are not found are ignored.
		sprite.frameWidth |= 16384;
		sprite.opacity = 0f;
	}

	public static void buildAchievementButtons(BackgroundState stats, int claimedMask, int claimedMask2, boolean wide) {
		boolean[] highlight = new boolean[1];
		// The wide layout differs only by bit 20 (1187840 - 139264 = 1048576).
		int flags = 139264;
		if(wide) {
			flags = 1187840;
		}

		if(UiRenderer.leaderboardBackground == null) {
			UiRenderer.leaderboardBackground = UiRenderer.loadImage(R.raw.img_bg_lb);
		}

		// Rows are 0.195 apart from y = 0.33 down to -1.425. The sprite ids run from -30 to -39
		// and the button ids from 1040 to 1049, in the same order.
		UiRenderer.firstItem = UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, 0.33F, -5f, flags, -30,
				buildResultPanel(null, Engine.activity.getString(R.string.sp),
				Engine.activity.getString(R.string.ach01), stats.level - 1, 10, 50, 100, 200, 300, claimedMask & 31, highlight),
				true, false);
		// The same highlight array is passed to every row, and each row's button depends on
		// highlight[0] right after that row's panel is built.
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(0.33F, 1040);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, 0.13500002F, -5f, flags, -31,
				buildResultPanel(null, Engine.activity.getString(R.string.trn_participation),
				Engine.activity.getString(R.string.ach02), stats.tournamentsJoined, 3, 10, 30, 100, 300, (claimedMask & 992) >> 5,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(0.13500002F, 1041);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.059999973F, -5f, flags, -32,
				buildResultPanel(null, Engine.activity.getString(R.string.trn_wins),
				Engine.activity.getString(R.string.ach03), stats.tournamentWins, 10, 50, 200, 1000, 5000,
				(claimedMask & 0x7C00) >> 10, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.059999973F, 1042);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.25499997F, -5f, flags, -33,
				buildResultPanel(null, Engine.activity.getString(R.string.make_forces),
				Engine.activity.getString(R.string.ach04), stats.forcesMade, 100, 1000, 10000, 100000, 1000000,
					(claimedMask & 0xF8000) >> 15, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.25499997F, 1043);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.44999996F, -5f, flags, -34,
				buildResultPanel(null, Engine.activity.getString(R.string.destroying_enemy),
				Engine.activity.getString(R.string.ach05), stats.enemiesDestroyed, 100, 1000, 10000, 100000, 1000000,
				(claimedMask & 0x1F00000) >> 20, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.44999996F, 1044);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.645F, -5f, flags, -35,
				buildResultPanel(null, Engine.activity.getString(R.string.wall_info),
				Engine.activity.getString(R.string.ach06), stats.wallLevel, 5, 10, 20, 40, 80, (claimedMask & 0x3E000000) >> 25,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.645F, 1045);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.84F, -5f, flags, -36,
				buildResultPanel(null, Engine.activity.getString(R.string.arsenal_capacity),
				Engine.activity.getString(R.string.ach07), stats.arsenalCapacity, 5, 10, 20, 30, 40, claimedMask2 & 0x1F,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.84F, 1046);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -1.035F, -5f, flags, -37,
				buildResultPanel(null, Engine.activity.getString(R.string.bu_capacity),
				Engine.activity.getString(R.string.ach08), stats.buildingCapacity, 5, 10, 15, 20, 25, (claimedMask2 & 992) >> 5,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-1.035F, 1047);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -1.23F, -5f, flags, -38,
				buildResultPanel(null, Engine.activity.getString(R.string.upgrade_forces),
				Engine.activity.getString(R.string.ach09), stats.forcesUpgraded, 10, 30, 100, 300, 500,
				(claimedMask2 & 0x7C00) >> 10, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-1.23F, 1048);
		}

		UiRenderer.lastItem = UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -1.425F, -5f, flags, -39,
				buildResultPanel(null, Engine.activity.getString(R.string.sell_forces),
				Engine.activity.getString(R.string.ach10), stats.forcesSold, 10, 100, 1000, 10000, 100000,
				(claimedMask2 & 0xF8000) >> 15, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-1.425F, 1049);
		}
	}

	/**
	 * Each shape is decoded once and kept in its static field. Shapes outside 0 to 4 return null.
	 */
	public static Painter getShapeImage(int shape) {
		switch (shape) {
			case 0: {
				if (UiRenderer.circleImage == null) {
					UiRenderer.circleImage = UiRenderer.loadImage(R.raw.img_circle);
				}

				return UiRenderer.circleImage;
			}
			case 1: {
				if (UiRenderer.backgroundTexture == null) {
					UiRenderer.backgroundTexture = UiRenderer.loadImage(R.raw.img_star);
				}

				return UiRenderer.backgroundTexture;
			}
			case 2: {
				if (UiRenderer.octagonImage == null) {
					UiRenderer.octagonImage = UiRenderer.loadImage(R.raw.img_8side);
				}

				return UiRenderer.octagonImage;
			}
			case 3: {
				if (UiRenderer.frameSheet == null) {
					UiRenderer.frameSheet = UiRenderer.loadImage(R.raw.img_tri);
				}

				return UiRenderer.frameSheet;
			}
			case 4: {
				if (UiRenderer.medalImage == null) {
					UiRenderer.medalImage = UiRenderer.loadImage(R.raw.img_medal);
				}

				return UiRenderer.medalImage;
			}
		}

		return null;
	}

	public static void resetSprite(Sprite sprite) {
		sprite.frameWidth |= 16384;
		sprite.opacity = 0f;
		return;
	}

	// Mode 1 shows the shared row marker under each card, mode 2 a text label with the scaled amount.
	public static void layoutArsenalRows(int mode) {
		Effect slot;
		int id;
		ArrayList slots = animationSlots;
		int count = slots.size();
		int index = 0;
		while (index < count) {
			slot = (Effect) slots.get(index);
			Sprite marker = slot.marker;
			if (marker != null) {
				// Marker ids from 6500 mark text labels and lower ids mark row markers, so a
				// marker of the wrong kind is retired and rebuilt. With 500 or more slots, mode-1
				// ids reach 6500 and would be taken for labels.
				if (mode == 1 && marker.frameHeight >= 6500 || mode == 2 && marker.frameHeight < 6500) {
					slot.marker.frameIndex = 2;
					slot.marker = null;
				}
			}

			// Any mode other than 1 is handled as mode 2.
			if(mode == 1) {
				marker = slot.marker;
				if(marker == null) {
					id = index + 6000;
					slot.marker = UiRenderer.addAnimatedSprite(0.23f, 0.0575f, slot.card.position.x, slot.card.position.y - 0.25f, -2f, 8, id, arsenalRow, false,
							true);
				}
				else {
					// Existing markers are renumbered to index + 6000, so ids follow slot
					// positions after earlier removals.
					marker.frameHeight = index + 6000;
				}
			}
			else {
				marker = slot.marker;
				if(marker == null) {
					// The scaled amount is truncated toward zero by the int cast.
					String amountText = String.valueOf(((int)(slot.building.amount * GameFlow.amountFactor)));
					Sprite card = slot.card;
					id = index + 6500;
					slot.marker = UiRenderer.addAnimatedSprite(0.23f, 0.0575f, card.position.x, card.position.y - 0.25f, -2f, 8, id, createTextLabel(null,
							backgroundPainter, amountText, 60, 7), true, true);
				}
				else {
					marker.frameHeight = index + 6500;
				}
			}

			++index;
		}

		return;
	}

	public static Renderer getMusicIcon() {
		int resId;
		if(!GameFlow.musicEnabled) {
			resId = R.raw.tex_music_off;
		}
		else {
			resId = R.raw.tex_music_on;
		}

		boolean ready = Textures.ready;
		// A new texture is created on every call.
		return Textures.create(TextureLoader.loadFromResource(resId, false), Textures.iconRenderer);
	}

	// Lowers the text size by step until the text is narrower than maxWidth.
	public static int drawFittedText(Painter painter, String text, boolean bold, int size, int step, Paint.Align align,
			float maxWidth) {
		// The loop ends only when the text fits, so step must be positive and the text able to
		// fit. The returned size can drop to zero or below.
		while (true) {
			painter.setTextStyle(size, bold, 0f, align);
			if (Painter.paint.measureText(text) < maxWidth) {
				break;
			}

			size -= step;
		}

		return size;
	}

	public static void refreshArsenalList() {
		ArrayList slots = animationSlots;
		// This walks backwards so remove(i) does not shift entries that are still to be checked.
		for(int i = slots.size() - 1; i >= 0; --i) {
			Effect slot = (Effect) slots.get(i);
			if((slot.building.flags & classLevel) == 0) {
				slot.card.frameIndex = 2;
				slot.marker.frameIndex = 2;
				slots.remove(i);
			}
		}

		int spareCount = GameEngine.spareList.size();
		if(spareCount == 0 && GameEngine.current.ready) {
			UiRenderer.addOrUpdateLabel(8, 4f, Engine.activity.getString(R.string.arsenal_is_empty), -43691);
		}
		else {
			int slotCount = slots.size();
			float startX;
			if(slotCount == 0) {
				// With no cards left, the row starts left of the origin, e.g. 3 spare buildings
				// give -3 * 0.45 - 0.2 = -1.55.
				startX = -spareCount * 0.45000002F - 0.2F;
			}
			else {
				// Otherwise new cards start 0.45 to the right of the last kept card, the same step
				// used between cards below.
				startX = ((Effect) slots.get(slotCount - 1)).card.position.x + 0.3F + 0.15F;
			}

			// A single spare building is centred at x = 0.
			float cardX = spareCount < 2 ? 0.0F : startX;
			for(int i = 0; i < spareCount; ++i) {
				BuildingSlot building = (BuildingSlot) GameEngine.spareList.get(i);
				if((building.flags & classLevel) != 0) {
					// Buildings that already have a card are skipped, so repeated refreshes add no
					// duplicates.
					if(UiRenderer.findUnitByName(slots, building.name, 0) == null) {
						Effect slot = new Effect();
						slot.building = building;
						slot.card = UiRenderer.addAnimatedSprite(0.3f, 0.6f, cardX, 0.055f, -1f, 8, 0, UiRenderer.drawBuildingCard(null, building), true,
								true);
						slot.marker = null;
						slots.add(slot);
						cardX += 0.45000002F;
					}
				}
			}

			Sprite actor = UiRenderer.findActorByType(16);
			if(actor != null) {
				// A low nibble of 2 in actor 16's zOrder selects the amount labels, any other
				// value the row markers.
				UiRenderer.layoutArsenalRows((actor.zOrder & 15) == 2 ? 2 : 1);
			}
		}
	}

	public static BackgroundState getAchievementAt(int id) {
		// Ids are 4000-based. Only the upper bound is checked, so an id below 4000 makes list.get
		// throw.
		int index = id - 4000;
		ArrayList list;
		// Phases 18 to 20 map to bonus, friend and owned, which is not the order getListForType
		// uses for types 9 to 11.
		switch (UiRenderer.phase) {
			case 10: {
				list = ServerProtocol.rankList;
				break;
			}
			case 11: {
				list = ServerProtocol.guildList;
				break;
			}
			case 12: {
				list = ServerProtocol.rewardList;
				break;
			}
			case 13: {
				list = ServerProtocol.offerList;
				break;
			}
			case 14: {
				list = ServerProtocol.tradeList;
				break;
			}
			case 15: {
				list = ServerProtocol.requestList;
				break;
			}
			case 16: {
				list = ServerProtocol.shopList;
				break;
			}
			case 17: {
				list = ServerProtocol.queueList;
				break;
			}
			case 18: {
				list = ServerProtocol.bonusList;
				break;
			}
			case 19: {
				list = ServerProtocol.friendList;
				break;
			}
			case 20: {
				list = ServerProtocol.ownedList;
				break;
			}
			default: {
				return null;
			}
		}

		if (list.size() <= index) {
			return null;
		}
		return (BackgroundState) list.get(index);
	}
}
