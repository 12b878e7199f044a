package app.render;

import android.graphics.Bitmap;
import android.graphics.Paint;
import com.novinsheed.mpa3.R;
import app.graphics.Engine;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.Texture;
import app.graphics.TextureLoader;
import app.graphics.Vec3;
import java.util.ArrayList;

public abstract class CardRenderer {
	public static Painter titleFont;
	public static Bitmap background;
	public static Painter[] painters;
	public static Renderer flagTexture;
	public static Sprite activeSprite;
	// Current touch position, compared against sprite bounds in isTouched.
	public static float x0;
	public static float y0;
	public static Sprite backgroundSprite = null;
	public static Sprite overlaySprite = null;
	public static Painter canvas = null;
	public static Bitmap backgroundBitmap = null;
	public static int primaryCounter = 0;
	public static int secondaryCounter = 0;
	// On-screen messages, one MessageEntry each.
	public static final ArrayList messages = new ArrayList<>();

	// Lays out one page of up to 35 flag icons as a 7-column grid.
	public static void loadFlagTextureData(int page) {
		// Pages are 1-based, so page 2 starts at idList index 35.
		int base = (page - 1) * 35;
		int size = GameData.idList.size();
		float x = -0.35f;
		float y = 0.3f;

		for (int i = 1; i < 36; i++) {
			int index = i + base - 1;
			// The last page may hold fewer than 35 icons; the loop stops at the end of idList.
			if (index >= size) break;

			int flagId = (Integer) GameData.idList.get(index);

			Painter b = new Painter(2);
			b.createBitmap(64, 64);
			b.clearBitmap();

			drawFlagMark(b, flagId, 0, 0, 64, 64);

			// Sprite ids are the flag id offset by 1200.
			addAnimatedSprite(0.095f, 0.095f, x, y, -7.0f, 8192, flagId + 1200,
				GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) b.target), GameRenderer.noLightShader), true, false);

			x += 0.117f;
			// After every seventh icon, start a new row at the left edge. The columns run from x =
			// -0.35 to -0.35 + 6 * 0.117 = 0.352.
			if (i % 7 == 0) {
				y -= 0.13499999f;
				x = -0.35f;
			}
		}
	}

	// Creates or resizes the full-screen background sprite and swaps its texture:
	// 1 shows the banner, 2 the main background.
	public static void showBackground(int type) {
		// An existing sprite only gets its width refreshed, so it follows aspect ratio changes.
		Sprite sprite = backgroundSprite;
		if (sprite != null) {
			sprite.width = GameRenderer.aspectRatio;
			backgroundSprite.update();
		} else {
			backgroundSprite = addSprite(GameRenderer.aspectRatio, 1.0f, 0.0f, 0.0f, 0.0f, GameRenderer.createSprite(null, GameRenderer.noLightShader));
		}

		if (type == 1) {
			// The old texture is deleted before being replaced. Any other type leaves the texture
			// as it is.
			TextureLoader.delete(backgroundSprite.renderer.getTextureId());
			backgroundSprite.renderer.setTexture(0, TextureLoader.loadRaw(R.raw.tex_banner, false));
		} else if (type == 2) {
			TextureLoader.delete(backgroundSprite.renderer.getTextureId());
			backgroundSprite.renderer.setTexture(0, TextureLoader.loadRaw(R.raw.tex_main_bg, false));
		}
	}

	// Tests whether the touch position lies inside the sprite's bounds.
	public static boolean isTouched(Sprite sprite) {
		if (sprite == null) {
			return false;
		}
		float width = sprite.width;
		// Width can be negative, so its magnitude is used for the bounds.
		if (width < 0.0f) {
			width = -width;
		}
		float height = sprite.height;
		int id = sprite.id;
		// Sprites with ids 4000 to 4999 use only 80% of their height as the touch area.
		if (id >= 4000 && id < 5000) {
			height *= 0.8f;
		}
		Vec3 position = sprite.position;
		float centerX = position.x;
		float centerY = position.y;
		float touchX = x0;
		float halfWidth = width * 0.5f;
		// The comparisons are strict, so a touch exactly on an edge misses.
		if (touchX > centerX - halfWidth && touchX < centerX + halfWidth) {
			float touchY = y0;
			float halfHeight = height * 0.5f;
			if (touchY > centerY - halfHeight && touchY < centerY + halfHeight) {
				return true;
			}
		}
		return false;
	}

	// Shows a text message; an existing message with the same id is restarted instead.
	public static void showMessage(int id, float duration, String text, int color) {
		ArrayList list = messages;
		int size = list.size();
		int i2 = 0;
		for (int i = 0; i < size; i++) {
			MessageEntry entry = (MessageEntry) list.get(i);
			// A repeated id neither moves the other messages nor adds a sprite.
			if (entry.id == id) {
				entry.elapsed = 0.0f;
				entry.duration = duration;
				entry.sprite.state = 1;
				return;
			}
		}
		// Push the other regular messages up to make room for the new one.
		for (; i2 < size; i2++) {
			MessageEntry entry = (MessageEntry) list.get(i2);
			// Messages with ids of 100 or more keep their place.
			if (entry.id < 100) {
				Sprite sprite = entry.sprite;
				// Each shift of 0.12 is a little more than a message's 0.1 height.
				sprite.position.y -= 0.120000005f;
				sprite.update();
			}
		}
		MessageEntry entry = new MessageEntry();
		entry.elapsed = 0.0f;
		entry.duration = duration;
		entry.id = id;
		entry.sprite = addAnimatedSprite(0.8f, 0.1f, 0.0f, 0.3f, -10.0f, 1048576, 0,
			createTextRenderer(null, null, text, 512, 64, color, 38, Paint.Align.CENTER), true, false);
		list.add(entry);
	}

	public static void loadBitmaps() {
		// Both bitmaps are decoded only once, guarded by backgroundBitmap alone.
		if (backgroundBitmap == null) {
			backgroundBitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_bg_unit_proto));
			background = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_bg_unit_icon));
		}
	}
}
