package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.render.GameEngine;
import app.game.RoundResult;
import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.TextureLoader;
import app.graphics.Vec3;

import com.novinsheed.mpa3.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Builds every menu and dialog screen from static state. The class is abstract and has only static
 * members, so it is never instantiated.
 */
public abstract class CardRenderer {
	public static void showScreen(int id)
	{
		// The phase is set before drawScreen runs, so the drawing sees the new id.
		phase = id;
		
		GameFlow.playSoundIndex(2);
		drawScreen(id);

		switch (id)
		{
		case 1:
		case 2:
		case 6:
		case 8:
		case 22:
		case 25:
		case 26:
		case 27:
		case 28:
		case 32:
		{
			addAnimatedSprite(0.75f,0.75f,0,0,-6, 0x102000, -1, infoCard, false, false);
			maxLevel = id;
			int texId;
			switch (id)
			{
			case 1: texId = 1001; break;
			case 2: texId = 1002; break;
			case 6: texId = 1005; break;
			case 8: texId = 1007; break;
			case 22: texId = 1025; break;
			case 32: texId = 1034; break;
			case 25: texId = 1028; break;
			case 26: texId = 1029; break;
			case 27: texId = 1030; break;
			case 28: texId = 1031; break;
			// Every id that reaches this switch has its own entry, so this fallback is not
			// reached.
			default: texId = 1000; break;
			}
			addAnimatedSprite(0.27f,0.0675f,0.16f,-0.29f,-7,0x2000, texId, confirmButton, false, false);
			addAnimatedSprite(0.27f,0.0675f,-0.16f,-0.29f,-7,0x2000, 1000, cancelButton, false, false);
		}
		break;
		case 3:
		{
			addAnimatedSprite(0.8f,0.8f, 0,0,-6, 0x102000, -1, infoCard, false, false);
			
			float x = -0.285f;float y = 0.23f;
			// Builds 24 colour swatches with ids 1101–1124, six per row. Columns run from x -0.285
			// to 0.29 in steps of 0.115, and rows from y 0.23 down to -0.16 in steps of 0.13.
			for (int i=1;i<25; i++)
			{
				// Each swatch gets its own 64×64 bitmap. It is cleared to transparent and filled
				// with a rounded rect inset 2 px, corner radius 10.
				Bitmap b= Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
				Canvas c= new Canvas(b);
				b.eraseColor(0);
				int color = Painter.paletteColor(i);
				Painter.paint.setColor(color);
				RectF rect = new RectF(2,2,62, 62);
				Painter.paint.setStyle(Paint.Style.FILL);
				c.drawRoundRect(rect, 10, 10, Painter.paint);
				addAnimatedSprite(0.09f,0.09f,x,y, -7, 0x2000, i+1100, GameRenderer.createSprite(TextureLoader.loadFromBitmap(b), GameRenderer.noLightShader), true, false);
				x+=0.115f;
				if (i % 6 == 0)
				{
					x=-0.285f;
					y-=0.13f;
				}
			}
			
			
			addAnimatedSprite(0.27f,0.0675f,0,-0.3f,-7,0x2000, 1000, cancelButton, false, false);
		}
		break;
		case 20:
		case 11:
		case 10:
		case 19: {
			addAnimatedSprite(0.95f,0.82f, 0,0.032f,-4.5f,0x2000, 0, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_bg_grey, false), GameRenderer.noLightShader), true, false);
			addAnimatedSprite(1.01f,1.01f,0,0,-6, 0x2000, -1, infoCard, false, false);
			if (id == 10 || id == 19)
			{
				int idTitle = id == 10 ? 1008 : 1032;
				addAnimatedSprite(0.27f,0.0675f,0.17f,-0.415f,-7,0x2000, idTitle, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.top_players), 50, 1), true,false);	
			}
			else
			{
				int idTitle = id == 11 ? 1009 : 1033;
				addAnimatedSprite(0.27f,0.0675f,0.17f,-0.415f,-7,0x2000, idTitle, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.my_rank), 50, 1), true,false);	
			}
			addAnimatedSprite(0.27f,0.0675f,-0.17f,-0.415f,-7,0x2000, 1000, cancelButton, false, false);
		}
		break;
		case 17:
		case 18: {
			addAnimatedSprite(0.95f,0.82f, 0,0.032f,-4.5f,0x2000, 0, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_bg_grey, false), GameRenderer.noLightShader), true, false);
			addAnimatedSprite(1.01f,1.01f,0,0,-6, 0x2000, -1, infoCard, false, false);
			if (id == 17)
			{
				addAnimatedSprite(0.27f,0.0675f,0.17f,-0.415f,-7,0x2000, 1060, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.top_buyers), 50, 1), true,false);	
			}
			else
			{
				addAnimatedSprite(0.27f,0.0675f,0.17f,-0.415f,-7, 0x2000, 1061, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.top_sellers), 50, 1), true,false);	
			}
			addAnimatedSprite(0.27f,0.0675f,-0.17f,-0.415f,-7, 0x2000, 1000, cancelButton, false, false);		
		}
		break;
		case 14:
		case 15:
		case 13:
		case 16:
		case 12:
		{
			addAnimatedSprite(0.95f,0.82f, 0,0.032f,-4.5f,0x2000, 0, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_bg_grey, false), GameRenderer.noLightShader), true, false);
			addAnimatedSprite(1.01f,1.01f,0,0,-6, 0x2000, -1, infoCard, false, false);
			addAnimatedSprite(0.27f,0.0675f,0.0f,-0.415f,-7,0x2000,1000, cancelButton, false, false);
		}
		break;
		case 36:
		{
			addAnimatedSprite(0.5f,0.5f,0,0,-6, 0x102000, -1, infoCard, false, false);
			addAnimatedSprite(0.12f,0.12f,-0.1f,0.1f,-7,0x2000,1036, createSoundToggle(), true, false);
			addAnimatedSprite(0.12f,0.12f,0.1f,0.1f,-7,0x2000,1037, getMusicIcon(), true, false);
			// The resign option is offered only past level 3.
			if (GameEngine.current.level > 3) {
				addAnimatedSprite(0.27f,0.0675f,0,-0.05f,-7,0x2000,1035, renderLabel(null, buttonFrame, Engine.activity.getString(R.string.resign), 50, 1), true,false);
			}
			addAnimatedSprite(0.27f,0.0675f,0,-0.15f,-7,0x2000,1000, cancelButton, false, false);
		}
		break;
		case 5:
		case 4:
		case 37:
		{
			addAnimatedSprite(0.95f,0.95f,0,0,-6, 0x102000, -1, infoCard, false, false);
			int mod = 0x2000;
			if (id == 4)
			{
				layoutMode = 1;
				loadIconPage(1);
				// The forward arrow appears only when there are more than 35 ids on page 1, or
				// more than 70 for page 2.
				if (ServerProtocol.idList.size() > 29+6)
				{
					addAnimatedSprite(0.08f,0.08f,0.34f,-0.38f,-7,mod,1003, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_next, false), GameRenderer.noLightShader), true, false);
				}
			}
			else if (id == 5)
			{
				layoutMode = 2;
				loadIconPage(2);
				if (ServerProtocol.idList.size() > 70)
				{
					addAnimatedSprite(0.08f,0.08f,0.34f,-0.38f,-7,mod,1050, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_next, false), GameRenderer.noLightShader), true, false);
				}
				Sprite s2 = addAnimatedSprite(0.08f,0.08f,0.22f,-0.38f,-7,mod,1004, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_next, false), GameRenderer.noLightShader), true, false);
				// A rotation of about π turns the forward arrow around so it serves as the back
				// arrow.
				s2.rotation = 3.1416f;
				s2.updateTransform();
			}
			else
			{
				layoutMode = 3;
				loadIconPage(3);				
				Sprite s2 = addAnimatedSprite(0.08f,0.08f,0.22f,-0.38f,-7,mod,1003, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_next, false), GameRenderer.noLightShader), true, false);
				s2.rotation = 3.1416f;
				s2.updateTransform();
			}
			addAnimatedSprite(0.27f,0.0675f,-.28f,-0.38f,-7,mod,1000, cancelButton, false, false);
			addAnimatedSprite(0.27f,0.0675f,0,-0.38f,-7,mod,1200, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.no_shape), 50, 1), true,false);
			
		}
			break;
		case 38:
			addAnimatedSprite(0.9f,0.9f,0,0,-6, 0x102000, -1, infoCard, false, false);
			boolean gamesign = GameRenderer.ready;
			addAnimatedSprite(0.22f,0.22f,-0.25f,-0.1f,-7,0x2000,1057, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_ns_logo, false), GameRenderer.noLightShader), true, false);
			addAnimatedSprite(0.12f,0.12f,0.05f,-0.1f,-7,0x2000,1036, createSoundToggle(), true, false);
			addAnimatedSprite(0.12f,0.12f,0.2f,-0.1f,-7,0x2000,1037, getMusicIcon(), true, false);

			addAnimatedSprite(0.27f,0.0675f,0.26f,-0.35f,-7,0x2000,1000, cancelButton, false, false);
			addAnimatedSprite(0.27f,0.0675f,0.0f,-0.35f,-7,0x2000,1051, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.terms), 44, 1), true,false);	
			addAnimatedSprite(0.27f,0.0675f,-0.26f,-0.35f,-7,0x2000,1052, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.contact), 42, 1), true,false);	
			addAnimatedSprite(0.27f,0.0675f,0.26f,-0.26f,-7,0x2000,1053, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.introduce), 42, 1), true,false);	
			addAnimatedSprite(0.27f,0.0675f,0.0f,-0.26f,-7,0x2000,1054, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.rate), 42, 1), true,false);	
			addAnimatedSprite(0.27f,0.0675f,-0.26f,-0.26f,-7,0x2000,1056, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.gift_code), 44, 1), true,false);	

			break;
	
		case 39:
			addAnimatedSprite(0.8f,0.8f,0,0,-6, 0x102000, -1, infoCard, false, false);
			addAnimatedSprite(0.27f,0.0675f,0.15f,-0.3f,-7,0x2000,1055, actionButton, false, false);
			
			addAnimatedSprite(0.27f,0.0675f,-0.15f,-0.3f,-7,0x2000,1000, cancelButton, false, false);
			break;
		case 40:
			addAnimatedSprite(0.65f,0.65f,0,0,-6, 0x102000, -1, infoCard, false, false);
			addAnimatedSprite(0.27f,0.0675f,0.0f,-0.23f,-7,0x2000,1000, actionButton, false, false);
			break;
		case 7:
			addAnimatedSprite(0.65f,0.65f,0,0,-6, 0x102000, -1, infoCard, false, false);
			// Each frame gets a single-bit value: 16, 128, 32, 64 and 8.
			drawFrame(-0.14f,0.18f,1010,16);
			drawFrame(0.14f,0.18f,1011,128);
			drawFrame(-0.14f,0.08f,1012,32);
			drawFrame(0.14f,0.08f,1013,64);
			drawFrame(0,-0.02f,1014,8);
			
			addAnimatedSprite(0.27f,0.0675f,0.14f,-0.23f,-7,0x2000,1006,renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.apply_2), 50, 1), true,false);
			addAnimatedSprite(0.27f,0.0675f,-0.14f,-0.23f,-7,0x2000,1000, cancelButton, false, false);
			break;
		case 9:
		{
			// The slot editor starts from the current slot. The top row uses sprite id -8 and the
			// bottom row uses -9, built with the second argument false and true.
			selectedSlot = GameEngine.current.activeSlot;
			addAnimatedSprite(0.7f,0.7f,0,0,-6, 0x102000, -1, infoCard, false, false);
			// One renderer is shared by all four arrows. The two on the left are rotated by π.
			Renderer nextTex = GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_next, false), GameRenderer.noLightShader);
			addAnimatedSprite(0.4f,0.1f,0,0.11f,-7,0x2000,-8, buildSlotTexture(null, selectedSlot, false), true, false);
			addAnimatedSprite(0.075f,0.075f,0.18f,0.11f,-7,0x2000,1021, nextTex, false, false);
			Sprite prevTop = addAnimatedSprite(0.075f,0.075f,-0.18f,0.11f,-7,0x2000,1022, nextTex, false, false);
			prevTop.rotation = 3.1416f;
			prevTop.updateTransform();
			addAnimatedSprite(0.4f,0.1f,0,-0.11f,-7,0x2000,-9, buildSlotTexture(null, selectedSlot, true), true, false);
			addAnimatedSprite(0.075f,0.075f,0.18f,-0.11f,-7,0x2000,1023, nextTex, false, false);
			Sprite prevBottom = addAnimatedSprite(0.075f,0.075f,-0.18f,-0.11f,-7,0x2000,1024, nextTex, true, false);
			prevBottom.rotation = 3.1416f;
			prevBottom.updateTransform();
			addAnimatedSprite(0.27f,0.0675f,0.15f,-0.27f,-7,0x2000,1020, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.apply_2), 50, 1), true,false);
			addAnimatedSprite(0.27f,0.0675f,-0.15f,-0.27f,-7,0x2000,1000, cancelButton, false, false);
		}
		break;
		case 21:
			addAnimatedSprite(0.8f,0.8f,0,0,-6, 0x102000, -1, infoCard, false, false);
			addAnimatedSprite(0.27f,0.0675f,0,-0.3f,-7,0x2000,1000, cancelButton, false, false);
			break;
		case 23:
		{
			addAnimatedSprite(0.8f,0.8f,0,0,-6, 0x2000, -1, infoCard, false, false);
			// The score sprite appears only when the round awarded points.
			if (RoundResult.points > 0)
			{
				Sprite s2 = addSprite(1.8f,1.7f,-0.24f,-0.15f,-7,0x2000,-23, renderTextTexture(null, scorePainter, String.valueOf(GameEngine.current.score), 128, 128, 0xffcccccc, 60, Paint.Align.CENTER), true);
				s2.renderer.uniforms[0] = 0;
				s2.baseScaleY = 0.16f;
				// The width scale is derived from the sprite's current scaleY, which must stay
				// above 0.16. At exactly 0.16 this divides by zero, and below it the result flips
				// sign.
				s2.baseScaleX = 1.0f / (s2.scaleY - 0.16f);
			}
			addAnimatedSprite(0.27f,0.0675f,0,-0.3f,-7,0x2000,1026, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.next), 50, 1), true,false);
		}
		break;
		case 24:
		{
			addAnimatedSprite(0.8f,0.8f,0,0,-6, 0x2000, -1, infoCard, false, false);
			if (RoundResult.rewards > 0)
			{
				Sprite s2 = addSprite(0.9f,1.8f,-0.24f,0.2f,-7,0x2000,-23, createBonusTexture(), true);
				s2.renderer.uniforms[0] = 0;
				s2.baseScaleY = 0.19f;
				// This uses the same derivation as the score sprite, with 0.19 as the offset, so
				// scaleY must exceed 0.19.
				s2.baseScaleX = 1.0f / (s2.scaleY - 0.19f);
				GameFlow.playSoundIndex(10);
			}
			if (GameRenderer.gameMode == 4)
			{
				addAnimatedSprite(0.27f,0.0675f,0,-0.3f,-7,0x2000,1000, actionButton, false, false);
				// This break leaves the whole switch, so in game mode 4 the return label below is
				// never added.
				break;
			}
			addAnimatedSprite(0.27f,0.0675f,0,-0.3f,-7,0x2000,1027, renderLabel(null, backgroundPainter, Engine.activity.getString(R.string.return_), 50, 1), true,false);
		}
		break;
		case 31:
		case 33:
		{
			maxLevel = id;
			addAnimatedSprite(0.7f, 0.7f, 0,0,-6, 0x102000, -1, infoCard, false, false);
			addAnimatedSprite(0.27f,0.0675f,0,-0.27f,-7,0x2000,1000, actionButton, false, false);

			
			break;
		}
		case 29:
		case 30: {
			addAnimatedSprite(1,1,0,0,-6, 0x102000, -1, infoCard, false, false);
			addAnimatedSprite(0.27f,0.0675f,0,-0.415f,-7,0x2000,1000, actionButton, false, false);
			break;
		}
		case 35:
		case 34:
			addAnimatedSprite(0.95f,0.82f,0,0.032f, -4.5f,0x2000, 0, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_bg_grey, false), GameRenderer.noLightShader), true, false);
			addAnimatedSprite(1.01f,1.01f,0,0,-6, 0x2000, -1, infoCard, false, false);
			addAnimatedSprite(0.27f,0.0675f,-0.17f,-0.415f,-7,0x2000,1000, cancelButton, false, false);
			if (id == 35)
			{
				addAnimatedSprite(0.27f,0.0675f,0.17f,-0.415f,-7,0x2000,1038, backButtonWidget, false, false);
			}
			
			break;
		default:
			break;
		}
	}
	
	public static Painter buttonFrame;
	public static Painter coinIcon;
	public static Painter coinIcon2;
	public static int lastPhase;
	public static Painter scorePainter;
	public static int selectionIndex;
	public static int layoutMode;
	public static int selectedSlot;
	public static Painter[] canvases;
	public static Renderer backgroundScene;
	public static Renderer arsenalLabel;
	public static Renderer infoCard;
	public static Renderer actionButton;
	public static Renderer cancelButton;
	public static Renderer backButtonWidget;
	public static Renderer confirmButton;
	public static Sprite focusSprite;
	public static Painter bgImage;
	public static boolean menuVisible;
	public static Painter bitmapCanvas;
	public static Painter iconPainter;
	public static float menuScroll;
	public static Painter backgroundPainter;

	/**
	 * Groups digits in thousands, so 1234567 becomes "1,234,567" with locale separators.
	 * DecimalFormat is not thread-safe, so use it only from one thread.
	 */
	public final static DecimalFormat numberFormat = new DecimalFormat("#,###,###");

	public static Sprite centerSprite = null;
	public static Painter bufferCanvas = null;

	public static Painter slotPainter = null;
	public static Renderer cardCache = null;
	public static Renderer cityCard = null;
	public final static ItemData buttonManager = new ItemData();

	public static int phase = 0;
	public static int maxLevel = 0;
	public static int currentMenu = 0;

	public static int dragDelta = 0;
	public final static ArrayList spriteList = new ArrayList();

	// shifts every sprite flagged as draggable (0x20000) by the given offset
	public static void moveDraggableSprites(float dx, float dy)
	{
		ArrayList list = spriteList;
		// The size is read once, so sprites must not be added to or removed from spriteList while
		// this loop runs.
		int size = list.size();
		for (int i = 0; i < size; i++)
		{
			Sprite sprite = (Sprite) list.get(i);
			if ((sprite.flags & 0x20000) > 0)
			{
				Vec3 pos = sprite.position;
				pos.x += dx;
				pos.y += dy;
				sprite.updateTransform();
			}
		}
	}

	// enlarges and lifts entries the closer they are to the horizontal center
	public static void layoutCarousel(ArrayList list)
	{
		int size = list.size();
		for (int i = 0; i < size; i++)
		{
			MenuEntry entry = (MenuEntry) list.get(i);
			Sprite icon = entry.icon;
			// Only icons in frame state 3 are laid out. Others keep their position and scale.
			if (icon.frameIndex == 3)
			{
				Vec3 pos = icon.position;
				float dist = pos.x;
				if (dist < 0)
				{
					dist = -dist;
				}
				if (dist > 0.6f)
				{
					dist = 0.6f;
				}
				// Sprites closer to the centre grow larger and sit higher. At x 0, grow is 0.3, y
				// is 0.1 and scale is 1.3. From |x| 0.6 outward, grow is 0, y is 0.055 and scale
				// is 1.
				float grow = (0.6f - dist) * 0.5f;
				pos.y = 0.15f * grow + 0.055f;
				float scale = grow + 1.0f;
				icon.scaleX = icon.baseScaleX * scale;
				icon.scaleY = icon.baseScaleY * scale;
				icon.updateTransform();
				Sprite caption = entry.caption;
				if (caption != null)
				{
					// The caption always follows its icon down by 0.25*scale. Its scale and
					// transform are only refreshed when it is in state 3.
					caption.position.y = entry.icon.position.y - 0.25f * scale;
					if (caption.frameIndex == 3)
					{
						caption.scaleX = caption.baseScaleX * scale;
						caption.scaleY = caption.baseScaleY * scale;
						caption.updateTransform();
					}
				}
			}
		}
	}

	public static void drawPurchaseDialog(String buildingName, String prompt, float imageSize, float promptTextSize, int price, Renderer buy1Tex, int action1, Renderer buy2Tex, int action2, Renderer buy3Tex, int action3)
	{
		// If a purchase dialog is already open, the buildings are ticked with bit 12 before this
		// one replaces it.
		if (phase == -1)
		{
			tickBuildings(1 << 12);
		}
		GameFlow.playSoundIndex(3);	
		bgImage.clearBitmap();
		boolean ready = GameRenderer.ready;
		// The two tinted strips span x 10–58 and 970–1018, mirrored on the 1024-wide canvas. The
		// scene drawn next goes on top of them.
		bgImage.drawTintedBitmap((Bitmap)bitmapCanvas.target, 10, 390, 48, 278, 0xffff3030);
		bgImage.drawTintedBitmap((Bitmap)bitmapCanvas.target, 970, 390, 48, 278, 0xffff3030);
		bgImage.drawBitmap2(backgroundScene.getFirst().getBitmap(), 0,0,1024,1024);
		
		bgImage.setRedColor();
		float deltaX = 0;
		bgImage.setTextStyle(70, false, 0, Paint.Align.CENTER);
		bgImage.drawText2(buildingName, 512, 64);
		bgImage.setTextStyle(promptTextSize, false, 0, Paint.Align.CENTER);
		int lineCount = drawWrappedText(bgImage, prompt, 820, 512, 220, (int)(1.5f*promptTextSize));
		// A price of zero hides the cost row. A positive price uses coinIcon2 in green. A negative
		// price uses coinIcon and prints its absolute value.
		if (price != 0)
		{
			// Places the cost line below the wrapped prompt. For example, a size of 40 with 2
			// lines gives 1.6*40*2 + 220 = 348. The coin is drawn 50 px above that baseline.
			float h = 1.6f*promptTextSize*lineCount + 220;
			bgImage.setTextStyle(promptTextSize, false, 0, Paint.Align.LEFT);
			bgImage.setColor(0xffddddDD);
			bgImage.drawText2(TextHelper.appendResource(Engine.activity, R.string.cost, new StringBuilder(), " :"), 630, h);
			if (price > 0)
			{
				bgImage.drawBitmap2((Bitmap)coinIcon2.target, 324,(int)h-50, 60, 60);
				bgImage.setGreenColor();
				bgImage.drawText2(numberFormat.format(price), 390, h);
			}
			else
			{
				bgImage.drawBitmap2((Bitmap)coinIcon.target, 324,(int)h-50, 60, 60);
				bgImage.setDefaultColor();
				bgImage.drawText2(numberFormat.format(-price), 390, h);				
			}
		}

		arsenalLabel.getFirst().bind();
		float mult = imageSize * 0.7f;
		addAnimatedSprite(mult, mult,0,0,-12,0x101000,0, arsenalLabel,false,false);
		
		float startY = imageSize * -0.24f;
		float startX;
		// A third button is only considered when a second one exists. When there is a single
		// button, deltaX stays 0 and that button sits at x 0.
		if (buy2Tex == null)
		{
			startX = 0;
		}
		else
		{
			float offset;
			if (buy3Tex == null)
			{
				offset = -0.2f;
			}
			else
			{
				// The shrink happens after the image sprite was added, so only the button spacing
				// gets narrower, not the image.
				mult *= 0.75f;
				offset = -0.4f;
			}
			// The buttons are centred on zero. With imageSize 1, mult is 0.7 and two buttons sit
			// at ±0.14. With three buttons, mult shrinks to 0.525, giving -0.21, 0 and +0.21.
			startX = mult * offset;
			deltaX = 0.4f*mult;
		}
		
		addAnimatedSprite(0.26f, 0.065f, startX,startY, -13, 0x1000, action1, buy1Tex, false, false);
		if (buy2Tex != null)
		{
			float x2 = startX + deltaX;
			addAnimatedSprite(0.26f, 0.065f, x2,startY, -13, 0x1000, action2, buy2Tex, false, false);
			if (buy3Tex != null)
			{
				addAnimatedSprite(0.26f, 0.065f, x2 + deltaX,startY, -13, 0x1000, action3, buy3Tex, false, false);		
			}
		}

		// Records the phase from before this call and marks a dialog as open with -1. A nested
		// call records -1 here.
		lastPhase = phase;
		phase = -1;
	}

	public static void handlePendingAction() {
		Sprite s2 = null;
		switch(currentMenu)
		{
		// Each single-bit menu value selects an actor type. Values 8 and 32 both map to type 18.
		case 2:
			s2 = findActorByType(10);break;
		case 4: 
			s2 = findActorByType(50);break;
		case 8: 
		{
			s2 = findActorByType(18);
			
		}
		break;
		case 16:
		{
			s2 = findActorByType(22);
		}
		break;
		case 64:
		{
			s2 = findActorByType(45);
		}
		break;

		case 32: 
			s2 = findActorByType(18);
			break;
		case 128:
			s2 = findActorByType(51);break;
		// These cases dispatch directly and leave s2 null, so no frame change follows.
		case 1:
			dispatchAction(500);
			break;
		case 256:
			dispatchAction(60);
			break;
		case 512: 
			s2 = findActorByType(73);
			break;
		}
		// A menu value with no matching case does nothing. Only a positive result from
		// resolveMenuAction sets dragDelta and switches the sprite to frame 2.
		if (s2 != null && resolveMenuAction(s2) > 0)
		{
			dragDelta = s2.frameHeight;
			s2.frameIndex = 2;
		}
		

	}

}
