package app.render;

import android.graphics.Bitmap;
import android.graphics.Paint;

import com.novinsheed.mpa3.R;

import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import graphics.Sprite;
import app.graphics.TextureLoader;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public abstract class CardRenderer {

	public static Painter coinIcon;
	public static Painter coinIcon2;
	public static Painter badgeFrame;
	public static int lastMode;
	public static Painter bannerFont;
	public static int itemCount;
	public static Painter iconPainter;
	public static int flags;
	public static Bitmap background;
	public static Renderer arsenalRow;
	public static Renderer hintText;
	public static ScreenState screenState;
	public static Sprite curItem;
	public static Painter backgroundPainter;
	public static final DecimalFormat numberFormat = new DecimalFormat("#,###,###");
	public static Sprite firstItem = null;
	public static Sprite lastItem = null;
	public static Painter bufferCanvas = null;
	public static Painter overlayPainter = null;
	public static Bitmap backgroundBitmap = null;
	public static final PlayerRecord ownRecord = new PlayerRecord();
	public static boolean debugMode = false;
	public static boolean autoScroll = false;

	/** Builds the card texture of a shop product. */
	public static Renderer buildProductImage(final int type) {
		Painter canvas = new Painter(2);
		canvas.createBitmap(256, 512);
		canvas.clearBitmap();
		canvas.drawBitmap2(background, 14, 16, 228, 189);
		canvas.drawBitmap2(backgroundBitmap, 0, 0, 256, 512);
		// Type 6 never reassigns this, so its card shows 200.
		int gem = 200;
		Painter icon = null;
		int price;
		boolean paid;
		String note;
		switch (type) {
		case 1 :
			icon = loadImage(R.raw.img_gem200);
			canvas.drawBitmap2((Bitmap) icon.target, 36, 100, 184, 100);
			paid = true;
			note = null;
			price = 200;
			gem = 1;
			break;
		case 2 :
			icon = loadImage(R.raw.img_gem480);
			canvas.drawBitmap2((Bitmap) icon.target, 46, 46, 164, 156);
			note = Engine.activity.getString(R.string.more_20);
			price = 480;
			gem = 2;
			paid = true;
			break;
		case 3 :
			icon = loadImage(R.raw.img_gem1000);
			canvas.drawBitmap2((Bitmap) icon.target, 26, 38, 196, 162);
			note = Engine.activity.getString(R.string.more_25);
			gem = 4;
			price = 1000;
			paid = true;
			break;
		case 4 :
			icon = loadImage(R.raw.img_gem2600);
			canvas.drawBitmap2((Bitmap) icon.target, 40, 38, 172, 164);
			note = Engine.activity.getString(R.string.more_30);
			gem = 10;
			price = 2600;
			paid = true;
			break;
		case 5 :
			icon = loadImage(R.raw.img_gem5600);
			canvas.drawBitmap2((Bitmap) icon.target, 32, 24, 188, 180);
			note = Engine.activity.getString(R.string.more_40);
			gem = 20;
			price = 5600;
			paid = true;
			break;
		case 6 :
			price = GameFlow.priceMultiplier * 200;
			icon = loadImage(R.raw.img_c1);
			canvas.drawBitmap2((Bitmap) icon.target, 46, 46, 164, 156);
			note = null;
			paid = false;
			break;
		case 7 :
			// The float product is truncated by the cast; a priceMultiplier of 5 gives 5 * 1000 *
			// 1.2 = 6000.
			price = (int) (GameFlow.priceMultiplier * 1000 * 1.2F);
			icon = loadImage(R.raw.img_c2);
			canvas.drawBitmap2((Bitmap) icon.target, 32, 24, 188, 180);
			note = Engine.activity.getString(R.string.more_20);
			gem = 1000;
			paid = false;
			break;
		default :
			price = 0;
			gem = 0;
			paid = true;
			note = null;
			break;
		}
		// Recycled only after it has been drawn onto the card; the default case loads no icon.
		if (icon != null) {
			icon.recycleBitmap();
		}
		NumberFormat numFormat = numberFormat;

		if (paid) {
			// Multiplied as long so a large currencyRate cannot overflow int.
			StringBuilder pack = new StringBuilder().append(numFormat.format((long) gem * GameFlow.currencyRate)).append(" ");
			String translated = TextUtil.resourceToString(Engine.activity, R.string.currency, pack);
			drawFittedText(canvas, translated, false, 38, 2, Paint.Align.CENTER, 240.0F);
			Painter.setColor(0xFFEEEEEE);
			canvas.drawText2(translated, 128.0F, 420.0F);
			canvas.drawBitmap2((Bitmap) coinIcon2.target, 50, 230, 40, 40);
			Painter.setGreenColor();
			Painter.setTextStyle(54.0F, true, 0.0f, Paint.Align.LEFT);
			canvas.drawText2(numFormat.format(price), 94.0F, 264.0F);
		} else {
			Paint.Align align = Paint.Align.LEFT;
			Painter.setTextStyle(50.0F, true, 0.0f, align);
			Painter.setGreenColor();
			canvas.drawText2(String.valueOf(gem), 100.0F, 420.0F);
			canvas.drawBitmap2((Bitmap) coinIcon2.target, 50, 386, 40, 40);
			canvas.drawBitmap2((Bitmap) coinIcon.target, 46, 230, 40, 40);
			Painter.setDefaultColor();
			Painter.setTextStyle(44.0F, true, 0.0f, align);
			canvas.drawText2(numFormat.format(price), 86.0F, 260.0F);
		}
		if (note != null) {
			Painter.setTextStyle(40.0F, false, 0.0f, Paint.Align.CENTER);
			Painter.setRedColor();
			canvas.drawText2(note, 128.0F, 340.0F);
		}

		return Textures.createTexture(TextureLoader.createFromBitmap((Bitmap) canvas.target), Textures.noLightShader);
	}

	/** Draws up to three count badges for the given shape and returns the next y position. */
	public static int drawItemBadges(PlayerRecord state, int index, Painter row, int y) {
		// counts holds three slots per shape, starting at index * 3. With no image the y position
		// comes back unchanged.
		Painter icon = getShapeImage(index);
		if (icon != null) {
			int[] c = state.counts;
			int id = index * 3;
			if (c[id] > 0 || c[id + 1] > 0 || c[id + 2] > 0) {
				int top = y;
				if (c[id + 1] > 0) {
					drawBadge(row, icon, c[id + 1], top, 82, 26, 2);
					y = top + 27;
				}
				if (c[id + 2] > 0) {
					// Badges overlap in 19-pixel steps and are 27 high. With all three slots set
					// and y = 100, they sit at 100, 119 and 138, and 165 is returned.
					int badgeY = (c[id + 1] > 0) ? top + 38 : ((c[id] > 0) ? top + 19 : top);
					y = badgeY + 27;
					drawBadge(row, icon, c[id + 2], badgeY, 82, 26, 3);
				}
				// Slot 0 is drawn last so it lies above the others. It returns its own bottom only
				// when slot 2 is empty, because otherwise slot 2 sits lower.
				if (c[id] > 0) {
					int badgeY = (c[id + 1] > 0) ? top + 19 : top;
					drawBadge(row, icon, c[id], badgeY, 72, 26, 1);
					if (c[id + 2] == 0) {
						return badgeY + 27;
					}
				}
			}
		}
		return y;
	}

	public static void drawFrame(float fx, float fy, int spriteId, int type) {
		// type is used as a bit mask: label style 8 when its bit is set in flags, 9 when it is
		// clear. toggleFlag follows the same rule.
		Renderer texture = drawLabel(null, backgroundPainter, NumberText.toText(type), 50, ((flags & type) > 0) ? 8 : 9);
		addAnimatedSprite(0.27f, 0.0675f, fx, fy, -7.0f, 8192, spriteId, texture, true, false);
	}

	/** Shows up to six entries of the list starting at start, or a message when the list is empty. */
	public static void showPage(int type, int start) {
		ArrayList list = getListForType(type);
		if (list != null) {
			// Message numbers do not follow the type order: type 9 uses 19 and type 11 uses 18. An
			// empty list of any other type shows nothing.
			if (list.isEmpty()) {
				switch (type) {
				case 1 :
					showMessage(10);
					return;
				case 2 :
					showMessage(11);
					return;
				case 3 :
					showMessage(12);
					return;
				case 4 :
					showMessage(13);
					return;
				case 5 :
					showMessage(14);
					return;
				case 6 :
					showMessage(15);
					return;
				case 7 :
					showMessage(16);
					return;
				case 8 :
					showMessage(17);
					return;
				case 9 :
					showMessage(19);
					return;
				case 10 :
					showMessage(20);
					return;
				case 11 :
					showMessage(18);
					return;
				default :
					break;
				}
			} else {
				if (bufferCanvas == null) {
					bufferCanvas = loadImage(R.raw.img_bg_lb);
				}
				// The first page starts higher. Each row steps down 0.185, so six rows fill the
				// page.
				float y = start == 0 ? 0.33F : 0.515F;
				int end = start + 6;
				if (end > list.size()) {
					end = list.size();
				}
				int rankBase = 1;
				// Only these list types add Ranking.offset to the displayed rank.
				if (type == 1 || type == 9) {
					rankBase = 1 + Ranking.offset;
				}
				for (int i = start; i < end; i++) {
					Sprite sprite = lastItem = addAnimatedSprite(0.94F, 0.235F, 0.0F, y, -5.0F, 139264, i + 4000,
							buildCardTexture(null, (PlayerRecord) list.get(i), i + rankBase, type), true, false);
					if (i == start) {
						firstItem = sprite;
					}
					y -= 0.185F;
				}
			}
		}
	}

	public static void shiftItems(final ArrayList target, final float horizontalOffset, int startIndex, int loopCount) {
		int size = target.size();
		// loopCount works as an exclusive end index, clamped to the list size, not as a number of
		// items.
		if (loopCount > size) {
			loopCount = size;
		}
		for (int i = startIndex; i < loopCount; i++) {
			SpriteSlot slot = (SpriteSlot) target.get(i);
			Sprite sprite = slot.left;
			sprite.position.x += horizontalOffset;
			// Moving position alone does not take effect until the transform is rebuilt.
			sprite.updateTransform();
			if ((sprite = slot.right) != null) {
				sprite.position.x += horizontalOffset;
				sprite.updateTransform();
			}
		}
	}

	public static void toggleFlag(int index, int mask) {
		Sprite sprite = findActorByType(index);
		if (sprite == null) {
			return;
		}
		// Nothing changes, not even flags, when no sprite of this type exists.
		resetSprite(sprite);
		if ((flags & mask) > 0) {
			flags &= ~mask;
			drawLabel(sprite.shader, backgroundPainter, NumberText.toText(mask), 50, 9);
		} else {
			flags |= mask;
			drawLabel(sprite.shader, backgroundPainter, NumberText.toText(mask), 50, 8);
		}
	}
}
