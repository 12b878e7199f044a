package app.render;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.Align;

import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.SpriteBatch;
import app.graphics.TextureLoader;

import com.novinsheed.mpa3.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

// Draws card, label and timer bitmaps for the UI and uploads them as textures.
public abstract class CardRenderer {

	public static Painter coinIcon;
	public static Painter bannerFont;
	public static Painter goldIcon;
	public static Painter titleFont;
	public static Painter panelImage;
	public static Painter buttonImage;
	public static Painter bottomCanvas;
	public static Bitmap iconBackdrop;
	public static Renderer arsenalLabel;
	public static Renderer frameTexture;
	public static Renderer titleTexture;
	public static Renderer subtitleTexture;
	public static Sprite selectedSprite;
	public static Renderer overlayTexture;
	public static Sprite hoverSprite;
	public static ScreenController activeController;
	public static Painter iconImage;
	/**
	 * Groups thousands, so 1234567 formats as "1,234,567". DecimalFormat is not synchronized, so
	 * this shared instance expects use from one thread.
	 */
	public static final DecimalFormat numberFormat = new DecimalFormat("#,###,###");
	public static Sprite goldGroup = null;
	public static Sprite gemGroup = null;
	public static Sprite centerSprite = null;
	public static Painter backgroundScene = null;
	public static Bitmap backgroundBitmap = null;
	public static Renderer infoCard = null;
	public static Renderer emptyCard = null;
	public static final ItemData buttonManager = new ItemData();
	public static float offsetY = 0.0F;
	public static float dragOffsetX = 0.0F;
	public static int stateFlags = 0;
	public static final ArrayList spriteList = new ArrayList<Sprite>();
	public static final ArrayList buttonList = new ArrayList<Sprite>();
	public static final ArrayList buyLog = new ArrayList<ItemRecord>();
	public static final ArrayList effectList = new ArrayList<>();
	public static final ArrayList queueItems = new ArrayList<>();
	public static final ArrayList labelList = new ArrayList<>();
	public static final ArrayList extraList = new ArrayList<>();

	/**
	 * Redraws into the given renderer's bitmap and re-uploads it. A null renderer gets a new
	 * 512x128 bitmap wrapped in a new sprite. When out is given, out[0] receives the produced
	 * amount drawn on the card.
	 */
	public static Renderer drawMineCard(Renderer renderer, Painter source, boolean gem, int[] out) {

		Painter canvas = new Painter(2);
		if (renderer == null) {
			canvas.createBitmap(512, 128);
		} else {
			canvas.setBitmap(renderer.getFirst().getBitmap());
		}

		canvas.clearBitmap();
		canvas.drawBitmap2((Bitmap) source.target, 0, 0, 512, 128);

		Painter.setRedColor();
		Painter.setTextStyle(32, false, 0, Align.CENTER);

		if (gem) {
			canvas.drawText2(Engine.activity.getString(R.string.gem_mine), 256, 22);
		} else {
			canvas.drawText2(Engine.activity.getString(R.string.gold_mine), 256, 22);
		}

		Painter.paint.setColor(0xFFE99F41);
		Painter.setTextStyle(26, false, 0, Align.CENTER);

		int perHour;
		if (gem) {
			perHour = GameEngine.squareWithOffset(GameEngine.current.level);
		} else {
			perHour = GameEngine.squareWithOffset(GameEngine.current.xp) * GameFlow.goldRateFactor;
		}
		canvas.drawText2(Engine.activity.getString(R.string.production_per_hour) + " : " + perHour, 400, 60);

		// Capacity is storageHours times the hourly rate, e.g. 24 h at 120/h gives 2880.
		int capacity = GameFlow.storageHours * perHour;
		canvas.drawText2(Engine.activity.getString(R.string.capacity) + " : " + capacity, 400, 96);

		int produced;
		long elapsedMs;
		long remainingMs;
		if (gem) {
			elapsedMs = ServerProtocol.currentClock() - GameEngine.current.lastUpdate;
			// Hours elapsed times the rate, truncated: 30 minutes at 120/h gives 60. The result is
			// capped at capacity below.
			produced = (int) (elapsedMs / 3600000.0d * perHour);
			if (produced > capacity) {
				produced = capacity;
			}
			Painter.setGreenColor();
		} else {
			elapsedMs = ServerProtocol.currentClock() - GameEngine.current.startTime;
			produced = (int) (elapsedMs / 3600000.0d * perHour);
			if (produced > capacity) {
				produced = capacity;
			}
			Painter.setDefaultColor();
		}

		if (produced > 0) {
			Painter.setTextStyle(54.0F, false, 0, Align.CENTER);
			canvas.drawText2(String.valueOf(produced), 90.0F, 70.0F);

		} else {
			// Nothing is ready yet, so the card shows time until the first unit: start time plus
			// one hour divided by the rate. At 120/h that is 30000 ms after the start.
			if (gem) {
				remainingMs = GameEngine.current.lastUpdate + 3600000L / GameEngine.squareWithOffset(GameEngine.current.level) - ServerProtocol.currentClock();
			} else {
				remainingMs = GameEngine.current.startTime + 3600000L / (GameEngine.squareWithOffset(GameEngine.current.xp) * GameFlow.goldRateFactor) - ServerProtocol.currentClock();
			}

			// One second or less left draws nothing in the counter area.
			if (remainingMs > 1000) {
				Painter.paint.setColor(0xFFE99F41);
				Painter.setTextStyle(30.0F, false, 0, Align.CENTER);
				canvas.drawText2(GameEngine.formatTime(remainingMs), 90.0F, 70.0F);
			}
		}

		if (out != null) {
			out[0] = produced;
		}

		if (renderer == null) {
			Bitmap bitmap = (Bitmap) canvas.target;
			return GameRenderer.createSprite(TextureLoader.createFromBitmap(bitmap), GameRenderer.noLightShader);
		} else {
			renderer.getFirst().upload();
			return renderer;
		}
	}

	/**
	 * Text is inset 2 px from the chosen edge, or centred, and wrapped to width - 4.
	 */
	public static Renderer drawLabelCard(Renderer renderer, String text, int width, int height, int color, int textSize, Align align) {
		Painter canvas = new Painter(2);
		if (renderer == null) {
			canvas.createBitmap(width, height);
		} else {
			canvas.setBitmap(renderer.getFirst().getBitmap());
		}

		canvas.clearBitmap();
		Painter.setTextStyle(textSize, false, 0, align);

		int textX;
		switch (align) {
			case LEFT:
				textX = 2;
				break;
			case RIGHT:
				textX = width - 2;
				break;
			default:
				textX = width / 2;
				break;
		}
		Painter.setColor(color);

		drawWrappedText(canvas, text, width - 4, textX, 40, textSize);
		if (renderer == null) {
			return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) canvas.target), GameRenderer.noLightShader);
		} else {
			renderer.getFirst().upload();
			return renderer;
		}
	}

	/**
	 * Level -20 shows (enemyCount - 3) * 10 percent, so 5 gives 20. Every other slot shows
	 * enemyCount * 10, so 5 gives 50.
	 */
	public static void drawPriceIncrease(Sprite slot, int enemyCount) {
		String label;
		if (slot.level == -20) {
			label = Engine.activity.getString(R.string.friends_price_inc) + " %" + (enemyCount - 3) * 10;
		} else {
			label = Engine.activity.getString(R.string.followers_price_inc) + " %" + enemyCount * 10;
		}

		// Stores the count with bit 0x40 set. Bits of enemyCount above 0x3F merge with that bit.
		slot.range = enemyCount | 0x40;
		Painter overlay = loadImage(R.raw.img_bg_spc);
		renderTitleTexture(slot.sprite.shader, overlay, label);
		// The overlay bitmap is recycled only after the title texture has been rendered from it.
		overlay.recycleBitmap();
	}

	public static Renderer drawBuildingCard(Renderer target, BuildingSlot slot) {
		Painter canvas = new Painter(2);
		if (target == null) {
			canvas.createBitmap(256, 512);
		} else {
			canvas.setBitmap(target.getFirst().getBitmap());
		}
		canvas.clearBitmap();
		canvas.drawBitmap2(iconBackdrop, 14, 16, 228, 189);
		Bitmap itemIcon = GameRenderer.captureIcon(slot, true);
		if (itemIcon != null) {
			canvas.drawBitmap2(itemIcon, 24, 10, 208, 204);
			// The captured icon is recycled right after it is drawn; it is not kept.
			itemIcon.recycle();
		}
		// The frame bitmap is drawn over the icon, so the icon shows only where the frame leaves
		// room.
		canvas.drawBitmap2((Bitmap) backgroundBitmap, 0, 0, 256, 512);
		Painter.setTextStyle(42.0F, false, 0.0F, Align.CENTER);
		canvas.drawOutlinedText(String.valueOf(slot.level), 210.0F, 50.0F, 3.0F, Color.BLACK, Painter.paletteColor(18));
		Painter.setTextStyle(40.0F, false, 0.0F, Align.LEFT);
		canvas.drawOutlinedText(Engine.activity.getString(R.string.multiplication) + slot.multiplier, 20.0F, 50.0F, 3.0F, Color.BLACK, 0xFFEEEEEE);
		Painter.paint.setColor(0xFFEEB80A);
		canvas.drawBitmap2((Bitmap) CardRenderer.goldIcon.target, 14, 160, 34, 34);
		canvas.drawText2(String.valueOf(slot.cost), 46.0F, 188.0F);
		int iconKind = slot.iconKind;
		if (iconKind > 0) {
			drawCardIcon(canvas, iconKind, slot.iconA, slot.iconB, slot.iconC, slot.iconD, slot.iconE, 170, 136, 64);
		}
		// Labels are right-aligned at x 230 and values left-aligned at x 20 on matching rows, 35
		// px apart from 248 to 423.
		Painter.setTextStyle(34.0F, false, 0.0F, Align.RIGHT);
		Painter.setRedColor();
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.model, new StringBuilder(), " :"), 230.0F, 248.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.damage, new StringBuilder(), " :"), 230.0F, 283.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.hitpoints, new StringBuilder(), " :"), 230.0F, 318.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.range, new StringBuilder(), " :"), 230.0F, 353.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.speed, new StringBuilder(), " :"), 230.0F, 388.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.housing_space, new StringBuilder(), " :"), 230.0F, 423.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		Painter.setTextStyle(34.0F, false, 0.0F, Align.LEFT);
		canvas.drawOutlinedText(slot.model, 20.0F, 248.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		canvas.drawOutlinedText(String.valueOf(slot.damage), 20.0F, 283.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		canvas.drawOutlinedText(String.valueOf(slot.hitpoints), 20.0F, 318.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		canvas.drawOutlinedText(String.valueOf(slot.range), 20.0F, 353.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		canvas.drawOutlinedText(String.valueOf(slot.speed), 20.0F, 388.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		canvas.drawOutlinedText(String.valueOf(slot.housingSpace), 20.0F, 423.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		if (target == null) {
			Bitmap bitmap = (Bitmap) canvas.target;
			return GameRenderer.createSprite(TextureLoader.createFromBitmap(bitmap), GameRenderer.noLightShader);
		}
		target.getFirst().upload();
		return target;
	}

	public static Renderer drawProfileCard(Renderer target, Painter bg) {
		Painter canvas = new Painter(2);
		if (target == null) {
			canvas.createBitmap(512, 256);
		} else {
			canvas.setBitmap(target.getFirst().getBitmap());
		}
		canvas.clearBitmap();
		canvas.drawBitmap2((Bitmap) bg.target, 0, 0, 512, 256);
		Painter.setRedColor();
		Painter.setTextStyle(36.0F, false, 0.0F, Align.CENTER);
		canvas.drawText2(Engine.activity.getString(R.string.profile), 256.0F, 30.0F);
		Painter.setGrayColor();
		Painter.setTextStyle(28.0F, false, 0.0F, Align.RIGHT);
		canvas.drawText2(GameEngine.getRankName(GameEngine.current.state.slot), 416.0F, 84.0F);
		Painter.paint.setColor(0xFFEEEEEE);
		drawFittedText(canvas, GameEngine.current.state.name, false, 34, 2, Align.RIGHT, 270.0F);
		// Bit 0b1000 of the profile flags decides whether the stored name or the no_name text is
		// drawn.
		if ((GameEngine.current.flags & 0b1000) > 0) {
			canvas.drawText2(GameEngine.current.state.name, 416.0F, 128.0F);
		} else {
			canvas.drawText2(Engine.activity.getString(R.string.no_name), 416.0F, 128.0F);
		}
		if (target == null) {
			return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) canvas.target), GameRenderer.noLightShader);
		} else {
			target.getFirst().upload();
			return target;
		}
	}

	/**
	 * The labels pass and the values pass repeat the same row rules, so they must change together.
	 * Rows are 130 px apart, starting at 360. With every row the y values are 360, 490, 620, 750
	 * and cost at 930. Without the hitpoints and range rows they are damage 360, energy 490 and
	 * cost 670.
	 */
	public static Renderer drawStatsCard(Renderer target, ItemRow item) {
		float row;
		Painter canvas = new Painter(2);
		if (target == null) {
			canvas.createBitmap(1024, 1024);
		} else {
			canvas.setBitmap(target.getFirst().getBitmap());
		}
		canvas.clearBitmap();
		Painter.setTextStyle(60.0F, false, 0.0F, Align.RIGHT);
		Painter.setColor(Color.LTGRAY);
		canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.model, new StringBuilder(), ":"), 730.0F, 50.0F);
		canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.total_level, new StringBuilder(), ":"), 730.0F, 180.0F);
		int rowY = 360;
		// A hitpoints value of exactly 1 drops the hitpoints row; kind 5 drops the range row.
		boolean hasHitLevel = item.hitpoints != 1;
		if (hasHitLevel) {
			canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.hitpoints_level, new StringBuilder(), ":"), 1020.0F, 360.0F);
			canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.hitpoints, new StringBuilder(), ":"), 500.0F, 360.0F);
			rowY = 490;
		}
		canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.damage_level, new StringBuilder(), ":"), 1020.0F, rowY);
		canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.damage, new StringBuilder(), ":"), 500.0F, rowY);
		row = rowY + 130.0F;
		if (item.kind != 5) {
			canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.range_level, new StringBuilder(), ":"), 1020.0F, row);
			canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.range, new StringBuilder(), ":"), 500.0F, row);
			row += 130.0F;
		}
		// The energy level column appears only above 3. Otherwise energy takes the centre label
		// position at 730.
		boolean hasEnergyLevel = item.energy > 3;
		if (hasEnergyLevel) {
			canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.energy_level, new StringBuilder(), ":"), 1020.0F, row);
			canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.energy, new StringBuilder(), ":"), 500.0F, row);
		} else {
			canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.energy, new StringBuilder(), ":"), 730.0F, row);
		}
		row += 180.0F;
		canvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.cost, new StringBuilder(), ":"), 730.0F, row);
		Painter.setTextStyle(60.0F, true, 0.0F, Align.LEFT);
		Painter.setColor(Color.GREEN);
		canvas.drawText2(item.name, 200.0F, 50.0F);
		canvas.drawText2(String.valueOf(item.totalLevel), 200.0F, 180.0F);
		row = 360;
		hasHitLevel = item.hitpoints != 1;
		NumberFormat format = CardRenderer.numberFormat;
		if (hasHitLevel) {
			canvas.drawText2(String.valueOf(item.hitpointsLevel), 650.0F, 360.0F);
			canvas.drawText2(format.format(item.hitpoints), 20.0F, 360.0F);
			row = 490;
		}
		canvas.drawText2(String.valueOf(item.damageLevel), 650.0F, row);
		canvas.drawText2(format.format(item.damage), 20.0F, row);
		row += 130.0F;
		if (item.kind != 5) {
			canvas.drawText2(String.valueOf(item.rangeLevel), 650.0F, row);
			canvas.drawText2(String.valueOf(item.range), 20.0F, row);
			row += 130.0F;
		}
		hasEnergyLevel = item.energy > 3;
		if (hasEnergyLevel) {
			canvas.drawText2(String.valueOf(item.energyLevel), 650.0F, row);
			Painter.paint.setColor(0xFFEEB80A);
			canvas.drawBitmap2((Bitmap) CardRenderer.goldIcon.target, (int) 20.0F, (int) (row - 40.0F), 50, 50);
			canvas.drawText2(String.valueOf(item.energy), 70.0F, row);
		} else {
			Painter.paint.setColor(0xFFEEB80A);
			canvas.drawBitmap2((Bitmap) CardRenderer.goldIcon.target, (int) 200.0F, (int) (row - 40.0F), 50, 50);
			canvas.drawText2(String.valueOf(item.energy), 250.0F, row);
		}
		row += 180.0F;
		Painter.setDefaultColor();
		canvas.drawBitmap2((Bitmap) CardRenderer.coinIcon.target, (int) 150.0F, (int) (row - 40.0F), 50, 50);
		canvas.drawText2(format.format(item.cost), 200.0F, row);
		if (target == null) {
			Bitmap bitmap = (Bitmap) canvas.target;
			return GameRenderer.createSprite(TextureLoader.createFromBitmap(bitmap), GameRenderer.noLightShader);
		}
		target.getFirst().upload();
		return target;
	}

	/**
	 * Shows at most two units, largest first: 90061000 ms (1 day, 1 hour, 1 minute, 1 second)
	 * reads "1 day and 1 hour", and 3661000 ms reads "1 hour and 1 minute".
	 */
	public static Renderer drawTimerCard(Renderer target, long remainingMs) {
		boolean needSep = true;
		Painter canvas = new Painter(2);
		if (target == null) {
			canvas.createBitmap(256, 128);
		} else {
			canvas.setBitmap(target.getFirst().getBitmap());
		}
		canvas.clearBitmap();
		canvas.drawBitmap2((Bitmap) bottomCanvas.target, 0, 0, 256, 128);
		Painter.setColor(0xFFEEEEEE);
		Painter.setTextStyle(36.0F, false, 0.0F, Align.CENTER);
		canvas.drawText2(Engine.activity.getString(R.string.remained_time), 128.0F, 48.0F);

		ProfileData unusedState = GameEngine.current;
		boolean hasPart = false;
		int partCount = 0;
		String andWord = TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.and, new StringBuilder(" "), " ");
		String timeText = "";
		long unitCount = remainingMs / 86400000L;
		if (unitCount > 0) {
			remainingMs = remainingMs - unitCount * 86400000L;
			timeText = TextUtils.resourceToString(Engine.activity, com.novinsheed.mpa3.R.string.day, new StringBuilder("").append(unitCount).append(" "));
			hasPart = true;
			partCount++;
		}
		unitCount = remainingMs / 3600000L;
		if (unitCount > 0) {
			if (hasPart) {
				timeText += andWord;
			}
			remainingMs = remainingMs - unitCount * 3600000L;
			timeText = TextUtils.resourceToString(Engine.activity, com.novinsheed.mpa3.R.string.hour, new StringBuilder().append(timeText).append(unitCount).append(" "));
			++partCount;
			hasPart = true;
		}
		// Two parts already written means minutes and seconds are left out.
		if (partCount != 2) {
			unitCount = remainingMs / 60000L;
			if (unitCount > 0) {
				if (hasPart) {
					timeText += andWord;
				}
				remainingMs = remainingMs - unitCount * 60000L;
				timeText = TextUtils.resourceToString(Engine.activity, com.novinsheed.mpa3.R.string.minute, new StringBuilder().append(timeText).append(unitCount).append(" "));
				++partCount;
			} else {
				// With no minutes, seconds need the joining word only if days or hours were
				// written. A zero that stands alone still prints, so under one second reads "0
				// second".
				needSep = hasPart;
			}

			if (partCount != 2) {
				// A negative remaining time gives a negative count here, so nothing is appended
				// and the text stays empty.
				unitCount = remainingMs / 1000;
				if (unitCount >= 0) {
					// zero seconds are left out when an earlier part was written
					if (!needSep || unitCount != 0) {
						if (needSep) {
							timeText += andWord;
						}
						timeText = TextUtils.resourceToString(Engine.activity, com.novinsheed.mpa3.R.string.second, new StringBuilder().append(timeText).append(unitCount).append(" "));
					}
				}
			}
		}
		canvas.drawText2(timeText, 128.0F, 96.0F);
		if (target == null) {
			Bitmap bitmap = (Bitmap) canvas.target;
			return GameRenderer.createSprite(TextureLoader.createFromBitmap(bitmap), GameRenderer.noLightShader);
		}
		target.getFirst().upload();
		return target;
	}

	/**
	 * Walks backwards so remove(index) does not skip the next sprite. Matching sprites with
	 * frameIndex above 0 are kept and set to level 0, frame 2. The rest are removed, releasing
	 * their texture first when dirty.
	 */
	public static void tickBuildings(int mask) {
		ArrayList sprites = CardRenderer.spriteList;
		int index = sprites.size() - 1;
		while (index >= 0) {
			Sprite sprite = (Sprite) sprites.get(index);
			if ((sprite.frameWidth & mask) > 0) {
				if (sprite.frameIndex > 0) {
					sprite.level = 0;
					sprite.frameIndex = 2;
				} else {
					if (sprite.dirty) {
						TextureLoader.release(sprite.shader.getFirst());
					}
					sprites.remove(index);
				}
			}
			index--;
		}
	}

	/**
	 * The reset runs before the redraw. A missing group sprite is skipped without drawing.
	 */
	public static void refreshMineLabels(boolean gem, boolean reset) {
		NumberFormat fmt = CardRenderer.numberFormat;
		if (gem) {
			Sprite slot = CardRenderer.gemGroup;
			if (slot != null) {
				if (reset) {
					CardRenderer.resetSprite(slot);
				}
				CardRenderer.drawTextCard(CardRenderer.gemGroup.shader, CardRenderer.titleFont, fmt.format(GameEngine.current.score), 60, 3);
			}
		}

		if (!gem) {
			Sprite slot = CardRenderer.goldGroup;
			if (slot != null) {
				if (reset) {
					CardRenderer.resetSprite(slot);
				}
				CardRenderer.drawTextCard(CardRenderer.goldGroup.shader, CardRenderer.titleFont, fmt.format(GameEngine.current.gold), 60, 2);
			}
		}
	}

	/**
	 * An entry with the same model only gets its multiplier raised and its card redrawn in place.
	 * assignItemIds runs only when a new entry is added.
	 */
	public static void addQueueItem(BuildingSlot item) {
		ArrayList items = CardRenderer.queueItems;
		Effect existing = CardRenderer.findUnitByName(items, item.model, 0);

		if (existing != null) {
			existing.slot.multiplier++;
			drawUnitCard(existing.sprite.shader, existing, false);
			recordChange(existing.slot, 2, 1);
			refreshCapacityLabel(2);
			return;
		}

		BuildingSlot newSlot = new BuildingSlot(0);
		// The queue keeps its own slot, filled from the item, with the count restarted at 1.
		newSlot.copyFrom(item);
		newSlot.multiplier = 1;
		GameEngine.sparkList.add(newSlot);
		int size = items.size();
		float pos = 0.0F;
		if (size > 0) {
			// New cards go 0.21 to the right of the last queued card's x, or at 0 when the queue
			// is empty.
			pos = ((Effect) items.get(size - 1)).sprite.position.x + 0.19F + 0.02F;
		}
		addEffect(newSlot, pos, 8);
		recordChange(newSlot, 2, 1);
		refreshCapacityLabel(2);
		CardRenderer.assignItemIds();
	}

	public static void applyBuildingState(Sprite tower) {
		SpriteBatch batch = tower.batch;
		// Shader and projection must be set on the batch before draw, since the batch is shared
		// and still holds the previous sprite's state.
		batch.currentShader = tower.shader;
		batch.projection = tower.transform;
		batch.draw();
	}

	/**
	 * Redraws the shape label from the current state's level; a level of 0 counts as 108.
	 */
	public static Renderer drawShapeCard() {
		Sprite shapeActor = CardRenderer.findActorByType(9);
		Renderer shapeBase = (shapeActor == null) ? null : shapeActor.shader;
		// For example, a level of 0 becomes 108 and is passed to drawTextCard as 208. A null base
		// means no type-9 actor was found.
		int shapeLevel = (GameEngine.current.state.level == 0) ? 108 : GameEngine.current.state.level;
		String shapeText = TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.shape, new StringBuilder(), " :");
		return drawTextCard(shapeBase, null, shapeText, 50, shapeLevel + 100);
	}

	/**
	 * Adds an entry to the purchase log, or bumps the count of the entry with the same name and price.
	 */
	public static void logPurchase(String name, int price, int flag) {
		ItemRecord entry;
		// Cleared on every call, including when an existing entry is only counted up.
		dragOffsetX = 0.0F;
		ArrayList list = CardRenderer.buyLog;
		int index = list.size() - 1;
		while (index >= 0) {
			entry = (ItemRecord) list.get(index);
			// An entry matches only when both price and name match, so the same name at a new
			// price gets its own entry. A null name throws here if the log is not empty.
			if (entry.price == price && name.equals(entry.name)) {
				entry.count++;
				return;
			}
			index--;
		}
		entry = new ItemRecord();
		entry.price = price;
		entry.name = name;
		entry.count = 1;
		// The flag is stored only on a new entry; later matches keep the first flag.
		entry.index = flag;
		list.add(entry);
	}

}
