/*
 * Builds and animates the 2D menu layer, and keeps all of its state in static fields. Every
 * screen, dialog, card, label and button is a Sprite in spriteList, and its texture is a bitmap
 * painted with Painter and uploaded through TextureLoader and GameRenderer.createSprite. buildMenu
 * lays out a whole menu and records it in currentMenu; showScreen and drawScreen put a numbered
 * dialog over the infoCard texture and record it in phase; drawPurchaseDialog opens a confirmation
 * box with phase -1. processInput turns a touch into a sprite's actorId and passes it to
 * resolveMenuAction or dispatchAction. update runs each frame: it fades, pulses and slides
 * sprites, removes those that have faded out, ages timedLabels, and drives each menu's scrolling,
 * timers and server requests. Most render helpers make a new texture when given null, or repaint
 * and refresh the one passed in.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Paint;
import com.novinsheed.mpa3.R;
import static app.render.UiRenderer.*;
import app.graphics.Engine;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.Texture;
import app.graphics.TextureLoader;
import app.graphics.Vec3;
import java.util.ArrayList;
import app.graphics.GameFlow;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Paint.Align;
import app.graphics.SpriteBatch;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.content.Context;
import android.graphics.BitmapFactory;
import graphics.AchievementReward;

/**
 * Builds every menu and dialog screen from static state. The class is abstract and has only static
 * members, so it is never instantiated.
 * Holds the shared textures, sprites and lists used to draw cards, icons and flag marks. All state
 * is static.
 * Static scene state shared by all card screens. Each menu's teardown in resetScene decides which
 * of these lists and bitmaps it releases.
 * drawScreen expects canvas,
 * sideBarImage, backgroundScene and infoCard to be set before it is called. Screens 2, 23 and 31
 * also need GameEngine.current or lastBattle.
 */
// Draws card, label and timer bitmaps for the UI and uploads them as textures.
public abstract class CardRenderer {
	/**
	 * Backdrop of the gold and gem counters. buildMenu creates the counters on it with styles 2
	 * and 3, and refreshMineLabels redraws them on it with the same styles.
	 */
	public static Painter resourceBackground;
	/**
	 * Icon backdrop decoded by loadBitmaps. Product and unit cards paint it in a 228x189 box at
	 * 14,16 before the frame. resetScene recycles it whenever it recycles backgroundBitmap.
	 */
	public static Bitmap background;
	public static Painter[] painters;
	/**
	 * Accept-button texture that showScreen puts on the cost screens, under an actorId from 1001
	 * to 1034 that depends on the screen.
	 */
	public static Renderer upgradeButton;
	public static Sprite activeSprite;
	// The network-busy icon, drawn by GameRenderer.drawLayers while a request has been pending over 3 s.
	public static Sprite netSprite;
	/**
	 * Hint hand sprite that update moves by its stateWord. States 1 and 2 bob between vMin and
	 * vMax. States 3 and 4 also swap the click and drag images at each turn.
	 */
	public static Sprite handCursor = null;
	public static Sprite overlaySprite = null;
	/**
	 * 1024x1024 painter of the screen layer. drawScreen and its helpers (drawCenteredText,
	 * drawStats, drawCostPanel, drawCampStats, drawRangeValues) paint into it, then drawScreen
	 * refreshes infoCard's texture.
	 */
	public static Painter canvas;
	/**
	 * Card frame drawn over product and unit cards. A null value is what makes loadBitmaps decode
	 * it and background again, so resetScene sets it back to null after recycling both.
	 */
	public static Bitmap backgroundBitmap = null;
	public static int primaryCounter = 0;
	public static int secondaryCounter = 0;
	/**
	 * Gem image drawn next to gem amounts on cards, dialogs and screens; coinIcon plays the same
	 * role next to coin amounts.
	 */
	public static Painter gemIcon;
	/**
	 * Backdrop of both mine cards, handed to drawMineCard by buildMenu, refreshMineCard and the
	 * menu-1 branch of update.
	 */
	public static Painter mineCardBackground;
	public static int itemCount;
	public static Painter iconPainter;
	/**
	 * Bit set of the arsenal filter. toggleFlag flips one bit; drawFrame and toggleFlag draw a set
	 * bit with button style 8 and a clear bit with style 9.
	 */
	public static int flags;
	public static Renderer toBattleButton;
	/**
	 * Shared texture of tournament buttons 56, 63 and 65. Those sprites are added with dirty
	 * false, so removing them does not release it.
	 */
	public static Renderer rewardsButton;
	public static Sprite curItem;
	/**
	 * Button background that most generated buttons are drawn on through renderButtonTexture.
	 */
	public static Painter backgroundPainter;
	/**
	 * Groups digits by three with the default locale's separator; in an English locale 1234567 is
	 * shown as "1,234,567". Every amount shown in this class goes through it.
	 */
	public static final DecimalFormat numberFormat = new DecimalFormat("#,###,###");
	/**
	 * The top and bottom visible cards of the scrolling list; scrollItems reads their list index
	 * from actorId - 4000.
	 */
	public static Sprite firstItem = null;
	/**
	 * Pairs with firstItem. In menu 512 the two also bound the horizontal drag of the product row.
	 */
	public static Sprite lastItem = null;
	/**
	 * List-row background. populateList loads it on first need, buildCardTexture draws every row
	 * on it, and releaseItems recycles it.
	 */
	public static Painter rowBackground;
	public static Painter overlayPainter = null;
	public static final BackgroundState ownRecord = new BackgroundState();
	/**
	 * Set outside the code here. processInput clears it after one touch, and clampScroll clears it
	 * once a real drag starts; both also fade the sprites with bit 1 << 16.
	 */
	public static boolean popupOpen = false;
	/**
	 * When true, scrollItems first pulls up the cards below the first gap and does nothing else
	 * that frame; it turns itself off when no gap is left, and releaseItems clears it.
	 */
	public static boolean autoScroll = false;
	/**
	 * Phase saved by drawPurchaseDialog; removeFlagged puts it back into phase when the dialog
	 * (phase -1) is closed.
	 */
	public static int lastPhase;
	/**
	 * Backdrop of the large reward numbers on result screens 23 and 24.
	 */
	public static Painter scorePainter;
	public static int selectionIndex;
	/**
	 * Image table for flags. Index 0 is the overlay drawn last, 1 to 4 are the pattern sheets
	 * drawCardIcon cuts regions from, and 5 to 7 are the mark sheets drawFlagMark loads on first
	 * use, so the array needs at least eight slots.
	 */
	public static Painter[] flagImages;
	/**
	 * Its first texture's bitmap is drawn full size over the side bars by drawScreen and
	 * drawPurchaseDialog.
	 */
	public static Renderer backgroundScene;
	/**
	 * Dialog texture; drawPurchaseDialog repaints its bitmap through dialogCanvas, refreshes it
	 * and shows it under actorId 0.
	 */
	public static Renderer dialogTexture;
	/**
	 * Panel texture of every numbered screen. showScreen adds it under actorId -1, and drawScreen
	 * refreshes it after painting.
	 */
	public static Renderer infoCard;
	/**
	 * Shared confirm texture used by information screens and by the error dialogs of
	 * resolveMenuAction, paired with ids such as 501 and 525.
	 */
	public static Renderer actionButton;
	/**
	 * Shared close texture; the screens of showScreen place it under actorId 1000.
	 */
	public static Renderer cancelButton;
	/**
	 * Shared back texture; menus use it for their back buttons (10, 22, 45, 50, 51, 60, 73) and
	 * screen 35 for button 1038.
	 */
	public static Renderer backButtonWidget;
	public static Sprite focusSprite;
	/**
	 * Painter of drawPurchaseDialog; it draws into the bitmap behind dialogTexture.
	 */
	public static Painter dialogCanvas;
	public static boolean menuVisible;
	/**
	 * Side-bar image that drawScreen and drawPurchaseDialog tint and draw at x 10 and x 970.
	 */
	public static Painter sideBarImage;
	public static float menuScroll;

	/**
	 * Bubble of the latest showChatMessage call. releaseActive and the next showChatMessage fade
	 * it out.
	 */
	public static Sprite chatBubble = null;

	public static Painter slotPainter = null;
	/**
	 * Released by releaseItems through TextureLoader and then set to null.
	 */
	public static Renderer popupBackground = null;
	public static Renderer sendToStoreButton = null;
	/**
	 * Appearance that isStateChanged compares with GameEngine.current.state to decide whether the
	 * flag editor has unsaved edits.
	 */
	public static final BackgroundState savedAppearance = new BackgroundState();

	/**
	 * Id of the control accepted last. When a sprite with this actorId finishes fading out, update
	 * calls dispatchAction with it; a miss in the popup resets it to 0.
	 */
	public static int pressedButtonId = 0;
	/**
	 * Every menu sprite in draw order. findActorByType searches it from the end, so when several
	 * sprites share an actorId the one added last is found.
	 */
	public static final ArrayList spriteList = new ArrayList<>();
    public static Painter gem;
    /**
     * Index into GameEngine.cachedItems used by cost screens 25 to 28 and by menu 128. It has to
     * be valid before either is opened.
     */
    public static int selectedIndex;
    public static Renderer coinBg;
    public static Renderer background1;
    public static Renderer selectShape;
    public static Renderer overlayScene;
    /**
     * Player whose id ends the title of screen 35.
     */
    public static BackgroundState selectedPlayer;
    public static Renderer panelScene = null;
    public static Renderer listScene = null;
    public static Renderer popupScene = null;
    public static Renderer dialogScene = null;
    public static boolean pendingRefresh = false;
    /**
     * Backdrop that renderTournamentImage paints first, at 512x256.
     */
    public static Painter tournamentBackground;
    public static Sprite leftSideFill;
    public static Sprite leftSidePanel;
    /**
     * Countdown card of the last 20 seconds of a compact round. update makes and refreshes it;
     * endRound, or the countdown reaching its end, fades it out.
     */
    public static Sprite timerCard;
    /**
     * Full-screen banner and background sprite made by setBannerTexture. It is not in spriteList,
     * and buildMenu(1) makes it visible.
     */
    public static Sprite bannerSprite = null;
    /**
     * Gold counter. Menu 1 creates it only while it is null, so the same sprite is reused across
     * rebuilds; refreshMineLabels redraws it.
     */
    public static Sprite goldGroup = null;
    /**
     * Mine cards of menu 1. update redraws both every half second and reads how much can be
     * collected through drawMineCard's out array.
     */
    public static Sprite goldMineCard = null;
    public static Sprite gemMineCard = null;
    public static Bitmap badgeSheet = null;
    /**
     * Ribbon drawn behind each shape in drawBadge.
     */
    public static Painter ribbonImage = null;
    public static boolean animEnabled = true;
    /**
     * Y position remembered when leaving a list: processInput stores the top card's y on button
     * 24, and resetScene stores sprite 9300's y when mode is 128.
     */
    public static float cameraOffsetY;
    /**
     * Half-second accumulator in update. Menus 1 and 64 and the compact round timer act each time
     * it passes 0.5, then subtract 0.5.
     */
    public static float offsetY = 0.0F;
    public static int levelIndex;
    /**
     * Number of the open screen; 0 means none and -1 means a purchase dialog is open. processInput
     * picks its branch from it, and removeFlagged resets it.
     */
    public static int phase = 0;
    /**
     * Shape page in use: showScreen sets 1, 2 or 3 for pages 4, 5 and 37, and menu 2 sets 1.
     */
    public static int layoutMode;
    /**
     * Screen whose values may be drawn. drawCostPanel and screen 33 draw values only when phase
     * equals it, and otherwise request the data. showScreen sets it after the first drawing, and
     * resetHighlight sets it back to 0.
     */
    public static int maxLevel = 0;
    /**
     * Menu built last by buildMenu. Menu numbers are single bits (1 to 512) and serve as the
     * flagBits of most menu sprites, so removeFlagged(currentMenu) fades the whole menu.
     */
    public static int currentMenu = 0;
    /**
     * Unit class bits shown on the arsenal panel's class row through UnitView.describeFlags.
     */
    public static int classFilter;
    public static final ArrayList changeRecords = new ArrayList();
    /**
     * Effect lists, one card sprite and optional marker per unit. arsenalCards and activeItems
     * (the battle queue) belong to menu 8, storeCards to menu 32 and onlineCards to menu 64.
     * resetScene recycles their icon bitmaps and empties them.
     */
    public static final ArrayList arsenalCards = new ArrayList<>();
    public static final ArrayList activeItems = new ArrayList<>();
    public static final ArrayList storeCards = new ArrayList<>();
    public static final ArrayList onlineCards = new ArrayList<>();
    /**
     * Markers for temporary messages and capacity panels. Each one keeps its elapsed time in
     * scaleX and its lifetime in scaleY. It is final and assigned only in the static block.
     */
    public static final ArrayList timedLabels;
    /**
     * Advisor sprite of the tutorial. showChatMessage places its bubble relative to it, and
     * releaseActive fades it unless asked to keep it.
     */
    public static Sprite advisorSprite = null;
    public static Sprite hoveredButton = null;
    public static Painter switchImage;
    public static Painter spareCanvas = null;
    public static Painter circleImage = null;
    public static Painter octagonImage = null;
    public static Painter triangleImage = null;
    public static Renderer frameTexture;
    public static Renderer arrowTexture;
    public static Renderer arrowFrame;
    /**
     * Access value edited on screen 9, copied from GameEngine.current.state.count. Its high bits
     * drive the upper label and its low four bits the lower one.
     */
    public static int currentSlotValue;
    public static int sideSign;
    /**
     * Step of the finding-opponent dots in menu 256: it runs 1 to 4 and wraps to 0. Menu 256
     * resets it to 0 when built.
     */
    public static int lastCode;
    public static int lastMode;
    /**
     * List index of the top card when button 24 was pressed, computed as its actorId - 4000.
     */
    public static int menuSelection;
    public static int frameCounter = 0;
    /**
     * The gold receive button in menu 1 is added only when more than 15 s have passed since this
     * time.
     */
    public static long lastSearchTime = 0L;
    /**
     * Time of the last request 4 that menu 1 sent; a new one is sent when more than 20 s have
     * passed since it.
     */
    public static long lastFrameTime = 0L;
    /**
     * Layout switch. When set, the arsenal panel shows find-opponent instead of battle N, battle
     * results gain an earnings row, and rounds get the countdown card.
     */
    public static boolean compact;
    /**
     * Backdrop of the 128x128 queue cards drawn by drawUnitCard.
     */
    public static Bitmap unitCardBackground;
    public static String pendingText;
	public static Painter panelImage;
	public static Painter buttonImage;
	public static Renderer titleTexture;
	public static Renderer subtitleTexture;
	public static Sprite selectedSprite;
	public static Renderer overlayTexture;
	public static Sprite hoverSprite;
	public static Painter iconImage;
	public static Sprite gemGroup = null;
	/**
	 * Cup image used as tournament button 61 and drawn beside points on tournament rows and
	 * compact results.
	 */
	public static Renderer cupTexture;
	/**
	 * Reset to 0 by logPurchase.
	 */
	public static float dragOffsetX = 0.0F;
	public static int stateFlags = 0;
	/**
	 * ItemRecords of pending purchases, merged by name and price. saveQueue serializes them,
	 * clears the list and sends them.
	 */
	public static final ArrayList buyLog = new ArrayList<>();
	public static final ArrayList effectList = new ArrayList<>();
	public static final ArrayList labelList = new ArrayList<>();
	public static final ArrayList extraList = new ArrayList<>();
	public static Sprite rightSideFill;
	public static Sprite rightSidePanel;
	public static Painter buttonPainter;
	public static Renderer sendToArsenalButton 			= null;
	public static float cardOffset;
	public static Painter arrowImage;
	public static Painter	headerImage;
	public static Painter	backgroundImage;
	public static int		pageIndex;
	public static Sprite	titleSprite;
	public static Renderer	panelTexture;
	public static Renderer	listTexture;
	public static Renderer	infoTexture;
	public static String	statusText;
	public static Sprite	backSprite;
	/**
	 * Touch position in scene units, set by updateTouchPosition. x is 0 at the screen center and
	 * grows to the right; y is 0 at the center and grows upward. isTouched and the scroll code
	 * read both.
	 */
	public static float touchX;
	public static float touchY;
	public static Renderer	headerTexture	= null;
	public static Renderer	footerTexture	= null;
	public static Renderer	detailTexture	= null;
	public static Renderer	previewTexture	= null;
	public static int		labelState		= 0;
    /**
     * Timer of the dots in menu 256; a dot step happens each time it passes GameFlow.dotInterval.
     */
    public static float offsetX, offsetYInit = 0.f;
    public static Painter lightIcon;
    public static Painter badgeFrame;
    public static Painter buttonFrame;
    public static Painter coinIcon;
    public static Painter energyIcon;
    /**
     * Event of kind 8 whose dialog is open, kept so that the dialog's open button (528) can refer
     * to it.
     */
    public static PlayerInfo pendingNotice;
    /**
     * Level bar of menu 1, created once and reused while it is non-null.
     */
    public static Sprite levelGroup = null;
    public static Sprite leftSideBar;
    // The right-hand energy bar of a battle; leftSideBar is the left one (GameEngine.startRound).
    public static Sprite rightSideBar;
	/**
	 * Batch every sprite made by addSprite, addAnimatedSprite and addStaticSprite draws through.
	 */
	public static SpriteBatch sceneLayer;

	// Lays out one page of up to 35 flag icons as a 7-column grid.
	public static void loadIconPage(int page) {
		// Page 1 covers idList indices 0-34, page 2 covers 35-69 and page 3 covers 70-104.
		int base = (page - 1) * 35;
		// Beyond page 3 the shown code offers no arrow.
		int size = ServerProtocol.idList.size();
		float x = -0.35f;
		float y = 0.3f;

		for (int i = 1; i < 36; i++) {
			int index = i + base - 1;
			// A short last page stops early; for example, 40 ids leave page 2 with five icons.
			if (index >= size) break;

			// The icon shows the flag id stored in the list, not its position, and that id plus
			// 1200 becomes the sprite's actorId.
			int flagId = (Integer) ServerProtocol.idList.get(index);

			// Each icon gets its own 64x64 bitmap filled by the mark. drawFlagMark draws nothing
			// for marks outside 1-108, or while feature bit 2 is clear, and that leaves the icon
			// transparent.
			Painter b = new Painter(2);
			b.createBitmap(64, 64);
			b.clearBitmap();

			drawFlagMark(b, flagId, 0, 0, 64, 64);

			// dirty is true, so the icon's texture is released together with its sprite. Button
			// 1200 ("no shape") sits at the same base, which makes it stand for mark 0.
			addAnimatedSprite(0.095f, 0.095f, x, y, -7.0f, 8192, flagId + 1200,
				GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) b.target), GameRenderer.noLightShader), true, false);

			// Steps of 0.117 give seven columns from x -0.35 to 0.352.
			x += 0.117f;
			// The row wraps after every seventh icon, so 35 icons make five rows from y 0.3 down
			// to -0.24.
			if (i % 7 == 0) {
				y -= 0.13499999f;
				x = -0.35f;
			}
		}
	}

	// Creates or resizes the full-screen background sprite and swaps its texture:
	// 1 shows the banner, 2 the main background.
	public static void setBannerTexture(int type) {
		// The banner is kept across calls; later calls only refit its width to the current aspect
		// ratio.
		Sprite sprite = bannerSprite;
		if (sprite != null) {
			sprite.scaleX = GameRenderer.aspectRatio;
			bannerSprite.updateTransform();
		} else {
			// addStaticSprite does not put the sprite into spriteList, so menu fades and removals
			// never reach the banner.
			bannerSprite = UiRenderer.addStaticSprite(GameRenderer.aspectRatio, 1.0f, 0.0f, 0.0f, 0.0f, GameRenderer.createSprite(null, GameRenderer.noLightShader));
		}

		// Any type other than 1 or 2 keeps the current texture and only updates the width.
		if (type == 1) {
			// The previous texture in slot 0 is released before the new one replaces it.
			TextureLoader.release(bannerSprite.shader.getFirst());
			bannerSprite.shader.put(0, TextureLoader.loadFromResource(R.raw.tex_banner, false));
		} else if (type == 2) {
			TextureLoader.release(bannerSprite.shader.getFirst());
			bannerSprite.shader.put(0, TextureLoader.loadFromResource(R.raw.tex_main_bg, false));
		}
	}

	// Tests whether the touch position lies inside the sprite's bounds.
	public static boolean isTouched(Sprite sprite) {
		if (sprite == null) {
			return false;
		}
		float width = sprite.scaleX;
		// A mirrored sprite with negative scaleX still yields a positive width.
		if (width < 0.0f) {
			width = -width;
		}
		float height = sprite.scaleY;
		int id = sprite.actorId;
		// List cards (actorId 4000-4999) react only in the middle 80% of their height. With a
		// height of 0.235 that is 0.188, just over the 0.185 row step, so two overlapping
		// neighbours cannot both be hit.
		if (id >= 4000 && id < 5000) {
			height *= 0.8f;
		}
		Vec3 position = sprite.position;
		float centerX = position.x;
		float centerY = position.y;
		float touchX = CardRenderer.touchX;
		float halfWidth = width * 0.5f;
		// Both edges are exclusive, so a touch exactly on the border misses.
		if (touchX > centerX - halfWidth && touchX < centerX + halfWidth) {
			float touchY = CardRenderer.touchY;
			float halfHeight = height * 0.5f;
			if (touchY > centerY - halfHeight && touchY < centerY + halfHeight) {
				return true;
			}
		}
		return false;
	}

	// Shows a text message; an existing message with the same id is restarted instead.
	public static void addOrUpdateLabel(int id, float duration, String text, int color) {
		ArrayList list = timedLabels;
		int size = list.size();
		int i2 = 0;
		// update adds deltaTime to scaleX each frame and fades the label out once scaleX passes
		// scaleY.
		for (int i = 0; i < size; i++) {
			Marker entry = (Marker) list.get(i);
			if (entry.kind == id) {
				// Restarting sets the elapsed time to 0 and the lifetime to the new duration, and
				// replays the fade-in in place. The text is not redrawn.
				entry.scaleX = 0.0f;
				entry.scaleY = duration;
				entry.sprite.fadeState = 1;
				return;
			}
		}
		// Push the other regular messages up to make room for the new one.
		for (; i2 < size; i2++) {
			Marker entry = (Marker) list.get(i2);
			// Kinds 100 and above, such as the 200 and 201 panels of setProgressOffset, keep their
			// place.
			if (entry.kind < 100) {
				Sprite sprite = entry.sprite;
				// The 0.12 step is slightly larger than the 0.1 label height, so stacked messages
				// do not overlap.
				sprite.position.y -= 0.120000005f;
				sprite.updateTransform();
			}
		}
		Marker entry = new Marker();
		entry.scaleX = 0.0f;
		entry.scaleY = duration;
		entry.kind = id;
		// Each new label is 0.8 by 0.1 at y 0.3, with flag bit 1 << 20 and actorId 0. It is
		// inserted near the front of spriteList, and its 512x64 texture is owned (dirty) so it is
		// freed with the sprite.
		entry.sprite = addAnimatedSprite(0.8f, 0.1f, 0.0f, 0.3f, -10.0f, 1048576, 0,
			renderTextTexture(null, null, text, 512, 64, color, 38, Paint.Align.CENTER), true, false);
		list.add(entry);
	}

	public static void loadBitmaps() {
		// Runs only while backgroundBitmap is null. Both images are decoded together and kept
		// until resetScene recycles them.
		if (backgroundBitmap == null) {
			backgroundBitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_bg_unit_proto));
			background = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_bg_unit_icon));
		}
	}

	/** Builds the card texture of a shop product. */
	public static Renderer buildProductImage(final int type) {
		// The card is 256x512. The icon backdrop goes first, then the frame over it, and the
		// product picture on top of both.
		Painter canvas = new Painter(2);
		canvas.createBitmap(256, 512);
		canvas.clearBitmap();
		canvas.drawScaledBitmap(background, 14, 16, 228, 189);
		canvas.drawScaledBitmap(backgroundBitmap, 0, 0, 256, 512);
		// Every case except 6 overwrites gem. For priced packs it is the factor that multiplies
		// GameFlow.currencyRate; for coin packs it is the gem cost shown, and case 6 keeps the
		// initial 200.
		int gem = 200;
		Painter icon = null;
		int price;
		boolean paid;
		String note;
		// Cases 1-5 (paid) are gem packs: price holds the gem amount and the money text comes from
		// R.string.currency. Cases 6 and 7 are coin packs: price holds the coin amount and gem the
		// gems they cost.
		switch (type) {
		case 1 :
			icon = loadImage(R.raw.img_gem200);
			canvas.drawScaledBitmap((Bitmap) icon.target, 36, 100, 184, 100);
			paid = true;
			note = null;
			price = 200;
			gem = 1;
			break;
		case 2 :
			icon = loadImage(R.raw.img_gem480);
			canvas.drawScaledBitmap((Bitmap) icon.target, 46, 46, 164, 156);
			note = Engine.activity.getString(R.string.more_20);
			price = 480;
			gem = 2;
			paid = true;
			break;
		case 3 :
			icon = loadImage(R.raw.img_gem1000);
			canvas.drawScaledBitmap((Bitmap) icon.target, 26, 38, 196, 162);
			note = Engine.activity.getString(R.string.more_25);
			gem = 4;
			price = 1000;
			paid = true;
			break;
		case 4 :
			icon = loadImage(R.raw.img_gem2600);
			canvas.drawScaledBitmap((Bitmap) icon.target, 40, 38, 172, 164);
			note = Engine.activity.getString(R.string.more_30);
			gem = 10;
			price = 2600;
			paid = true;
			break;
		case 5 :
			icon = loadImage(R.raw.img_gem5600);
			canvas.drawScaledBitmap((Bitmap) icon.target, 32, 24, 188, 180);
			note = Engine.activity.getString(R.string.more_40);
			gem = 20;
			price = 5600;
			paid = true;
			break;
		case 6 :
			// Coins scale with GameFlow.priceMultiplier; for example, multiplier 5 gives 1000
			// coins for 200 gems.
			price = GameFlow.priceMultiplier * 200;
			icon = loadImage(R.raw.img_c1);
			canvas.drawScaledBitmap((Bitmap) icon.target, 46, 46, 164, 156);
			note = null;
			paid = false;
			break;
		case 7 :
			// With multiplier 5 this is (int)(5*1000*1.2) = 6000 coins for 1000 gems, which is 6
			// per gem against 5 per gem in case 6.
			price = (int) (GameFlow.priceMultiplier * 1000 * 1.2F);
			icon = loadImage(R.raw.img_c2);
			canvas.drawScaledBitmap((Bitmap) icon.target, 32, 24, 188, 180);
			note = Engine.activity.getString(R.string.more_20);
			gem = 1000;
			paid = false;
			break;
		// An unknown type gets no picture and uses the priced layout with zeros.
		default :
			price = 0;
			gem = 0;
			paid = true;
			note = null;
			break;
		}
		// The picture has already been copied onto the card, so its bitmap is recycled at once.
		if (icon != null) {
			icon.recycleBitmap();
		}
		NumberFormat numFormat = numberFormat;

		if (paid) {
			// Casting gem to long keeps the product with currencyRate in long arithmetic; for
			// example, gem 4 at rate 1000 is formatted as "4,000 " before the currency text wraps
			// it.
			StringBuilder pack = new StringBuilder().append(numFormat.format((long) gem * GameFlow.currencyRate)).append(" ");
			String translated = TextUtils.resourceToString(Engine.activity, R.string.currency, pack);
			drawFittedText(canvas, translated, false, 38, 2, Paint.Align.CENTER, 240.0F);
			Painter.setColor(0xFFEEEEEE);
			canvas.drawFilledText(translated, 128.0F, 420.0F);
			// The gem icon sits left of the gem amount, drawn in green at size 54.
			canvas.drawScaledBitmap((Bitmap) gemIcon.target, 50, 230, 40, 40);
			Painter.setGreenColor();
			Painter.setTextStyle(54.0F, true, 0.0f, Paint.Align.LEFT);
			canvas.drawFilledText(numFormat.format(price), 94.0F, 264.0F);
		} else {
			Paint.Align align = Paint.Align.LEFT;
			Painter.setTextStyle(50.0F, true, 0.0f, align);
			Painter.setGreenColor();
			canvas.drawFilledText(String.valueOf(gem), 100.0F, 420.0F);
			canvas.drawScaledBitmap((Bitmap) gemIcon.target, 50, 386, 40, 40);
			canvas.drawScaledBitmap((Bitmap) coinIcon.target, 46, 230, 40, 40);
			Painter.setDefaultColor();
			Painter.setTextStyle(44.0F, true, 0.0f, align);
			canvas.drawFilledText(numFormat.format(price), 86.0F, 260.0F);
		}
		// Packs with a bonus note (2, 3, 4, 5, 7) show it in red at y 340.
		if (note != null) {
			Painter.setTextStyle(40.0F, false, 0.0f, Paint.Align.CENTER);
			Painter.setRedColor();
			canvas.drawFilledText(note, 128.0F, 340.0F);
		}

		return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) canvas.target), GameRenderer.noLightShader);
	}

	/** Draws up to three count badges for the given shape and returns the next y position. */
	public static int drawItemBadges(BackgroundState state, int index, Painter row, int y) {
		Painter icon = getShapeImage(index);
		if (icon != null) {
			// masks holds three counts per shape. Shape index uses masks[index*3],
			// masks[index*3+1] and masks[index*3+2], which are drawn as badge variants 1, 2 and 3.
			int[] c = state.masks;
			int id = index * 3;
			if (c[id] > 0 || c[id + 1] > 0 || c[id + 2] > 0) {
				// The value named y is passed to drawBadge as its x, with 82 or 72 as its y, so
				// badges run left to right. Each badge moves the next position 27 further, and the
				// return value is where the next shape starts.
				int top = y;
				if (c[id + 1] > 0) {
					drawBadge(row, icon, c[id + 1], top, 82, 26, 2);
					y = top + 27;
				}
				if (c[id + 2] > 0) {
					// Example with start 60: all three counts present place variant 2 at 60,
					// variant 3 at 98 and variant 1 at 79, slightly higher (72); the return is
					// 125. With only the first and third counts, variant 3 goes to 79, variant 1
					// to 60, and the return is 106.
					int badgeY = (c[id + 1] > 0) ? top + 38 : ((c[id] > 0) ? top + 19 : top);
					y = badgeY + 27;
					drawBadge(row, icon, c[id + 2], badgeY, 82, 26, 3);
				}
				if (c[id] > 0) {
					int badgeY = (c[id + 1] > 0) ? top + 19 : top;
					drawBadge(row, icon, c[id], badgeY, 72, 26, 1);
					// With no third count, the end of variant 1 decides the return value.
					if (c[id + 2] == 0) {
						return badgeY + 27;
					}
				}
			}
		}
		return y;
	}

	public static void drawFrame(float fx, float fy, int spriteId, int type) {
		// One filter toggle for the arsenal filter screen, labelled by
		// UnitView.describeFlags(type). Style 8 marks a bit already set in flags and style 9 a
		// clear one, as toggleFlag redraws it later.
		Renderer texture = UiRenderer.renderButtonTexture(null, backgroundPainter, UnitView.describeFlags(type), 50, ((flags & type) > 0) ? 8 : 9);
		addAnimatedSprite(0.27f, 0.0675f, fx, fy, -7.0f, 8192, spriteId, texture, true, false);
	}

	/** Shows up to six entries of the list starting at start, or a message when the list is empty. */
	public static void populateList(int type, int start) {
		// The list for a type comes from getListForType; a null list adds nothing.
		ArrayList list = getListForType(type);
		if (list != null) {
			if (list.isEmpty()) {
				// An empty list redraws the matching screen layer instead of adding cards: types
				// 1-8 map to screens 10-17, 9 to 19, 10 to 20 and 11 to 18. An unknown type adds
				// nothing.
				switch (type) {
				case 1 :
					drawScreen(10);
					return;
				case 2 :
					drawScreen(11);
					return;
				case 3 :
					drawScreen(12);
					return;
				case 4 :
					drawScreen(13);
					return;
				case 5 :
					drawScreen(14);
					return;
				case 6 :
					drawScreen(15);
					return;
				case 7 :
					drawScreen(16);
					return;
				case 8 :
					drawScreen(17);
					return;
				case 9 :
					drawScreen(19);
					return;
				case 10 :
					drawScreen(20);
					return;
				case 11 :
					drawScreen(18);
					return;
				default :
					break;
				}
			} else {
				// Loaded lazily and kept until releaseItems recycles it, so every card built
				// afterwards can draw on it.
				if (rowBackground == null) {
					rowBackground = loadImage(R.raw.img_bg_lb);
				}
				// A list starting at index 0 puts its first card at y 0.33. Any other start puts
				// the first card at 0.515, above the visible top.
				float y = start == 0 ? 0.33F : 0.515F;
				// At most six cards are created here; scrollItems adds the others as the list
				// scrolls.
				int end = start + 6;
				if (end > list.size()) {
					end = list.size();
				}
				int rankBase = 1;
				// Only these list types add ServerProtocol.extraCount to the displayed rank.
				if (type == 1 || type == 9) {
					rankBase = 1 + ServerProtocol.extraCount;
				}
				for (int i = start; i < end; i++) {
					// Card actorIds are 4000 plus the list index; scrollItems and processInput
					// read the index back from them. The flag value 139264 is 0x20000 + 0x2000:
					// the draggable bit that moveDraggables uses, and the screen bit that
					// removeFlagged(1 << 13) fades.
					Sprite sprite = lastItem = addAnimatedSprite(0.94F, 0.235F, 0.0F, y, -5.0F, 139264, i + 4000,
							buildCardTexture(null, (BackgroundState) list.get(i), i + rankBase, type), true, false);
					// lastItem is set on every pass and so ends as the last card; firstItem is set
					// only on the first.
					if (i == start) {
						firstItem = sprite;
					}
					// A step of 0.185 with cards 0.235 tall makes neighbours overlap by 0.05.
					y -= 0.185F;
				}
			}
		}
	}

	/**
	 * Moves the card sprites of entries startIndex to loopCount-1, and their markers, by the same
	 * x offset. An end beyond the list is cut to its size.
	 */
	public static void shiftItems(final ArrayList target, final float horizontalOffset, int startIndex, int loopCount) {
		int size = target.size();
		if (loopCount > size) {
			loopCount = size;
		}
		for (int i = startIndex; i < loopCount; i++) {
			Effect slot = (Effect) target.get(i);
			Sprite sprite = slot.sprite;
			sprite.position.x += horizontalOffset;
			sprite.updateTransform();
			if ((sprite = slot.marker) != null) {
				sprite.position.x += horizontalOffset;
				sprite.updateTransform();
			}
		}
	}

	/**
	 * Flips bit mask in flags and redraws the button found under actorId index: style 9 when the
	 * bit is now clear, 8 when it is now set. resetSprite first sets the pulse bit, so update
	 * pulses the button. For example, flags 16 with mask 16 clears the bit and draws style 9. A
	 * missing button leaves flags unchanged.
	 */
	public static void toggleFlag(int index, int mask) {
		Sprite sprite = findActorByType(index);
		if (sprite == null) {
			return;
		}
		resetSprite(sprite);
		if ((flags & mask) > 0) {
			flags &= ~mask;
			UiRenderer.renderButtonTexture(sprite.shader, backgroundPainter, UnitView.describeFlags(mask), 50, 9);
		} else {
			flags |= mask;
			UiRenderer.renderButtonTexture(sprite.shader, backgroundPainter, UnitView.describeFlags(mask), 50, 8);
		}
	}
	/**
	 * Opens numbered screen id: it records id in phase, plays sound 2, paints the screen's static
	 * layer with drawScreen, then adds the infoCard panel and the screen's buttons. The buttons
	 * get actorIds that processInput later resolves. Unknown ids get only the drawing.
	 */
	public static void showScreen(int id)
	{
		// phase must be set before drawScreen, because the cost screens compare it with maxLevel.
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
			// Panels with flag 0x102000 carry both bit 20 and the screen bit 0x2000;
			// removeFlagged(1 << 13) fades them with the other screen sprites.
			addAnimatedSprite(0.75f,0.75f,0,0,-6, 0x102000, -1, infoCard, false, false);
			// maxLevel is set only after drawScreen. The first drawing of a cost screen therefore
			// shows just its title and requests the data, and a later drawScreen with the same
			// phase draws the values.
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
			default: texId = 1000; break;
			}
			// Accept goes right of center and cancel (1000) left.
			UiRenderer.addAnimatedSprite(0.27f,0.0675f,0.16f,-0.29f,-7,0x2000, texId, upgradeButton, false, false);
			addAnimatedSprite(0.27f,0.0675f,-0.16f,-0.29f,-7,0x2000, 1000, cancelButton, false, false);
		}
		break;
		case 3:
		{
			addAnimatedSprite(0.8f,0.8f, 0,0,-6, 0x102000, -1, infoCard, false, false);
			
			float x = -0.285f;float y = 0.23f;
			// 24 color swatches, each a 64x64 rounded square filled with palette color i, under
			// actorIds 1101-1124.
			for (int i=1;i<25; i++)
			{
				Bitmap b= Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
				Canvas c= new Canvas(b);
				b.eraseColor(0);
				// Painter.paint is shared; its style is set to FILL here and left that way for
				// later draws.
				int color = Painter.paletteColor(i);
				Painter.paint.setColor(color);
				RectF rect = new RectF(2,2,62, 62);
				Painter.paint.setStyle(Paint.Style.FILL);
				c.drawRoundRect(rect, 10, 10, Painter.paint);
				UiRenderer.addAnimatedSprite(0.09f,0.09f,x,y, -7, 0x2000, i+1100, GameRenderer.createSprite(TextureLoader.createFromBitmap(b), GameRenderer.noLightShader), true, false);
				x+=0.115f;
				// The row wraps after every sixth swatch, giving rows at y 0.23, 0.10, -0.03 and
				// -0.16.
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
			// List screens get a grey backdrop at z -4.5 behind the panel at z -6, so the rows (z
			// -5) sit between the two.
			addAnimatedSprite(0.95f,0.82f, 0,0.032f,-4.5f,0x2000, 0, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_bg_grey, false), GameRenderer.noLightShader), true, false);
			addAnimatedSprite(1.01f,1.01f,0,0,-6, 0x2000, -1, infoCard, false, false);
			if (id == 10 || id == 19)
			{
				// Screen 10 offers top players (1008) and tournament screen 19 offers 1032; 11 and
				// 20 offer my rank with 1009 and 1033.
				int idTitle = id == 10 ? 1008 : 1032;
				UiRenderer.addAnimatedSprite(0.27f,0.0675f,0.17f,-0.415f,-7,0x2000, idTitle, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.top_players), 50, 1), true,false);	
			}
			else
			{
				int idTitle = id == 11 ? 1009 : 1033;
				UiRenderer.addAnimatedSprite(0.27f,0.0675f,0.17f,-0.415f,-7,0x2000, idTitle, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.my_rank), 50, 1), true,false);	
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
				// Button 1060 (top buyers) is on screen 17 and 1061 (top sellers) on 18;
				// resolveMenuAction accepts both unless a request is pending.
				UiRenderer.addAnimatedSprite(0.27f,0.0675f,0.17f,-0.415f,-7,0x2000, 1060, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.top_buyers), 50, 1), true,false);	
			}
			else
			{
				UiRenderer.addAnimatedSprite(0.27f,0.0675f,0.17f,-0.415f,-7, 0x2000, 1061, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.top_sellers), 50, 1), true,false);	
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
			// Friend and request lists (12-16) offer only cancel, centered.
			addAnimatedSprite(0.27f,0.0675f,0.0f,-0.415f,-7,0x2000,1000, cancelButton, false, false);
		}
		break;
		case 36:
		{
			// Game menu: sound toggle (1036) and music toggle (1037), which resolveMenuAction
			// passes straight to dispatchAction (result 0).
			addAnimatedSprite(0.5f,0.5f,0,0,-6, 0x102000, -1, infoCard, false, false);
			addAnimatedSprite(0.12f,0.12f,-0.1f,0.1f,-7,0x2000,1036, createSoundToggle(), true, false);
			addAnimatedSprite(0.12f,0.12f,0.1f,0.1f,-7,0x2000,1037, getMusicIcon(), true, false);
			// Resign (1035) appears only above level 3.
			if (GameEngine.current.level > 3) {
				UiRenderer.addAnimatedSprite(0.27f,0.0675f,0,-0.05f,-7,0x2000,1035, UiRenderer.renderButtonTexture(null, buttonFrame, Engine.activity.getString(R.string.resign), 50, 1), true,false);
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
				// layoutMode records which of the three shape pages is shown.
				layoutMode = 1;
				loadIconPage(1);
				// 29+6 is one full page of 35 ids, so the next arrow (1003) appears only when a
				// second page exists.
				if (ServerProtocol.idList.size() > 29+6)
				{
					addAnimatedSprite(0.08f,0.08f,0.34f,-0.38f,-7,mod,1003, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_next, false), GameRenderer.noLightShader), true, false);
				}
			}
			else if (id == 5)
			{
				layoutMode = 2;
				loadIconPage(2);
				// More than 70 ids means a third page exists, reached through arrow 1050.
				if (ServerProtocol.idList.size() > 70)
				{
					addAnimatedSprite(0.08f,0.08f,0.34f,-0.38f,-7,mod,1050, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_next, false), GameRenderer.noLightShader), true, false);
				}
				Sprite backArrow = addAnimatedSprite(0.08f,0.08f,0.22f,-0.38f,-7,mod,1004, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_next, false), GameRenderer.noLightShader), true, false);
				// Rotating the same arrow texture by pi makes it point back.
				backArrow.rotation = 3.1416f;
				backArrow.updateTransform();
			}
			else
			{
				layoutMode = 3;
				loadIconPage(3);				
				Sprite backArrow = addAnimatedSprite(0.08f,0.08f,0.22f,-0.38f,-7,mod,1003, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_next, false), GameRenderer.noLightShader), true, false);
				backArrow.rotation = 3.1416f;
				backArrow.updateTransform();
			}
			addAnimatedSprite(0.27f,0.0675f,-.28f,-0.38f,-7,mod,1000, cancelButton, false, false);
			// Button 1200 stands for mark 0, since page icons use markId + 1200.
			UiRenderer.addAnimatedSprite(0.27f,0.0675f,0,-0.38f,-7,mod,1200, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.no_shape), 50, 1), true,false);
			
		}
			break;
		case 38:
			addAnimatedSprite(0.9f,0.9f,0,0,-6, 0x102000, -1, infoCard, false, false);
			// Info menu: logo (1057) and both toggles (1036, 1037) go straight to dispatchAction.
			// Terms, contact and introduce (1051-1053) do the same, while rate (1054) and gift
			// code (1056) are accepted unless a request is pending.
			addAnimatedSprite(0.22f,0.22f,-0.25f,-0.1f,-7,0x2000,1057, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_ns_logo, false), GameRenderer.noLightShader), true, false);
			addAnimatedSprite(0.12f,0.12f,0.05f,-0.1f,-7,0x2000,1036, createSoundToggle(), true, false);
			addAnimatedSprite(0.12f,0.12f,0.2f,-0.1f,-7,0x2000,1037, getMusicIcon(), true, false);

			addAnimatedSprite(0.27f,0.0675f,0.26f,-0.35f,-7,0x2000,1000, cancelButton, false, false);
			UiRenderer.addAnimatedSprite(0.27f,0.0675f,0.0f,-0.35f,-7,0x2000,1051, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.terms), 44, 1), true,false);	
			UiRenderer.addAnimatedSprite(0.27f,0.0675f,-0.26f,-0.35f,-7,0x2000,1052, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.contact), 42, 1), true,false);	
			UiRenderer.addAnimatedSprite(0.27f,0.0675f,0.26f,-0.26f,-7,0x2000,1053, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.introduce), 42, 1), true,false);	
			UiRenderer.addAnimatedSprite(0.27f,0.0675f,0.0f,-0.26f,-7,0x2000,1054, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.rate), 42, 1), true,false);	
			UiRenderer.addAnimatedSprite(0.27f,0.0675f,-0.26f,-0.26f,-7,0x2000,1056, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.gift_code), 44, 1), true,false);	

			break;
	
		case 39:
			addAnimatedSprite(0.8f,0.8f,0,0,-6, 0x102000, -1, infoCard, false, false);
			// Rating prompt: action 1055 right and cancel left.
			addAnimatedSprite(0.27f,0.0675f,0.15f,-0.3f,-7,0x2000,1055, actionButton, false, false);
			
			addAnimatedSprite(0.27f,0.0675f,-0.15f,-0.3f,-7,0x2000,1000, cancelButton, false, false);
			break;
		case 40:
			addAnimatedSprite(0.65f,0.65f,0,0,-6, 0x102000, -1, infoCard, false, false);
			// Gift-code result has only a close button, made from the action texture under id
			// 1000.
			addAnimatedSprite(0.27f,0.0675f,0.0f,-0.23f,-7,0x2000,1000, actionButton, false, false);
			break;
		case 7:
			addAnimatedSprite(0.65f,0.65f,0,0,-6, 0x102000, -1, infoCard, false, false);
			// Five filter toggles with ids 1010-1014 for bits 16, 128, 32, 64 and 8.
			// resolveMenuAction returns 0 for 1010-1019, so these go straight to dispatchAction.
			drawFrame(-0.14f,0.18f,1010,16);
			drawFrame(0.14f,0.18f,1011,128);
			drawFrame(-0.14f,0.08f,1012,32);
			drawFrame(0.14f,0.08f,1013,64);
			drawFrame(0,-0.02f,1014,8);
			
			UiRenderer.addAnimatedSprite(0.27f,0.0675f,0.14f,-0.23f,-7,0x2000,1006,UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.apply_2), 50, 1), true,false);
			addAnimatedSprite(0.27f,0.0675f,-0.14f,-0.23f,-7,0x2000,1000, cancelButton, false, false);
			break;
		case 9:
		{
			// Works on a copy of the access value until apply (1020) is pressed.
			currentSlotValue = GameEngine.current.state.count;
			addAnimatedSprite(0.7f,0.7f,0,0,-6, 0x102000, -1, infoCard, false, false);
			Renderer nextTex = GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_next, false), GameRenderer.noLightShader);
			// The upper label (-8) shows the value's high bits and the lower one (-9) its low four
			// bits.
			UiRenderer.addAnimatedSprite(0.4f,0.1f,0,0.11f,-7,0x2000,-8, createAccessLabel(null, currentSlotValue, false), true, false);
			// Arrows 1021-1024 change the two parts. resolveMenuAction returns 0 for them, so each
			// press is dispatched at once.
			addAnimatedSprite(0.075f,0.075f,0.18f,0.11f,-7,0x2000,1021, nextTex, false, false);
			Sprite prevTop = addAnimatedSprite(0.075f,0.075f,-0.18f,0.11f,-7,0x2000,1022, nextTex, false, false);
			prevTop.rotation = 3.1416f;
			prevTop.updateTransform();
			UiRenderer.addAnimatedSprite(0.4f,0.1f,0,-0.11f,-7,0x2000,-9, createAccessLabel(null, currentSlotValue, true), true, false);
			addAnimatedSprite(0.075f,0.075f,0.18f,-0.11f,-7,0x2000,1023, nextTex, false, false);
			Sprite prevBottom = addAnimatedSprite(0.075f,0.075f,-0.18f,-0.11f,-7,0x2000,1024, nextTex, true, false);
			prevBottom.rotation = 3.1416f;
			prevBottom.updateTransform();
			UiRenderer.addAnimatedSprite(0.27f,0.0675f,0.15f,-0.27f,-7,0x2000,1020, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.apply_2), 50, 1), true,false);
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
			if (GameEngine.playerState.range > 0)
			{
				// The -23 sprite starts 1.7 tall and shrinks at 2.4 per unit of smoothedDelta
				// until it reaches vMax. update sets its opacity to 1 + (vMax - scaleY) * uMax,
				// which with these values goes from 0 at 1.7 to 1 at 0.16.
				Sprite rewardLabel = UiRenderer.addSprite(1.8f,1.7f,-0.24f,-0.15f,-7,0x2000,-23, renderTextTexture(null, scorePainter, String.valueOf(GameEngine.current.gems), 128, 128, 0xffcccccc, 60, Paint.Align.CENTER), true);
				// Starts invisible; update brings the opacity in as the label shrinks.
				rewardLabel.shader.lightColor[0] = 0;
				rewardLabel.vMax = 0.16f;
				rewardLabel.uMax = 1.0f / (rewardLabel.scaleY - 0.16f);
			}
			UiRenderer.addAnimatedSprite(0.27f,0.0675f,0,-0.3f,-7,0x2000,1026, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.next), 50, 1), true,false);
		}
		break;
		case 24:
		{
			addAnimatedSprite(0.8f,0.8f,0,0,-6, 0x2000, -1, infoCard, false, false);
			if (GameEngine.playerState.range > 0)
			{
				// Same shrink-in as screen 23, from 1.8 down to 0.19, with uMax = 1 / 1.61.
				Sprite rewardLabel = addSprite(0.9f,1.8f,-0.24f,0.2f,-7,0x2000,-23, createBonusTexture(), true);
				rewardLabel.shader.lightColor[0] = 0;
				rewardLabel.vMax = 0.19f;
				rewardLabel.uMax = 1.0f / (rewardLabel.scaleY - 0.19f);
				GameFlow.playSoundIndex(10);
			}
			// In game state 4 the screen closes with the action button (1000) instead of return
			// (1027).
			if (GameRenderer.gameState == 4)
			{
				addAnimatedSprite(0.27f,0.0675f,0,-0.3f,-7,0x2000,1000, actionButton, false, false);
				break;
			}
			UiRenderer.addAnimatedSprite(0.27f,0.0675f,0,-0.3f,-7,0x2000,1027, UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.return_), 50, 1), true,false);
		}
		break;
		case 31:
		case 33:
		{
			// As with the cost screens, maxLevel is set after drawScreen, so screen 33 first shows
			// only its title and requests its values.
			maxLevel = id;
			addAnimatedSprite(0.7f, 0.7f, 0,0,-6, 0x102000, -1, infoCard, false, false);
			addAnimatedSprite(0.27f,0.0675f,0,-0.27f,-7,0x2000,1000, actionButton, false, false);

			
			break;
		}
		case 29:
		case 30: {
			addAnimatedSprite(1,1,0,0,-6, 0x102000, -1, infoCard, false, false);
			// Tournament rewards panels (29, 30) use the whole panel size and close with the
			// action button.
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
				// Only the background screen (35) also gets the back button 1038.
				addAnimatedSprite(0.27f,0.0675f,0.17f,-0.415f,-7,0x2000,1038, backButtonWidget, false, false);
			}
			
			break;
		default:
			break;
		}
	}

	// the bonus graphic of screen 24: the round's reward, drawn tall for the shrinking -23 sprite
	public static Renderer createBonusTexture()
	{
		// For example, a range of 25 gives "+25", drawn 128x256 so that it fits the tall sprite.
		return renderTextTexture(null, scorePainter, "+" + GameEngine.playerState.range, 128, 256, 0xffcccccc, 60, Paint.Align.CENTER);
	}

	// shifts every sprite flagged as draggable (0x20000) by the given offset
	public static void moveDraggables(float dx, float dy)
	{
		// Used by clampScroll for vertical list scrolling and by menus 4 and 512 for drags;
		// sprites without bit 0x20000 stay put.
		ArrayList list = spriteList;
		int size = list.size();
		for (int i = 0; i < size; i++)
		{
			Sprite sprite = (Sprite) list.get(i);
			if ((sprite.flagBits & 0x20000) > 0)
			{
				Vec3 pos = sprite.position;
				pos.x += dx;
				pos.y += dy;
				sprite.updateTransform();
			}
		}
	}

	// enlarges and lifts entries the closer they are to the horizontal center
	public static void layoutSliders(ArrayList list)
	{
		int size = list.size();
		for (int i = 0; i < size; i++)
		{
			Effect entry = (Effect) list.get(i);
			Sprite icon = entry.sprite;
			// Only settled sprites (fadeState 3) are laid out, so cards still fading in or out
			// keep their animated scale.
			if (icon.fadeState == 3)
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
				// grow runs from 0.3 at x 0 down to 0 at |x| 0.6 or more. For example, x 0.2 gives
				// grow 0.2, y 0.085 and scale 1.2.
				float grow = (0.6f - dist) * 0.5f;
				pos.y = 0.15f * grow + 0.055f;
				float scale = grow + 1.0f;
				// uMax and vMax keep the base size from addAnimatedSprite, so the scale never
				// compounds from frame to frame.
				icon.scaleX = icon.uMax * scale;
				icon.scaleY = icon.vMax * scale;
				icon.updateTransform();
				Sprite caption = entry.marker;
				if (caption != null)
				{
					// The caption follows its card, 0.25 times the scale below it; its size
					// changes only once it has settled.
					caption.position.y = entry.sprite.position.y - 0.25f * scale;
					if (caption.fadeState == 3)
					{
						caption.scaleX = caption.uMax * scale;
						caption.scaleY = caption.vMax * scale;
						caption.updateTransform();
					}
				}
			}
		}
	}

	/**
	 * Paints and shows a dialog: title, wrapped prompt, optional price row, and one to three
	 * buttons with the given textures and actorIds. processInput handles only ids 500-999 while
	 * phase is -1, and removeFlagged(1 << 12) closes the dialog and restores the phase saved here.
	 * Every sprite here carries bit 0x1000.
	 */
	public static void drawPurchaseDialog(String buildingName, String prompt, float imageSize, float promptTextSize, int price, Renderer buy1Tex, int action1, Renderer buy2Tex, int action2, Renderer buy3Tex, int action3)
	{
		// If a purchase dialog is already open, its bit-12 sprites are dropped before this
		// one replaces it.
		if (phase == -1)
		{
			dropFlaggedSprites(1 << 12);
		}
		GameFlow.playSoundIndex(3);	
		dialogCanvas.clearBitmap();
		// The dialog's side bars are tinted red, while drawScreen tints them green or red.
		dialogCanvas.drawTintedBitmap((Bitmap)sideBarImage.target, 10, 390, 48, 278, 0xffff3030);
		dialogCanvas.drawTintedBitmap((Bitmap)sideBarImage.target, 970, 390, 48, 278, 0xffff3030);
		dialogCanvas.drawScaledBitmap(backgroundScene.getFirst().getBitmap(), 0,0,1024,1024);
		
		dialogCanvas.setRedColor();
		float deltaX = 0;
		dialogCanvas.setTextStyle(70, false, 0, Paint.Align.CENTER);
		dialogCanvas.drawFilledText(buildingName, 512, 64);
		dialogCanvas.setTextStyle(promptTextSize, false, 0, Paint.Align.CENTER);
		// drawWrappedText returns the number of lines, which places the cost row below the prompt.
		int lineCount = drawWrappedText(dialogCanvas, prompt, 820, 512, 220, (int)(1.5f*promptTextSize));
		// A price of zero hides the cost row. A positive price uses gemIcon in green. A negative
		// price uses coinIcon and prints its absolute value.
		if (price != 0)
		{
			// For example, two lines at text size 90 put the cost row at 1.6*90*2 + 220 = 508.
			float h = 1.6f*promptTextSize*lineCount + 220;
			dialogCanvas.setTextStyle(promptTextSize, false, 0, Paint.Align.LEFT);
			dialogCanvas.setColor(0xffddddDD);
			dialogCanvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.cost, new StringBuilder(), " :"), 630, h);
			if (price > 0)
			{
				dialogCanvas.drawScaledBitmap((Bitmap)gemIcon.target, 324,(int)h-50, 60, 60);
				dialogCanvas.setGreenColor();
				dialogCanvas.drawFilledText(numberFormat.format(price), 390, h);
			}
			else
			{
				dialogCanvas.drawScaledBitmap((Bitmap)coinIcon.target, 324,(int)h-50, 60, 60);
				dialogCanvas.setDefaultColor();
				dialogCanvas.drawFilledText(numberFormat.format(-price), 390, h);				
			}
		}

		// The same bitmap serves every dialog; refreshing uploads this painting.
		dialogTexture.getFirst().refreshTexture();
		float mult = imageSize * 0.7f;
		// Panel actorId 0 at z -12 sits in front of screens (z -6 and -7) so the dialog covers
		// them.
		addAnimatedSprite(mult, mult,0,0,-12,0x101000,0, dialogTexture,false,false);
		
		// Buttons sit 0.24 of imageSize below the center.
		float startY = imageSize * -0.24f;
		float startX;
		// One button is centered. Two sit at ±0.2*mult. Three shrink mult by 0.75 and sit at -0.4,
		// 0 and +0.4 times it; for imageSize 1.0 that is -0.21, 0 and 0.21.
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
				mult *= 0.75f;
				offset = -0.4f;
			}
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

		// lastPhase keeps the screen to return to.
		lastPhase = phase;
		phase = -1;
	}

	/**
	 * Acts as the back control of the current menu. It finds that menu's back button by actorId
	 * and presses it through resolveMenuAction; menus 1 and 256 dispatch an action directly
	 * instead.
	 */
	public static void handlePendingAction() {
		Sprite backButton = null;
		switch(currentMenu)
		{
		case 2:
			backButton = findActorByType(10);break;
		case 4: 
			backButton = findActorByType(50);break;
		case 8: 
		{
			// Menus 8 and 32 share id 18, the panel button that buildPanel adds only while
			// showExtras is set; without it, nothing happens.
			backButton = findActorByType(18);
			
		}
		break;
		case 16:
		{
			backButton = findActorByType(22);
		}
		break;
		case 64:
		{
			backButton = findActorByType(45);
		}
		break;

		case 32: 
			backButton = findActorByType(18);
			break;
		case 128:
			// Ids 10, 50, 22, 45, 51 and 73 are the back buttons that buildMenu adds to menus 2,
			// 4, 16, 64, 128 and 512.
			backButton = findActorByType(51);break;
		// These cases dispatch directly and leave backButton null, so no frame change follows.
		case 1:
			dispatchAction(500);
			break;
		case 256:
			dispatchAction(60);
			break;
		case 512: 
			backButton = findActorByType(73);
			break;
		}
		// A menu value with no matching case does nothing. Only a positive result from
		// resolveMenuAction sets pressedButtonId and switches the sprite to frame 2.
		if (backButton != null && resolveMenuAction(backButton) > 0)
		{
			pressedButtonId = backButton.actorId;
			// Fading the button out leads update to call dispatchAction with pressedButtonId once
			// the fade ends.
			backButton.fadeState = 2;
		}
		

	}

    // Draws the static layer of the given screen into the buffer canvas and refreshes its texture.
    public static void drawScreen(int index) {
        // Drawn on the 1024x1024 screen canvas behind infoCard (the static rowBackground is the list-row image).
        Painter screenCanvas = canvas;
        screenCanvas.clearBitmap();

        // List screens 10-20 and screens 34 and 35 draw a decoded leaderboard backdrop, which is
        // recycled right after it is copied. All other screens use the tinted side bars and
        // backgroundScene.
        if ((index >= 10 && index <= 20) || index == 34 || index == 35) {
            Bitmap bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_bg_lb));
            if (bitmap != null) {
                screenCanvas.drawScaledBitmap(bitmap, 0, 0, 1024, 1024);
                bitmap.recycle();
            }
        } else {
            // the side bars turn red after a lost battle
            int outerColor;
            if (index == 23 && !GameEngine.playerState.isSpecialKind()) {
                outerColor = 0xffff0000;
            } else {
                outerColor = 0xff00ff00;
            }

            // Both side bars come from the same sideBarImage bitmap, at x 10 and x 970. They are
            // drawn before the scene bitmap, so they show only where that bitmap lets them
            // through.
            screenCanvas.drawTintedBitmap((Bitmap) sideBarImage.target, 10, 390, 48, 278, outerColor);
            screenCanvas.drawTintedBitmap((Bitmap) sideBarImage.target, 970, 390, 48, 278, outerColor);
            screenCanvas.drawScaledBitmap(backgroundScene.getFirst().getBitmap(), 0, 0, 1024, 1024);
        }
        switch (index) {
            case 1:
            case 2: {
                String str = null;
                // Screen 1 is the gold mine upgrade and screen 2 the gem mine upgrade; both share
                // the layout and differ in price and stats.
                if (1 == index) {
                    str = Engine.activity.getString(R.string.upgrade_gold);
                    drawCenteredText(str, 60, 64);
                } else {
                    str = Engine.activity.getString(R.string.upgrade_gem);
                    drawCenteredText(str, 60, 64);
                }

                screenCanvas.setTextStyle(74, false, 0, Paint.Align.CENTER);

                String text;
                if (1 == index) {
                    text = Engine.activity.getString(R.string.ask_upgrade_gold_mine);
                } else {
                    text = Engine.activity.getString(R.string.ask_upgrade_gem_mine);
                }
                screenCanvas.drawFilledText(text, 512, 260);
                screenCanvas.setTextStyle(80, false, 0, Paint.Align.LEFT);
                screenCanvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.cost, new StringBuilder(), " :"), 630, 400);

                if (1 == index) {
                    screenCanvas.drawScaledBitmap((Bitmap) gemIcon.target, 324, 350, 60, 60);
                    screenCanvas.setGreenColor();
                    // The gold mine's next level costs squareWithOffset(xp + 1) *
                    // GameFlow.upgradePrice gems, drawn in green next to gemIcon.
                    screenCanvas.drawFilledText(numberFormat.format(GameEngine.squareWithOffset(GameEngine.current.xp + 1) * GameFlow.upgradePrice), 390, 400);
                    drawStats(1, GameEngine.current.xp);
                } else {
                    screenCanvas.setColor(0xffdddddd);
                    screenCanvas.setTextStyle(70, false, 0, Paint.Align.RIGHT);
                    int mul = 0;

                    // The gem mine's price doubles per level: 1, 2, 4 or 8 times currencyRate. A
                    // level outside 1-4 leaves mul at 0, so the amount shown is 0.
                    switch (GameEngine.current.level) {
                        case 1:
                            mul = 1;
                            break;
                        case 2:
                            mul = 2;
                            break;
                        case 3:
                            mul = 4;
                            break;
                        case 4:
                            mul = 8;
                    }

                    // The price is right-aligned at x 460, in the currency text.
                    screenCanvas.drawFilledText(TextUtils.resourceToString(Engine.activity, R.string.currency,
                            new StringBuilder().append(numberFormat.format(mul * GameFlow.currencyRate)).append(" ")), 460, 400);
                    drawStats(2, GameEngine.current.level);
                }
            }
            break;
            case 3: {
                String str = Engine.activity.getString(R.string.select_color);
                drawCenteredText(str, 60, 64);
            }
            break;
            case 4:
            case 5:
            case 37: {
                String str = Engine.activity.getString(R.string.select_shape);
                drawCenteredText(str, 60, 64);
            }
            break;
            case 6: {
                // Cost screens hand the current level to drawCostPanel, which also decides whether
                // to draw or to request values; kind 3 selects the capacity label in drawStats.
                drawCostPanel(Engine.activity.getString(R.string.upgrade_arsenal), Engine.activity.getString(R.string.ask_upgrade_arsenal), GameEngine.current.misses, 3);
            }
            break;
            case 7: {
                String str = Engine.activity.getString(R.string.arsenal_filters);
                drawCenteredText(str, 60, 64);
            }
            break;
            case 8: {
                drawCostPanel(Engine.activity.getString(R.string.upgrade_battle_units), Engine.activity.getString(R.string.ask_upgrade_battle_units), GameEngine.current.speed, 3);
            }
            break;
            case 9: {
                String str = Engine.activity.getString(R.string.settings);
                drawCenteredText(str, 60, 64);

                screenCanvas.setTextStyle(70.0f, false, 0, Paint.Align.CENTER);
                screenCanvas.setRedColor();
                // Screen 9's two section titles sit above the upper (y 240) and lower (y 570)
                // access selectors.
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.for_following), 512, 240);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.for_friendship), 512, 570);
            }
            break;
            case 10:
            case 19: {
                String str = Engine.activity.getString(R.string.my_rank);
                drawCenteredText(str, 54, 48);
            }
            break;
            case 11:
            case 20: {
                String str = Engine.activity.getString(R.string.top_players);
                drawCenteredText(str, 54, 48);
            }
            break;
            case 12: {
                String str = Engine.activity.getString(R.string.followings);
                drawCenteredText(str, 54, 48);
                // "No item" appears only when no request is running and the list is empty, so an
                // empty list during loading shows nothing.
                if ((!ServerProtocol.busy) && (ServerProtocol.followingList.isEmpty())) {
                    screenCanvas.drawFilledText(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 13: {
                String str = Engine.activity.getString(R.string.followers);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.followerList.isEmpty())) {
                    screenCanvas.drawFilledText(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 14: {
                String str = Engine.activity.getString(R.string.follow_reqs);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.followRequestList.isEmpty())) {
                    screenCanvas.drawFilledText(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 15: {
                String str = Engine.activity.getString(R.string.friend_reqs);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.friendRequestList.isEmpty())) {
                    screenCanvas.drawFilledText(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 16: {
                String str = Engine.activity.getString(R.string.friends);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.friendsList.isEmpty())) {
                    screenCanvas.drawFilledText(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 17: {
                String str = Engine.activity.getString(R.string.top_sellers);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.topSellerList.isEmpty())) {
                    screenCanvas.drawFilledText(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 18: {
                String str = Engine.activity.getString(R.string.top_buyers);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.topBuyerList.isEmpty())) {
                    screenCanvas.drawFilledText(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 21: {
                String str = Engine.activity.getString(R.string.help);
                drawCenteredText(str, 60, 64);

                screenCanvas.setTextStyle(80.0f, false, 0, Paint.Align.CENTER);
                screenCanvas.setRedColor();
                // Help text wraps at 880 px, starting at y 200 with 100 px lines.
                drawWrappedText(screenCanvas, Engine.activity.getString(R.string.social_help), 880, 512, 200, 100);
            }
            break;
            case 22: {
                drawCostPanel(Engine.activity.getString(R.string.upgrade_store),
                        Engine.activity.getString(R.string.ask_upgrade_store), GameEngine.current.ownStoreLevel, 3);
            }
            break;
            case 23: {
                String str;
                if (GameEngine.playerState.isSpecialKind()) {
                    str = Engine.activity.getString(R.string.win);
                } else {
                    str = Engine.activity.getString(R.string.lose);
                }
                drawCenteredText(str, 70, 64);

                // drawCampStats draws as many rows as playerState.reload allows; update raises
                // reload and redraws this screen.
                drawCampStats();
            }
            break;
            case 24: {
                String str = Engine.activity.getString(R.string.rank);
                drawCenteredText(str, 70, 64);

                drawRankResult();
            }
            break;
            case 25: {
                // cachedItems.get(selectedIndex) has to be valid here; kinds 4 to 7 choose the
                // hitpoints, damage, range and energy labels.
                drawCostPanel(Engine.activity.getString(R.string.upgrade_unit_hp), Engine.activity.getString(R.string.ask_unit_hp_upgrade), ((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).levelA, 4);
            }
            break;
            case 26: {
                drawCostPanel(Engine.activity.getString(R.string.upgrade_unit_damage), Engine.activity.getString(R.string.ask_unit_damage_upgrade), ((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).levelB, 5);
            }
            break;
            case 27: {
                String str = Engine.activity.getString(R.string.upgrade_unit_range);
                drawCostPanel(str, Engine.activity.getString(R.string.ask_unit_range_upgrade), ((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).levelC, 6);
            }
            break;
            case 28: {
                String str = Engine.activity.getString(R.string.upgrade_unit_energy);
                drawCostPanel(str, Engine.activity.getString(R.string.ask_unit_energy_upgrade), ((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).levelD, 7);
            }
            break;
            case 29:
            case 30: {
                String str = Engine.activity.getString(R.string.rewards);
                drawCenteredText(str, 60, 64);

                // Screen 29 shows the current event and 30 the next one.
                boolean isCurrent = index == 29;
                // Hud.getState() == 0 selects one of two sets of Hud fields for the marks, slots
                // and prize unit below.
                boolean flag = Hud.getState() == 0;
                Hud hud = null;
                if (isCurrent) {
                    hud = GameEngine.currentEvent();
                } else {
                    hud = GameEngine.nextEvent();
                }
                // With no event, only the title is drawn; the break still leads to the texture
                // refresh.
                if (hud == null) {
                    break;
                }

                int titleSize = 46;
                int r0Y = 220;
                int r1Y = 290;
                int leftCol = 100;
                int rightCol = 760;
                int rankCol = 440;

                screenCanvas.setTextStyle(60, false, 0, Paint.Align.LEFT);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.tournament_symbol), 420, 150);

                drawFlagMark(screenCanvas, hud.titleId, 320, 110, 70, 70);

                screenCanvas.setTextStyle(titleSize, false, 0, Paint.Align.RIGHT);
                screenCanvas.setColor(0xffDDDDDD);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.rank_points), leftCol + 140, r0Y);

                screenCanvas.setTextStyle(50, false, 0, Paint.Align.LEFT);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.champion), rightCol, r1Y);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.ranking_2), rightCol, r1Y + 80);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.ranking_3), rightCol, r1Y + 80 + 80);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.ranking_4), rightCol, r1Y + 80 + 80 + 80);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.ranking_5), rightCol, r1Y + 80 + 80 + 80 + 80);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.ranking_6), rightCol, r1Y + 80 + 80 + 80 + 80 + 80);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.ranking_7), rightCol, r1Y + 80 + 80 + 80 + 80 + 80 + 80);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.ranking_8), rightCol, r1Y + 80 + 80 + 80 + 80 + 80 + 80 + 80);

                int smallFlagX = 560;
                int bigFlagX = 700;

                // Marks for the first three rank rows, 80 px apart.
                drawFlagMark(screenCanvas, flag ? hud.gravity : hud.mask, smallFlagX, 290 - titleSize, 70, 70);
                drawFlagMark(screenCanvas, flag ? hud.maskA : hud.xp, smallFlagX, 290 + 80 - titleSize, 70, 70);
                drawFlagMark(screenCanvas, flag ? hud.maskB : hud.dataOffset, smallFlagX, 290 + 80 + 80 - titleSize, 70, 70);

                // Slot badges for the first four rank rows.
                drawSlot(screenCanvas, flag ? hud.snapshotIndex : hud.bonus, bigFlagX, 290 - 40, titleSize);
                drawSlot(screenCanvas, flag ? hud.stats : hud.count, bigFlagX, 290 + 80 - 40, titleSize);
                drawSlot(screenCanvas, flag ? hud.groupId : hud.total, bigFlagX, 290 + 80 + 80 - 40, titleSize);
                drawSlot(screenCanvas, flag ? hud.kind : hud.limit, bigFlagX, 290 + 80 + 80 + 80 - 40, titleSize);

                // Prizes scale with one unit: coins 5000, 3000, 1000, 300, 100, 50, 20 and 10
                // times it, and gems 50 down to 4 times it. For example, unit 2 gives the champion
                // 10,000 coins and 100 gems.
                long prizeUnit = (flag ? hud.delay : hud.duration);
                screenCanvas.setGrayColor();
                screenCanvas.drawFilledText(numberFormat.format(5000L * prizeUnit), leftCol, 290);
                screenCanvas.drawFilledText(numberFormat.format(3000L * prizeUnit), leftCol, r1Y + 80);
                screenCanvas.drawFilledText(numberFormat.format(1000L * prizeUnit), leftCol, r1Y + 80 + 80);
                screenCanvas.drawFilledText(numberFormat.format(300L * prizeUnit), leftCol, r1Y + 80 + 80 + 80);
                screenCanvas.drawFilledText(numberFormat.format(100L * prizeUnit), leftCol, r1Y + 80 + 80 + 80 + 80);
                screenCanvas.drawFilledText(numberFormat.format(50L * prizeUnit), leftCol, r1Y + 80 + 80 + 80 + 80 + 80);
                screenCanvas.drawFilledText(numberFormat.format(20L * prizeUnit), leftCol, r1Y + 80 + 80 + 80 + 80 + 80 + 80);
                screenCanvas.drawFilledText(numberFormat.format(10L * prizeUnit), leftCol, r1Y + 80 + 80 + 80 + 80 + 80 + 80 + 80);

                screenCanvas.setTextStyle(50, true, 0, Paint.Align.LEFT);
                screenCanvas.setGreenColor();
                screenCanvas.drawFilledText(String.valueOf(50L * prizeUnit), rankCol, 290);
                screenCanvas.drawScaledBitmap((Bitmap) gemIcon.target, rankCol - 50, 290 - 34, 40, 40);
                screenCanvas.drawFilledText(String.valueOf(40L * prizeUnit), rankCol, 290 + 80);
                screenCanvas.drawScaledBitmap((Bitmap) gemIcon.target, rankCol - 50, 290 - 34 + 80, 40, 40);
                screenCanvas.drawFilledText(String.valueOf(30L * prizeUnit), rankCol, 290 + 80 + 80);
                screenCanvas.drawScaledBitmap((Bitmap) gemIcon.target, rankCol - 50, 290 - 34 + 80 + 80, 40, 40);
                screenCanvas.drawFilledText(String.valueOf(20L * prizeUnit), rankCol, 290 + 80 + 80 + 80);
                screenCanvas.drawScaledBitmap((Bitmap) gemIcon.target, rankCol - 50, 290 - 34 + 80 + 80 + 80, 40, 40);
                screenCanvas.drawFilledText(String.valueOf(14L * prizeUnit), rankCol, 290 + 80 + 80 + 80 + 80);
                screenCanvas.drawScaledBitmap((Bitmap) gemIcon.target, rankCol - 50, 290 - 34 + 80 + 80 + 80 + 80, 40, 40);
                screenCanvas.drawFilledText(String.valueOf(10L * prizeUnit), rankCol, 290 + 80 + 80 + 80 + 80 + 80);
                screenCanvas.drawScaledBitmap((Bitmap) gemIcon.target, rankCol - 50, 290 - 34 + 80 + 80 + 80 + 80 + 80, 40, 40);
                screenCanvas.drawFilledText(String.valueOf(7L * prizeUnit), rankCol, 290 + 80 + 80 + 80 + 80 + 80 + 80);
                screenCanvas.drawScaledBitmap((Bitmap) gemIcon.target, rankCol - 50, 290 - 34 + 80 + 80 + 80 + 80 + 80 + 80, 40, 40);
                screenCanvas.drawFilledText(String.valueOf(4L * prizeUnit), rankCol, 290 + 80 + 80 + 80 + 80 + 80 + 80 + 80);
                screenCanvas.drawScaledBitmap((Bitmap) gemIcon.target, rankCol - 50, 290 - 34 + 80 + 80 + 80 + 80 + 80 + 80 + 80, 40, 40);
            }
            break;
            case 31: {
                String str = Engine.activity.getString(R.string.caution);
                drawCenteredText(str, 60, 64);

                screenCanvas.setRedColor();
                screenCanvas.setTextStyle(80, false, 0, Paint.Align.CENTER);
                screenCanvas.drawFilledText(Engine.activity.getString(R.string.last_trn_results), 512, 250);

                screenCanvas.setColor(0xffcccccc);
                // A pending value of 1 shows the champion text; any other value shows "index: "
                // followed by the number.
                if (GameEngine.current.pending == 1) {
                    StringBuilder builder = new StringBuilder();
                    TextUtils.appendResource(Engine.activity, R.string.index, builder, ": ");
                    screenCanvas.drawFilledText(TextUtils.resourceToString(Engine.activity, R.string.champion, builder), 512, 400);
                } else {
                    StringBuilder builder = new StringBuilder();
                    TextUtils.appendResource(Engine.activity, R.string.index, builder, ": ");
                    screenCanvas.drawFilledText(builder.append(GameEngine.current.pending).toString(), 512, 400);
                }
                ProfileData profile = GameEngine.current;
                // The reward block shows only when both the gem reward (timer) and the coin amount
                // (width) are positive.
                if (profile.timer > 0 && profile.width > 0) {
                    screenCanvas.setColor(0xff00cc00);
                    screenCanvas.drawFilledText(Engine.activity.getString(R.string.reward), 512, 550);
                    // height is a slot code for drawSlot.
                    drawSlot(screenCanvas, GameEngine.current.height, 350, 490, 64);
                    screenCanvas.setGrayColor();
                    screenCanvas.drawFilledText(numberFormat.format(GameEngine.current.width), 512, 770);

                    screenCanvas.setGreenColor();
                    screenCanvas.setTextStyle(80, true, 0, Paint.Align.LEFT);
                    screenCanvas.drawScaledBitmap((Bitmap) gemIcon.target, 430, 616, 60, 60);
                    screenCanvas.drawFilledText(String.valueOf(GameEngine.current.timer), 500, 670);
                }
            }
            break;
            case 32: {
                String str = Engine.activity.getString(R.string.wall_info);
                drawCostPanel(str, Engine.activity.getString(R.string.ask_wall_upgrade), GameEngine.current.volume, 8);
            }
            break;
            case 33: {
                String str = Engine.activity.getString(R.string.wall_info);
                drawCenteredText(str, 60, 64);
                // Values are drawn only when phase equals maxLevel. Otherwise only the title is drawn
                // and request 18 is sent, so the screen has to be drawn again later to show the
                // values.
                if (phase == maxLevel) {
                    screenCanvas.setTextStyle(80, true, 0, Paint.Align.LEFT);
                    screenCanvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.level, new StringBuilder(), " :"), 680, 320);
                    screenCanvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.resistance, new StringBuilder(), " :"), 680, 540);
                    screenCanvas.setTextStyle(80, true, 0, Paint.Align.RIGHT);
                    screenCanvas.setColor(0xffcccccc);
                    screenCanvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.max,
                            new StringBuilder().append(GameEngine.current.volume).append(" ("), ")"), 440, 320);
                    screenCanvas.drawFilledText(numberFormat.format(ServerProtocol.quotedValue), 440, 540);
                } else {
                    ServerProtocol.requestWithCooldown(18);
                }
            }
            break;
            case 34: {
                String str = Engine.activity.getString(R.string.achievements);
                drawCenteredText(str, 54, 48);

                screenCanvas.setTextStyle(60, false, 0, Paint.Align.CENTER);
                screenCanvas.setColor(0xffcccccc);
                // The two bitCount results are added as ints before " / 50" is appended, because
                // evaluation runs left to right. For example, alpha 0b1011 and claimMaskA 0b1 give
                // "4 / 50".
                screenCanvas.drawFilledText(Integer.bitCount(GameEngine.current.alpha) + Integer.bitCount(GameEngine.current.claimMaskA) + " / 50", 730, 950);
            }
            break;
            case 35: {
                StringBuilder builder = new StringBuilder();
                TextUtils.appendResource(Engine.activity, R.string.background, builder, " ");
                // The title is the background label followed by the number of selectedPlayer.
                String str = builder.append(selectedPlayer.id).toString();
                drawCenteredText(str, 54, 48);
            }
            break;
            case 36: {
                String str = Engine.activity.getString(R.string.game_menu);
                drawCenteredText(str, 100, 64);
            }
            break;
            case 38: {
                String str = Engine.activity.getString(R.string.game_menu);
                drawCenteredText(str, 90, 64);

                if (GameEngine.current.dirty) {
                    screenCanvas.setTextStyle(62, false, 0, Paint.Align.RIGHT);
                    screenCanvas.setRedColor();
                    screenCanvas.drawFilledText(Engine.activity.getString(R.string.uid_header), 940, 180);

                    screenCanvas.setTextStyle(62, false, 0, Paint.Align.LEFT);
                    screenCanvas.setColor(0xff00a000);
                    // substring(1) drops the first character of the name. An empty accountUid
                    // throws StringIndexOutOfBoundsException.
                    screenCanvas.drawFilledText(GameEngine.current.accountUid.substring(1), 48, 180);

                    screenCanvas.setTextStyle(52, false, 0, Paint.Align.RIGHT);
                    screenCanvas.setRedColor();
                    drawWrappedText(screenCanvas, Engine.activity.getString(R.string.uid_comment_1), 880, 940, 260, 64);

                    screenCanvas.setTextStyle(60, false, 0, Paint.Align.RIGHT);
                    screenCanvas.setColor(0xffF00000);
                    drawWrappedText(screenCanvas, Engine.activity.getString(R.string.uid_comment_2), 880, 940, 410, 64);
                }
            }
            break;
            case 39: {
                String str = Engine.activity.getString(R.string.rate);
                drawCenteredText(str, 60, 64);

                int starSize = 100;
                // Shape 1 is drawn five times, 100 px apart from x 262, tinted with palette color
                // 16.
                Painter starBitmap = getShapeImage(1);
                if (starBitmap != null) {
                    screenCanvas.drawTintedBitmap((Bitmap) starBitmap.target, 262, 160, starSize, starSize, Painter.paletteColor(16));
                    screenCanvas.drawTintedBitmap((Bitmap) starBitmap.target, 362, 160, starSize, starSize, Painter.paletteColor(16));
                    screenCanvas.drawTintedBitmap((Bitmap) starBitmap.target, 462, 160, starSize, starSize, Painter.paletteColor(16));
                    screenCanvas.drawTintedBitmap((Bitmap) starBitmap.target, 562, 160, starSize, starSize, Painter.paletteColor(16));
                    screenCanvas.drawTintedBitmap((Bitmap) starBitmap.target, 662, 160, starSize, starSize, Painter.paletteColor(16));
                }
                screenCanvas.setTextStyle(80, false, 0, Paint.Align.CENTER);
                screenCanvas.setRedColor();
                drawWrappedText(screenCanvas, Engine.activity.getString(R.string.rate_comment), 880, 512, 400, 100);
            }
            break;
            case 40: {
                String str = Engine.activity.getString(R.string.gift_code);
                drawCenteredText(str, 70, 64);
                screenCanvas.setTextStyle(76, false, 0, Paint.Align.CENTER);
                screenCanvas.setRedColor();
                drawWrappedText(screenCanvas, Engine.activity.getString(R.string.gift_code_received), 880, 512, 240, 100);

                // Bit 0 of currentType selects coinIcon with the default color. Without it,
                // gemIcon with green is used, and the same color applies to the number drawn
                // after.
                if ((ServerProtocol.currentType & 1) > 0) {
                    screenCanvas.drawScaledBitmap((Bitmap) coinIcon.target, 330, 400, 100, 100);
                    screenCanvas.setDefaultColor();
                } else {
                    screenCanvas.drawScaledBitmap((Bitmap) gemIcon.target, 330, 400, 100, 100);
                    screenCanvas.setGreenColor();
                }

                screenCanvas.setTextStyle(130, false, 0, Paint.Align.LEFT);

                // The received amount is drawn large at x 440, in the color chosen above.
                screenCanvas.drawFilledText(String.valueOf(ServerProtocol.altType), 440, 480);
            }
            break;
            default:
                break;
        }
        // Every case ends here, including the early break of screens 29 and 30, so the screen
        // texture is refreshed on each call.
        infoCard.getFirst().refreshTexture();
    }

    /**
     * Paints a 256x64 value label. colorIndex 1 uses the default color, 2 green and 3 a fixed
     * color; other indexes keep the current paint color. Positive values get "+ ": 5 becomes "+
     * 5", while -3 stays "-3" and 0 stays "0".
     */
    public static Renderer buildBadge(int value, int size, int colorIndex) {
        Painter painter = new Painter(2);
        painter.createBitmap(256, 64);
        painter.clearBitmap();
        if (colorIndex != 1) {
            if (colorIndex != 2) {
                if (colorIndex == 3) {
                    Painter.paint.setColor(-2842813);
                }
            } else {
                Painter.setGreenColor();
            }
        } else {
            Painter.setDefaultColor();
        }
        String text = value > 0 ? "+ " + value : String.valueOf(value);
        drawFittedText(painter, text, true, size, 4, Paint.Align.CENTER, 240.0f);
        painter.drawFilledText(text, 128.0f, 50.0f);
        return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) painter.target), GameRenderer.noLightShader);
    }

    /**
     * Fills the open list screen with cards from index. On screens 10 and 19, -1 means "around my
     * own rank"; on the others it becomes 0.
     */
    public static void handleState(int index) {
        int currentPhase;
        if (index == -1 && (currentPhase = phase) != 10 && currentPhase != 19) {
            index = 0;
        }
        switch (phase) {
            case 10:
                if (index == -1) {
                    // Start the list two entries above the current player's position
                    int pos = GameEngine.indexOfById(GameEngine.current.state.id, ServerProtocol.rankList);
                    int count = ServerProtocol.rankList.size();
                    // Example with 100 ranks: position 50 starts the list at 48. Position 98 is
                    // past count - 4 = 96, so it starts at 94 and shows the last six; a start
                    // below 0 is raised to 0.
                    int start = count - 6;
                    if (pos <= count - 4) {
                        start = pos - 2;
                    }
                    if (start < 0) {
                        start = 0;
                    }
                    index = start;
                }
                populateList(1, index);
                break;
            case 11:
                populateList(2, index);
                break;
            case 12:
                populateList(3, index);
                // The social lists also refresh their count labels in menu 16 (-13 followings, -14
                // followers, -15 friends).
                refreshCounterCard(-13);
                break;
            case 13:
                populateList(4, index);
                refreshCounterCard(-14);
                break;
            case 14:
                populateList(5, index);
                break;
            case 15:
                populateList(6, index);
                break;
            case 16:
                populateList(7, index);
                refreshCounterCard(-15);
                break;
            case 17:
                populateList(8, index);
                break;
            case 18:
                // Screen 18 uses list type 11, matching the empty-list mapping in populateList.
                populateList(11, index);
                break;
            case 19:
                if (index == -1) {
                    int pos = GameEngine.indexOfById(GameEngine.current.state.id, ServerProtocol.tournamentRankList);
                    int count = ServerProtocol.tournamentRankList.size();
                    int start = count - 6;
                    if (pos <= count - 4) {
                        start = pos - 2;
                    }
                    if (start < 0) {
                        start = 0;
                    }
                    index = start;
                }
                populateList(9, index);
                break;
            case 20:
                populateList(10, index);
                break;
        }
        int menu = currentMenu;
        if (menu == 1) {
            // In menu 1 a badge (-16) is added to the social button (21) once when requests are
            // pending and no badge exists yet.
            if ((!ServerProtocol.followRequestList.isEmpty() || !ServerProtocol.friendRequestList.isEmpty()) && findActorByType(-16) == null) {
                Sprite actor = findActorByType(21);
                if (actor != null) {
                    UiRenderer.addBadge(actor, 0.0f, 0.04f, -16);
                    return;
                }
                return;
            }
            return;
        }
        if (menu == 16) {
            // In menu 16 the request badges -17 and -18 fade out once their lists are empty.
            if (ServerProtocol.followRequestList.isEmpty()) {
                setItemState(-17);
            }
            if (ServerProtocol.friendRequestList.isEmpty()) {
                setItemState(-18);
            }
        }
    }

    /**
     * Labels are created lazily for effects that lack one. Both branches set actorId to index
     * + 8500, so the value follows list order after removals.
     */
    public static void updateItemPositions() {
        ArrayList effects = onlineCards;
        int size = effects.size();
        for (int index = 0; index < size; index++) {
            Effect effect = (Effect) effects.get(index);
            Sprite sprite = effect.marker;
            if (sprite == null) {
                String label = String.valueOf(effect.item.level);
                Vec3 pos = effect.sprite.position;
                // New labels show the unit level in button style 7, 0.25 below the card, with flag
                // 64 so they belong to menu 64.
                effect.marker = UiRenderer.addAnimatedSprite(
                    0.23f, 0.0575f, pos.x, pos.y - 0.25f, -2.0f, 64, index + 8500,
                    UiRenderer.renderButtonTexture(null, backgroundPainter, label, 60, 7), true, false);
            } else {
                sprite.actorId = index + 8500;
            }
        }
    }

    /**
     * Releases what the current menu holds before another is built. mode is compared with menu
     * values: from menu 8, mode 64 keeps backgroundBitmap and background, which drawBuildingCard
     * needs.
     */
    public static void resetScene(int mode) {
        // Timed labels fade out for every menu.
        clearDeferredEffects();
        int menu = currentMenu;
        if (menu != 4) {
            if (menu == 8) {
                flushRecords();
                if (mode != 64) {
                    if (backgroundBitmap != null) {
                        backgroundBitmap.recycle();
                        backgroundBitmap = null;
                        // background is recycled but not set to null; loadBitmaps checks only
                        // backgroundBitmap, and decodes both again.
                        background.recycle();
                    }
                    animEnabled = true;
                }
                recycleBitmaps(arsenalCards);
                recycleBitmaps(activeItems);
                return;
            }
            if (menu == 32) {
                flushRecords();
                if (backgroundBitmap != null) {
                    backgroundBitmap.recycle();
                    backgroundBitmap = null;
                    background.recycle();
                }
                recycleBitmaps(storeCards);
                animEnabled = true;
                return;
            }
            if (menu == 64) {
                saveQueue(true);
                recycleBitmaps(onlineCards);
                return;
            }
            if (menu == 128) {
                maxLevel = 0;
                // Menus 4 and 128 clear GameEngine.entities.
                GameEngine.entities.clear();
                return;
            } else if (menu == 512) {
                if (backgroundBitmap != null) {
                    backgroundBitmap.recycle();
                    backgroundBitmap = null;
                    background.recycle();
                }
                // The shop row's end references are dropped with the menu.
                lastItem = null;
                firstItem = null;
                return;
            } else {
                return;
            }
        }
        flushRecords();
        if (mode == 128) {
            // Remembers the y of sprite 9300 in cameraOffsetY.
            Sprite actor = findActorByType(9300);
            if (actor != null) {
                cameraOffsetY = actor.position.y;
            }
        }
        firstItem = null;
        lastItem = null;
        GameEngine.entities.clear();
        if (mode == 1) {
            // IconCache.releaseAll runs only when mode is 1.
            IconCache.releaseAll();
        }
    }

    /**
     * Brings onlineCards in line with the selected store list. Cards of units that are gone are
     * removed, cards whose flags changed are redrawn, and cards for new units are appended.
     */
    public static void syncOnlineList() {
        ArrayList source;
        Sprite anchor = findActorByType(46);
        // Button 46 while not fading out selects the friend store; otherwise the following store
        // is used.
        if (anchor != null && anchor.fadeState != 2) {
            source = GameEngine.friendStoreList;
        } else {
            source = GameEngine.followingStoreList;
        }
        ArrayList effects = onlineCards;
        // Walks backwards so remove(index) does not skip an entry. Each card is expected to have a
        // marker, which updateItemPositions gives it.
        for (int index = effects.size() - 1; index >= 0; index--) {
            Effect effect = (Effect) effects.get(index);
            app.render.Sprite building = effect.item;
            if (GameEngine.findByName(source, building.name, building.id) == null) {
                effect.sprite.fadeState = 2;
                effect.marker.fadeState = 2;
                effects.remove(index);
            }
        }
        clearDeferredEffects();
        int size = source.size();
        if (size == 0) {
            // Empty store: message kind 9 for 3 seconds, and no new cards.
            addOrUpdateLabel(9, 3.0f, Engine.activity.getString(com.novinsheed.mpa3.R.string.online_is_empty), -43691);
            return;
        }
        float nextY;
        int last = effects.size();
        if (last == 0) {
            nextY = 0.0f;
        } else {
            last--;
            // The value named nextY is an x: new cards start 0.45 to the right of the last card.
            nextY = ((Effect) effects.get(last)).sprite.position.x + 0.3f + 0.15f;
        }
        for (int index = 0; index < size; index++) {
            app.render.Sprite item = (app.render.Sprite) source.get(index);
            Effect effect = findUnitByName(effects, item.name, item.id);
            if (effect != null) {
                // Only a change of flags triggers a repaint; the new item replaces the old in any
                // case.
                if (item.flags != effect.item.flags) {
                    drawBuildingCard(effect.sprite.shader, item);
                }
                effect.item = item;
            } else {
                Effect created = new Effect();
                created.item = item;
                created.sprite = UiRenderer.addAnimatedSprite(0.3f, 0.6f, nextY, 0.055f, -1.0f, 64, 0, drawBuildingCard(null, item), true, false);
                created.marker = null;
                effects.add(created);
                nextY += 0.45000002f;
            }
        }
        // Creates labels for new cards and renumbers all labels to 8500 + index.
        updateItemPositions();
    }

    /**
     * Redraws one mine card, fades out its receive button if that button is fading in, and when
     * ServerProtocol.currentType is positive adds a floating -10 badge with that number.
     */
    public static void refreshMineCard(boolean isGemMine) {
        Sprite actor;
        Sprite toggle;
        int type;
        if (isGemMine) {
            actor = gemMineCard;
            toggle = findActorByType(2);
            type = 2;
        } else {
            actor = goldMineCard;
            toggle = findActorByType(1);
            type = 1;
        }
        if (actor != null) {
            drawMineCard(actor.shader, mineCardBackground, isGemMine, null);
            if (toggle != null && toggle.fadeState == 1) {
                toggle.fadeState = 2;
            }
            int count = ServerProtocol.currentType;
            if (count > 0) {
                Vec3 pos = actor.position;
                // The badge sits to the left of the actor by 0.3 of its scaleX and 0.5 in front of
                // it on z. Its colour follows the mine: 1 for gold, 2 for gem.
                Sprite badge = addSprite(
                    0.4f, 0.1f, pos.x - (actor.scaleX * 0.3f), pos.y, pos.z - 0.5f,
                    1048576, -10, buildBadge(count, 54, type), true);
                // alpha is reused as the y at which update starts fading the rising badge, 0.1
                // above where it starts.
                badge.alpha = badge.position.y + 0.1f;
            }
        }
    }


    /** Entry point for touch input while the game runs. */
    public static void processInput() {
        // No touch is handled while any sprite is fading in or out.
        if (hasPendingSprite()) return;
        updateTouchPosition();
        ArrayList list = spriteList;
        int n = list.size();
        int i = 0;
        int t;
        Sprite o; int touchedId;
        if (phase == -1) {
            for (; i < n; i++) {
                o = (Sprite) list.get(i);
                if (o.visible) {
                    touchedId = o.actorId;
                    // Ids 500-999 are the buttons drawPurchaseDialog adds; sprites behind the
                    // dialog are ignored.
                    if (touchedId >= 0 && touchedId >= 500 && touchedId < 1000 && isTouched(o)) {
                        if (resolveMenuAction(o) > 0) {
                            pressedButtonId = o.actorId;
                            float[] m = o.shader.lightColor;
                            // Entries 1-3 of lightColor are raised to 2 to brighten the pressed
                            // button during its fade-out.
                            m[3] = 2.0F; m[2] = 2.0F; m[1] = 2.0F;
                            GameFlow.playSoundIndex(1);
                            // Fades the dialog (bit 12) and restores phase from lastPhase.
                            removeFlagged(1 << 12);
                            return;
                        }
                        // Only the first touched dialog button counts; a result of 0 or less
                        // leaves the dialog open.
                        return;
                    }
                }
            }
            return;
        }
        // popupOpen lasts one call. It is cleared on every path out of this block, hit or miss,
        // and a miss also resets pressedButtonId to 0.
        if (popupOpen) {
            for (int j = 0; j < n; j++) {
                o = (Sprite) list.get(j);
                if (o.visible && o.actorId > 0 && (o.flagBits & 0x10000) > 0 && isTouched(o)) {
                    pressedButtonId = o.actorId;
                    float[] m = o.shader.lightColor;
                    m[3] = 2.0F; m[2] = 2.0F; m[1] = 2.0F;
                    GameFlow.playSoundIndex(1);
                    removeFlagged(1 << 16);
                    // Button 24 also records the list position: menuSelection is the top card's
                    // list index, cameraOffsetY its y. Then the screen sprites (bit 13) fade.
                    if (o.actorId == 24) {
                        lastMode = phase;
                        Sprite topCard = firstItem;
                        if (topCard != null) {
                            menuSelection = topCard.actorId - 4000;
                            cameraOffsetY = topCard.position.y;
                        }
                        removeFlagged(1 << 13);
                    }
                    popupOpen = false;
                    return;
                }
            }
            pressedButtonId = 0;
            removeFlagged(1 << 16);
            popupOpen = false;
            return;
        }
        if (hasPendingSprite()) return;
        boolean m;
        // With a screen open, the touched sprite decides. The panel (-1) absorbs the touch, and
        // ids 1000-4999 are screen controls and list cards.
        if (phase > 0) {
            m = false;
            for (; i < n; i++) {
                o = (Sprite) list.get(i);
                if (o.visible && o.actorId >= -1 && isTouched(o)) {
                    touchedId = o.actorId;
                    if (touchedId >= 1000 && touchedId < 5000) {
                        t = resolveMenuAction(o);
                        if (t > 0) {
                            pressedButtonId = o.actorId;
                            float[] flashColor = o.shader.lightColor;
                            flashColor[3] = 2.0F; flashColor[2] = 2.0F; flashColor[1] = 2.0F;
                            // Accepting a screen control fades the screen; removeFlagged(8192)
                            // also sets phase back to 0.
                            removeFlagged(1 << 13);
                        }
                        else if (t == 0) dispatchAction(o.actorId);
                        GameFlow.playSoundIndex(1);
                        return;
                    }
                    if (touchedId == -1) m = true;
                }
            }
            // If no -1 sprite was touched, gameState is 4 and tutorialStep is 0, pressedButtonId is set
            // to 1000 and removeFlagged(1 << 13) runs as it would for a hit.
            if (!m && !hasPendingSprite() && GameRenderer.gameState == 4) {
                if (GameFlow.tutorialStep != 0) return;
                pressedButtonId = 1000;
                removeFlagged(1 << 13);
                return;
            }
        } else {
            if (!hasPendingSprite()) {
                for (; i < n; i++) {
                    o = (Sprite) list.get(i);
                    // With no screen open, menu sprites with positive ids are tried in spriteList
                    // order.
                    if (o.visible && o.actorId >= 0 && isTouched(o)) {
                        touchedId = o.actorId;
                        if (touchedId > 0) {
                            // Touching a sprite whose fadeState is positive but not 3 ends the
                            // call with no action. Only 3 is resolved, and a positive result sets
                            // it to 2, so later touches on that sprite end the call silently.
                            t = o.fadeState;
                            if (t > 0) {
                                if (t != 3) return;
                                t = resolveMenuAction(o);
                                if (t > 0) {
                                    pressedButtonId = o.actorId;
                                    o.fadeState = 2;
                                }
                                else if (t == 0) {
                                    dispatchAction(o.actorId);
                                }
                                GameFlow.playSoundIndex(1);
                                return;
                            }
                            // Sprites with fadeState 0 go straight to dispatchAction. A result of
                            // zero or less lets the scan continue to later sprites.
                            if (dispatchAction(touchedId) > 0) {
                                GameFlow.playSoundIndex(1);
                                return;
                            }
                        }
                    }
                }
                // Reaching this point means no touched sprite took the touch; with the advisor or
                // a bubble shown, the tutorial moves on.
                if (advisorSprite != null || chatBubble != null) {
                    GameFlow.advanceTutorial();
                }
            }
        }
    }

    /**
     * Builds the side panel of the arsenal (flag 8) or, for any other flag, the store. flag is the
     * flagBits of every sprite here, so removeFlagged(currentMenu) removes the panel with its
     * menu.
     */
    public static void buildPanel(int flag) {
        Renderer switchTex = GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_switch, false), GameRenderer.noLightShader);
        // The panel's right edge lands at aspectRatio/2 - 0.03.
        Vec3 vec3 = UiRenderer.addAnimatedSprite(0.62F, 0.8618F, (GameRenderer.aspectRatio-0.62F)*0.5F-0.03F, -0.05F, -3.0F, flag, -7, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_bg_panel, false), GameRenderer.noLightShader), true, false).position;
        // Rows run downward from 0.33 above the panel center, each step subtracted from f.
        float f = vec3.y + 0.33F;
        if (GameEngine.current.showExtras) UiRenderer.addAnimatedSprite(0.26F, 0.065F, vec3.x+0.13F, f, -4.0F, flag, 18, backButtonWidget, false, false);
        if (flag == 8) {
            if (GameEngine.current.showExtras) UiRenderer.addAnimatedSprite(0.26F, 0.065F, vec3.x-0.13F, f, -4.0F, flag, 44, UiRenderer.renderButtonTexture(null, coinIcon, Engine.activity.getString(R.string.online_store), 44, 1), true, false);
            f-=0.1F;
            // Capacity bars also carry bit 1 << 20.
            int n = flag|(1<<20);
            UiRenderer.addAnimatedSprite(0.47F, 0.05875F, vec3.x + 0.027F, f, -4.0F, n, -5, UiRenderer.renderProgressTexture(null, Engine.activity.getString(R.string.arsenal_capacity), GameEngine.usedCapacity(GameEngine.arsenalList), GameEngine.current.stage, 0), true, false);
            addAnimatedSprite(0.08F, 0.08F, vec3.x-0.235F-0.007F, f, -4.0F, flag, 15, arrowTexture, false, false);
            f-=0.12F;
            Sprite switchRow = addAnimatedSprite(0.48F, 0.06F, vec3.x, f, -4.0F, flag, 0, renderDualLabel(null, switchImage, 52, Engine.activity.getString(R.string.recycle), Engine.activity.getString(R.string.battle), false), true, false);
            Vec3 rowPos = switchRow.position;
            // Knob 16 is parented to the row and rests right (+0.025) with stateWord 1. update
            // slides it while stateWord has bit 0x10 or 0x20, and stores 1 after a slide right or
            // 2 after a slide left.
            Sprite o = addAnimatedSprite(0.075F, 0.052500002F, rowPos.x+0.025F, f, rowPos.z-0.5F, flag, 16, switchTex, true, false);
            o.parent = switchRow;
            o.stateWord = 1;
            f-=0.12F;
            StringBuilder builder = new StringBuilder();
            TextUtils.appendResource(Engine.activity, R.string.class_, builder, " : ");
            String classText = builder.append(UnitView.describeFlags(classFilter)).toString();
            // The class row (17) lists the filter bits by name on a 512x128 label.
            addAnimatedSprite(0.48F, 0.12F, vec3.x, f, -4.0F, flag, 17, drawLabelCard(null, classText, 512, 128, -1466559, 50, Paint.Align.RIGHT), true, false);
            f-=0.18F;
            UiRenderer.addAnimatedSprite(0.47F, 0.05875F, vec3.x + 0.027F, f, -4.0F, n, -6, UiRenderer.renderProgressTexture(null, Engine.activity.getString(R.string.bu_capacity), GameEngine.usedCapacity(GameEngine.battleUnitList), GameEngine.current.hits, 0), true, false);
            // The arrow (19) beside the battle-unit capacity bar (-6) goes with the bar.
            addAnimatedSprite(0.08F, 0.08F, vec3.x-0.235F-0.007F, f, -4.0F, flag, 19, arrowTexture, false, false);
            f-=0.13F;
            // battleButtonImage is only a drawing source, and every use of it must come before battleButtonImage.recycle().
            Painter battleButtonImage = UiRenderer.loadImage(R.raw.img_sp_button);
            // Compact mode offers find opponent (59) instead of battle N (49).
            if (compact) {
                UiRenderer.addAnimatedSprite(0.26F, 0.13F, vec3.x + 0.05F, f, -4.0F, flag, 59, UiRenderer.renderButtonTexture(null, battleButtonImage, Engine.activity.getString(R.string.find_opponent), 50, 6), true, false);
            } else {
                StringBuilder builder1 = new StringBuilder();
                TextUtils.appendResource(Engine.activity, R.string.battle, builder1, " ");
                UiRenderer.addAnimatedSprite(0.26F, 0.13F, vec3.x + 0.05F, f, -4.0F, flag, 49, UiRenderer.renderButtonTexture(null, battleButtonImage, builder1.append(GameEngine.current.state.level).toString(), 60, 6), true, false);
            }
            // Sprite 74 uses the tex_empty_bu picture; resolveMenuAction returns 0 for it.
            UiRenderer.addAnimatedSprite(0.09F, 0.09F, vec3.x-0.17F, f, -4.0F, flag, 74, GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_empty_bu, false), GameRenderer.noLightShader), true, false);
            battleButtonImage.recycleBitmap();
            return;
        }
        // The price rows share this image; it is recycled only after both rows are drawn.
        Painter priceRowImage = UiRenderer.loadImage(R.raw.img_bg_spc);
        UiRenderer.addAnimatedSprite(0.26F, 0.065F, vec3.x-0.13F, f, -4.0F, flag, 48, UiRenderer.renderButtonTexture(null, coinIcon, Engine.activity.getString(R.string.tops), 44, 1), true, false);
        f-=0.1F;
        // Bit 0x20 of profile.flags picks the switch side. When set, the knob sits at +0.025 with
        // stateWord 1. When clear, it sits at -0.025 with stateWord 2 and the left text is highlighted.
        float fX=((GameEngine.current.flags &0x20)>0 ? 0.025F : -0.025F);
        Sprite switchRow = UiRenderer.addAnimatedSprite(0.48F, 0.06F, vec3.x, f, -4.0F, flag, 0, renderDualLabel(null, switchImage, 54, Engine.activity.getString(R.string.closed), Engine.activity.getString(R.string.open_2), (GameEngine.current.flags &0x20)==0), true, false);
        Vec3 rowPos = switchRow.position;
        Sprite o = addAnimatedSprite(0.075F, 0.052500002F, rowPos.x+fX, f, rowPos.z-0.5F, flag, 40, switchTex, true, false);
        o.parent = switchRow;
        o.stateWord = (GameEngine.current.flags &0x20)>0 ? 1 : 2;
        f-=0.1F;
        UiRenderer.addAnimatedSprite(0.47F, 0.05875F, vec3.x + 0.027F, f, -4.0F, flag|(1<<20), -19, UiRenderer.renderProgressTexture(null, Engine.activity.getString(R.string.capacity), GameEngine.usedCapacity(GameEngine.storeUnitList), GameEngine.current.brightness, 0), true, false);
        addAnimatedSprite(0.08F, 0.08F, vec3.x-0.235F-0.007F, f, -4.0F, flag, 39, arrowTexture, false, false);
        f-=0.11F;
        switchRow = addAnimatedSprite(0.48F, 0.06F, vec3.x, f, -4.0F, flag, 0, renderDualLabel(null, switchImage, 48, Engine.activity.getString(R.string.recycle), Engine.activity.getString(R.string.store_target), false), true, false);
        // Knob 43 (recycle or store target) rests right with stateWord 1, like knob 16 on the
        // arsenal panel.
        rowPos = switchRow.position; o = addAnimatedSprite(0.075F, 0.052500002F, rowPos.x+0.025F, f, rowPos.z-0.5F, flag, 43, switchTex, false, false);
        o.parent = switchRow;
        o.stateWord = 1;
        f-=0.13F;
        // The friends price shows (friendsLevel-3)*10 percent, so level 5 gives 20% and level 1
        // gives -20%. The knob x comes from getSlotOffset, and stateWord holds the level with bit 64
        // set (level 4 gives 68).
        switchRow = UiRenderer.addAnimatedSprite(0.48F, 0.12F, vec3.x, f, -4.0F, flag, 41, renderTitleTexture(null, priceRowImage, Engine.activity.getString(R.string.friends_price_inc)+(GameEngine.current.state.masks[0]-3)*10+"%"), true, false);
        // Level 3 puts the knob at the row center, since getSlotOffset(3) is 0. Bit 64 in
        // stateWord makes update's slide step between levels.
        o = UiRenderer.addAnimatedSprite(0.075F, 0.052500002F, getSlotOffset(GameEngine.current.state.masks[0])+switchRow.position.x, f-0.05F, switchRow.position.z-0.5F, flag, -20, switchTex, false, false);
        o.parent = switchRow;
        o.stateWord = GameEngine.current.state.masks[0]|64;
        f-=0.18F;
        // The followers price shows level*10 percent, so level 2 shows 20%.
        switchRow = UiRenderer.addAnimatedSprite(0.48F, 0.12F, vec3.x, f, -4.0F, flag, 42, renderTitleTexture(null, priceRowImage, Engine.activity.getString(R.string.followers_price_inc)+GameEngine.current.state.masks[1]*10+"%"), true, false);
        o = UiRenderer.addAnimatedSprite(0.075F, 0.052500002F, getSlotOffset(GameEngine.current.state.masks[1])+switchRow.position.x, f-0.05F, switchRow.position.z-0.5F, flag, -21, switchTex, false, false);
        o.parent = switchRow;
        o.stateWord = GameEngine.current.state.masks[1]|64;
        priceRowImage.recycleBitmap();
    }

    /**
     * Knob offset for price level 1-5: -0.23, -0.12, 0, 0.12, 0.23. Any other value also maps to
     * 0.
     */
    public static float getSlotOffset(int index) {
        switch (index) {
            case 1:
                return -0.23F;
            case 2:
                return -0.12F;
            case 4:
                return 0.12F;
            case 5:
                return 0.23F;
        }
        return 0;
    }

    /**
     * Builds a 512x128 player plate: backdrop strip, the player's flag icon and, when count is
     * positive, the name. first puts the icon left and the name left-aligned; otherwise the icon
     * goes right and the name is right-aligned.
     */
    public static Renderer createPanelTexture(BackgroundState o, boolean first) {
        Painter painter = new Painter(2);
        painter.createBitmap(512, 128);
        painter.clearBitmap();
        Painter source;
        int iconX, backX;
        int n;
        if (first) {
            source = UiRenderer.loadImage(R.raw.img_bg_pi);
            backX = 122; n = 136; iconX = 2;
        }
        else {
            source = UiRenderer.loadImage(R.raw.img_bg_pio);
            iconX = 382; backX = 6; n = 376;
        }
        painter.drawScaledBitmap((Bitmap) source.target, backX, 11, 384, 68);
        // The strip is copied into the plate, so its source bitmap is recycled right away.
        source.recycleBitmap();
        drawCardIcon(painter, o.firstLevel, o.secondLevel, o.thirdLevel, o.fourthLevel, o.fifthLevel, o.emblem, iconX, 0, 128);
        if (o.count>0) {
            Painter.paint.setColor(-1118482);
            UiRenderer.drawFittedText(painter, o.name, false, 36, 2, first ? Paint.Align.LEFT : Paint.Align.RIGHT, 360.0F);
            painter.drawFilledText(o.name, n, 110.0F);
        }
        Renderer texture = GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) painter.target), GameRenderer.noLightShader);
        float[] items = texture.lightColor;
        // Entries 1-3 of lightColor at 0.8 draw the plate slightly dimmed.
        items[3] = items[2] = items[1] = 0.8F;
        return texture;
    }

    public static int pickRandomId() {
        // The table has 11 entries, indexes 0-10, the range asked for here.
        int items = GameEngine.randomInRange(0, 10);
        int[] randomIds = {1, 2, 3, 4, 7, 9, 11, 12, 13, 15, 16};
        return randomIds[items];
    }

    public static void drawReceiveButton(float y, int flag) {
        // The receive button takes the given actorId, sits 0.047 below y at x -0.2632, and uses
        // flag 139264, so it scrolls with the list cards and fades with the screen.
        addAnimatedSprite(0.22F, 0.055F, -0.2632F, y-0.047000002F, -5.5F,
                139264, flag,
                UiRenderer.renderButtonTexture(null, coinIcon, Engine.activity.getString(R.string.receive), 50, 1), true, false);
    }

    /**
     * Redraws one capacity bar with used and maximum values: 1 is arsenal (-5), 2 battle units
     * (-6), 3 the store (-19). A missing bar or another id does nothing.
     */
    public static void refreshCapacityLabel(int id) {
        Sprite o;
        switch (id) {
            case 1 : {
                o = findActorByType(-5);
                if (o != null) UiRenderer.renderProgressTexture(o.shader, Engine.activity.getString(R.string.arsenal_capacity), GameEngine.usedCapacity(GameEngine.arsenalList), GameEngine.current.stage, 0);
                return;
            }
            case 2 : {
                o = findActorByType(-6);
                if (o != null) UiRenderer.renderProgressTexture(o.shader, Engine.activity.getString(R.string.bu_capacity), GameEngine.usedCapacity(GameEngine.battleUnitList), GameEngine.current.hits, 0);
                return;
            }
            case 3 : {
                o = findActorByType(-19);
                if (o != null) UiRenderer.renderProgressTexture(o.shader, Engine.activity.getString(R.string.capacity), GameEngine.usedCapacity(GameEngine.storeUnitList), GameEngine.current.brightness, 0);
                return;
            }
        }
    }

    /** Access state label from the low or the high four bits: 1 open, 2 on request, other closed. */
    public static Renderer createAccessLabel(Renderer texture, int value, boolean lowBits) {
        int state;
        if (lowBits) state = value & 0xf;
        else state = value >> 4;
        return drawLabelCard(texture,
                state != 1
                ? state != 2 ? Engine.activity.getString(R.string.closed)
                : Engine.activity.getString(R.string.with_request)
                : Engine.activity.getString(R.string.open), 256, 64, -2236963, 38, Paint.Align.CENTER);
    }

    /** Label of a colour button. */
    public static Renderer createColorLabel(int id) {
        // The label is redrawn in place when the button exists, otherwise a new one is made. The
        // style is the color index + 10; for example, secondLevel 4 gives style 14.
        Sprite colorButton; Renderer buttonTexture;
        switch (id) {
            case 1: {
                colorButton = findActorByType(6);
                if (colorButton!=null) buttonTexture = colorButton.shader;
                else buttonTexture = null;
                return UiRenderer.renderButtonTexture(buttonTexture, null, TextUtils.resourceToStringWith(Engine.activity, R.string.color, new StringBuilder(), " 1"), 60, GameEngine.current.state.secondLevel+10);
            }
            case 2: {
                colorButton = findActorByType(7);
                if (colorButton!=null) buttonTexture = colorButton.shader;
                else buttonTexture = null;
                return UiRenderer.renderButtonTexture(buttonTexture, null, TextUtils.resourceToStringWith(Engine.activity, R.string.color, new StringBuilder(), " 2"), 60, GameEngine.current.state.thirdLevel+10);
            }
            case 3: {
                colorButton = findActorByType(8);
                if (colorButton!=null) buttonTexture = colorButton.shader;
                else buttonTexture = null;
                return UiRenderer.renderButtonTexture(buttonTexture, null, TextUtils.resourceToStringWith(Engine.activity, R.string.color, new StringBuilder(), " 3"), 60, GameEngine.current.state.fourthLevel+10);
            }
            case 4: {
                colorButton = findActorByType(69);
                if (colorButton!=null) buttonTexture = colorButton.shader;
                else buttonTexture = null;
                return UiRenderer.renderButtonTexture(buttonTexture, null, TextUtils.resourceToStringWith(Engine.activity, R.string.color, new StringBuilder(), " 4"), 60, GameEngine.current.state.fifthLevel+10);
            }
            default:
                return null;
        }
    }

    /**
     * Field 1 shows status labels with ids 7500+i, and any other value shows power labels with ids
     * 8000+i. Here i is the item's position in storeCards, so ids are renumbered on every call.
     * A label of the other kind, split at 8000, is retired with fadeState 2 and rebuilt. Keeping
     * 7500+i below 8000 needs fewer than 500 items.
     */
    public static void updateItemStates(int field) {
        ArrayList list = storeCards;
        int n = list.size();
        for (int i = 0; i < n; i++) {
            Effect a = (Effect)list.get(i);
            Sprite s = a.marker;
            if (s!=null) {
                // A label of the wrong kind fades and is dropped, so it is rebuilt below.
                if (field==1 && s.actorId>=8000 || field==2&&s.actorId<8000) {
                    s.fadeState=2;
                    a.marker = null;
                }
            }
            if (field==1) {
                if (a.marker==null) {
                    Vec3 vec3 = a.sprite.position;
                    // Status labels come from getStatusLabel(flags) and are not owned (dirty
                    // false).
                    a.marker = UiRenderer.addAnimatedSprite(0.23F, 0.0575F, vec3.x, vec3.y-0.25F, -2.0F, 32, i+7500, UiRenderer.getStatusLabel(a.item.flags), false, true);
                }
                else a.marker.actorId=i+7500;
            } else {
                if (a.marker==null) {
                    // The sell price is (int)(price * GameFlow.sellRate); for example, 1000 at
                    // rate 0.5 gives 500.
                    String priceText = String.valueOf((int) (a.item.price*GameFlow.sellRate));
                    Vec3 vec3 = a.sprite.position;
                    a.marker = UiRenderer.addAnimatedSprite(0.23F, 0.0575F, vec3.x, vec3.y-0.25F, -2.0F, 32, i+8000, UiRenderer.renderButtonTexture(null, coinIcon, priceText, 60, 7), true, true);
                }
                else a.marker.actorId=i+8000;
            }
        }
    }
    /**
     * Paints item's flag icon at size x size into the given texture's bitmap, or into a new one
     * when texture is null.
     */
    public static Renderer renderStyleTexture(Renderer texture, BackgroundState item, int size) {
        Painter painter = new Painter(2);
        if (texture==null) painter.createBitmap(size, size);
        else painter.setBitmap(texture.getFirst().getBitmap());
        painter.clearBitmap();
        drawCardIcon(painter, item.firstLevel, item.secondLevel, item.thirdLevel, item.fourthLevel, item.fifthLevel, item.emblem, 0, 0, size);
        if (texture==null) return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) painter.target), GameRenderer.noLightShader);
        texture.getFirst().refreshTexture();
        return texture;
    }
    /**
     * Draws src into the lower half (y 64-128) of a 512x128 bitmap and the text in red above it,
     * centered at y 44. It creates a texture when none is given and refreshes the given one
     * otherwise.
     */
    public static Renderer renderTitleTexture(Renderer texture, Painter src, String text) {
        Bitmap bitmap; Canvas canvas;
        if (texture==null) {
            bitmap = Bitmap.createBitmap(512, 128, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        } else {
            bitmap = texture.getFirst().getBitmap();
            canvas = new Canvas(bitmap);
        }
        // The bitmap is erased first, so a reused texture loses its old title.
        bitmap.eraseColor(Color.TRANSPARENT);
        Bitmap bitmap2 = (Bitmap) src.target;
        Rect rect2 = new Rect(); rect2.left=0; rect2.right=512;
        rect2.top=64; rect2.bottom=128;
        canvas.drawBitmap(bitmap2,null, rect2, Painter.paint);
        Painter.setRedColor();
        Painter.setTextStyle(40.0F, false, 0.0F, Paint.Align.CENTER);
        Painter.paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, 256.0F, 44.0F, Painter.paint);

        if (texture == null) return GameRenderer.createSprite(TextureLoader.createFromBitmap(bitmap), GameRenderer.noLightShader);
        texture.getFirst().refreshTexture();
        return texture;
    }
    /**
     * Redraws style slots 101 onward, each showing the current flag with firstLevel set to its own
     * pattern and no emblem. The loop stops at the first missing slot, and the player's firstLevel
     * and emblem are restored afterwards.
     */
    public static void refreshStyleSlots() {
        BackgroundState item = GameEngine.current.state;
        int oldIndex = item.firstLevel, oldMode = item.emblem;
        // All previews are drawn without the emblem.
        item.emblem = 0;
        for (int i = 1; i<22; i++) {
            Sprite o = findActorByType(i+100);
            if (o == null) break;
            item = GameEngine.current.state;
            item.firstLevel = i;
            o.shader = renderStyleTexture(o.shader, item, 128);
        }
        item = GameEngine.current.state;
        item.firstLevel = oldIndex; item.emblem = oldMode;
    }

    /** Two-sided switch label.
     * @param isEnabled true highlights the left text
     */
    public static Renderer renderDualLabel(Renderer texture, Painter src, int digits, String text, String text2, boolean isEnabled) {
        Painter painter = new Painter(2);
        if (texture==null) painter.createBitmap(512,64);
        else painter.setBitmap(texture.getFirst().getBitmap());
        painter.clearBitmap();
        // The switch track fills x 191-321; the texts sit left of it (right-aligned at 171) and
        // right of it (left-aligned at 341).
        painter.drawScaledBitmap((Bitmap) src.target, 191, 10, 130, 44);
        if (isEnabled) {
            Painter.setRedColor();
            Painter.setTextStyle(digits, false, 0.0F, Paint.Align.RIGHT);
        }
        else {
            // The side not highlighted is grey and 4 points smaller; for example, 52 versus 48.
            Painter.setColor(-8355712);
            Painter.setTextStyle(digits - 4, false, 0.0F, Paint.Align.RIGHT);
        }
        painter.drawFilledText(text, 171.0F, 40.0F);
        if (!isEnabled) {
            Painter.setRedColor();
            Painter.setTextStyle(digits, false, 0.0F, Paint.Align.LEFT);
        } else {
            Painter.setColor(-8355712);
            Painter.setTextStyle(digits-4, false, 0.0F, Paint.Align.LEFT);
        }
        painter.drawFilledText(text2, 341.0F, 40.0F);
        if (texture == null) return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) painter.target), GameRenderer.noLightShader);
        texture.getFirst().refreshTexture();
        return texture;
    }
    public static void updateCapacityButtons() {
        Sprite capBtn = findActorByType(-2);
        // Preview -2 is redrawn at 256 px from the current appearance.
        if (capBtn != null) renderStyleTexture(capBtn.shader, GameEngine.current.state, 256);
        // y is viewWidth/2 - 1.0. The pending button is added only when pendingCount is above 0,
        // no -4 sprite exists and isStateChanged() holds. It is retired with fadeState 2 when the
        // state is unchanged.
        float y = GameRenderer.aspectRatio*0.5F-0.4F-0.6F;
        boolean changed = isStateChanged();
        Sprite pendingBtn = findActorByType(-4);
        if (pendingBtn != null && !changed) {
            pendingBtn.fadeState = 2;
        }
        else if (GameEngine.current.state.masks[2]> 0 && pendingBtn==null && changed) {
            // The inner condition repeats the branch's own test, so the label shows
            // GameFlow.flagChangePrice.
            UiRenderer.addAnimatedSprite(0.4F, 0.1F, y, -0.25F, -3.0F, 2, -4, UiRenderer.renderButtonTexture(null, null, String.valueOf(isStateChanged() && GameEngine.current.state.masks[2]> 0 ? GameFlow.flagChangePrice : 0), 50, 5), true, false);
        }
    }
    public static Renderer renderTextTexture(Renderer texture, Painter src, String text, int width, int height, int color, int textSize, Paint.Align align) {
        Painter painter = new Painter(2);
        if (texture == null) painter.createBitmap(width, height);
        else painter.setBitmap(texture.getFirst().getBitmap());
        painter.clearBitmap();
        // An optional background is stretched under the text.
        if (src != null) painter.drawScaledBitmap((Bitmap) src.target,0, 0, width, height);
        drawFittedText(painter, text, false, textSize, 2, align, width-4);
        int x;
        // The x anchor follows the alignment with a 2 px margin: center at width/2, left at 2,
        // right at width-2.
        switch (align) {
            case CENTER: {
                x = width/2;
                break;
            }
            case LEFT: {
                x = 2;
                break;
            }
            default: {
                x = width-2;
            }
        }
        // The baseline is 62% down; for height 64 that is y 39.68. The outline is black and 4 px
        // wide.
        painter.drawOutlinedText(text, x, height*0.62F, 4.0F, Color.BLACK, color);
        if (texture == null) return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) painter.target), GameRenderer.noLightShader);
        texture.getFirst().refreshTexture();
        return texture;
    }

	/**
	 * Paints one mine card: title, production per hour, capacity, and either the collectable
	 * amount or the wait until the first unit. When out is given, out[0] receives the collectable
	 * amount, which update uses to decide whether to add the receive button.
	 */
	public static Renderer drawMineCard(Renderer renderer, Painter source, boolean gem, int[] out) {

		Painter canvas = new Painter(2);
		if (renderer == null) {
			canvas.createBitmap(512, 128);
		} else {
			canvas.setBitmap(renderer.getFirst().getBitmap());
		}

		canvas.clearBitmap();
		canvas.drawScaledBitmap((Bitmap) source.target, 0, 0, 512, 128);

		Painter.setRedColor();
		Painter.setTextStyle(32, false, 0, Align.CENTER);

		if (gem) {
			canvas.drawFilledText(Engine.activity.getString(R.string.gem_mine), 256, 22);
		} else {
			canvas.drawFilledText(Engine.activity.getString(R.string.gold_mine), 256, 22);
		}

		Painter.paint.setColor(0xFFE99F41);
		Painter.setTextStyle(26, false, 0, Align.CENTER);

		int perHour;
		if (gem) {
			// The gem mine makes squareWithOffset(level) per hour; the gold mine makes
			// squareWithOffset(xp) times GameFlow.goldRateFactor.
			perHour = GameEngine.squareWithOffset(GameEngine.current.level);
		} else {
			perHour = GameEngine.squareWithOffset(GameEngine.current.xp) * GameFlow.goldRateFactor;
		}
		canvas.drawFilledText(Engine.activity.getString(R.string.production_per_hour) + " : " + perHour, 400, 60);

		// Storage holds GameFlow.storageHours of production; for example, 3 hours at 40 per hour
		// caps at 120.
		int capacity = GameFlow.storageHours * perHour;
		canvas.drawFilledText(Engine.activity.getString(R.string.capacity) + " : " + capacity, 400, 96);

		int produced;
		long elapsedMs;
		long remainingMs;
		if (gem) {
			elapsedMs = ServerProtocol.currentClock() - GameEngine.current.gemCollectTime;
			// Whole units since the last collection, truncated; for example, 90 minutes at 40 per
			// hour gives 60, never more than capacity.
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

		// A positive amount is shown large on the left in place of a timer.
		if (produced > 0) {
			Painter.setTextStyle(54.0F, false, 0, Align.CENTER);
			canvas.drawFilledText(String.valueOf(produced), 90.0F, 70.0F);

		} else {
			if (gem) {
				// Time to the first unit is the collection time plus one unit interval minus now.
				// At 40 per hour the interval is 3600000/40 = 90000 ms.
				remainingMs = GameEngine.current.gemCollectTime + 3600000L / GameEngine.squareWithOffset(GameEngine.current.level) - ServerProtocol.currentClock();
			} else {
				remainingMs = GameEngine.current.startTime + 3600000L / (GameEngine.squareWithOffset(GameEngine.current.xp) * GameFlow.goldRateFactor) - ServerProtocol.currentClock();
			}

			// The wait is shown only while more than a second remains.
			if (remainingMs > 1000) {
				Painter.paint.setColor(0xFFE99F41);
				Painter.setTextStyle(30.0F, false, 0, Align.CENTER);
				canvas.drawFilledText(GameEngine.formatTime(remainingMs), 90.0F, 70.0F);
			}
		}

		if (out != null) {
			out[0] = produced;
		}

		if (renderer == null) {
			Bitmap bitmap = (Bitmap) canvas.target;
			return GameRenderer.createSprite(TextureLoader.createFromBitmap(bitmap), GameRenderer.noLightShader);
		} else {
			renderer.getFirst().refreshTexture();
			return renderer;
		}
	}

	public static Renderer drawLabelCard(Renderer renderer, String text, int width, int height, int color, int textSize, Align align) {
		Painter canvas = new Painter(2);
		if (renderer == null) {
			canvas.createBitmap(width, height);
		} else {
			canvas.setBitmap(renderer.getFirst().getBitmap());
		}

		canvas.clearBitmap();
		// Text size and alignment are set on the shared paint before the anchor is chosen.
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

		// Lines start at y 40 and advance by textSize, wrapped at width - 4.
		drawWrappedText(canvas, text, width - 4, textX, 40, textSize);
		if (renderer == null) {
			return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) canvas.target), GameRenderer.noLightShader);
		} else {
			renderer.getFirst().refreshTexture();
			return renderer;
		}
	}

	/**
	 * Level -20 shows (priceLevel - 3) * 10 percent, so 5 gives 20. Every other slot shows
	 * priceLevel * 10, so 5 gives 50.
	 */
	public static void drawPriceIncrease(Sprite slot, int priceLevel) {
		String label;
		if (slot.actorId == -20) {
			label = Engine.activity.getString(R.string.friends_price_inc) + " %" + (priceLevel - 3) * 10;
		} else {
			label = Engine.activity.getString(R.string.followers_price_inc) + " %" + priceLevel * 10;
		}

		// Stores the count with bit 0x40 set. Bits of priceLevel above 0x3F merge with that bit.
		slot.stateWord = priceLevel | 0x40;
		// The price row image is decoded for this redraw and recycled right after.
		Painter overlay = loadImage(R.raw.img_bg_spc);
		// The knob's parent row holds the title, so its texture is redrawn with the new label.
		renderTitleTexture(slot.parent.shader, overlay, label);
		overlay.recycleBitmap();
	}

	/**
	 * Paints a 256x512 unit card: icon backdrop, captured unit icon, frame, level, count, energy
	 * cost, optional flag emblem and a table of stats. It creates a texture when target is null
	 * and refreshes target otherwise.
	 */
	public static Renderer drawBuildingCard(Renderer target, app.render.Sprite slot) {
		Painter canvas = new Painter(2);
		if (target == null) {
			canvas.createBitmap(256, 512);
		} else {
			canvas.setBitmap(target.getFirst().getBitmap());
		}
		canvas.clearBitmap();
		canvas.drawScaledBitmap(background, 14, 16, 228, 189);
		// The icon capture may be null; when present it is drawn and then recycled.
		Bitmap itemIcon = GameRenderer.captureIcon(slot, true);
		if (itemIcon != null) {
			canvas.drawScaledBitmap(itemIcon, 24, 10, 208, 204);
			itemIcon.recycle();
		}
		canvas.drawScaledBitmap(backgroundBitmap, 0, 0, 256, 512);
		Painter.setTextStyle(42.0F, false, 0.0F, Align.CENTER);
		// The level in the top right uses palette color 18 with a black outline.
		canvas.drawOutlinedText(String.valueOf(slot.level), 210.0F, 50.0F, 3.0F, Color.BLACK, Painter.paletteColor(18));
		Painter.setTextStyle(40.0F, false, 0.0F, Align.LEFT);
		canvas.drawOutlinedText(Engine.activity.getString(R.string.multiplication) + slot.count, 20.0F, 50.0F, 3.0F, Color.BLACK, 0xFFEEEEEE);
		Painter.paint.setColor(0xFFEEB80A);
		canvas.drawScaledBitmap((Bitmap) CardRenderer.energyIcon.target, 14, 160, 34, 34);
		canvas.drawFilledText(String.valueOf(slot.cost), 46.0F, 188.0F);
		int iconKind = slot.levelA;
		// The emblem is drawn only when levelA (the pattern) is positive, in a 64 px box at
		// 170,136.
		if (iconKind > 0) {
			drawCardIcon(canvas, iconKind, slot.levelB, slot.levelC, slot.levelD, slot.levelE, slot.levelF, 170, 136, 64);
		}
		Painter.setTextStyle(34.0F, false, 0.0F, Align.RIGHT);
		Painter.setRedColor();
		// Labels are right-aligned at x 230 and values left-aligned at x 20, with rows 35 px apart
		// from y 248.
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.model, new StringBuilder(), " :"), 230.0F, 248.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.damage, new StringBuilder(), " :"), 230.0F, 283.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.hitpoints, new StringBuilder(), " :"), 230.0F, 318.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.range, new StringBuilder(), " :"), 230.0F, 353.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.speed, new StringBuilder(), " :"), 230.0F, 388.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		canvas.drawOutlinedText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.housing_space, new StringBuilder(), " :"), 230.0F, 423.0F, 1.5F, Color.BLACK, 0xFFF4B44A);
		Painter.setTextStyle(34.0F, false, 0.0F, Align.LEFT);
		canvas.drawOutlinedText(slot.name, 20.0F, 248.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		canvas.drawOutlinedText(String.valueOf(slot.damage), 20.0F, 283.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		canvas.drawOutlinedText(String.valueOf((int) slot.maxHealth), 20.0F, 318.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		canvas.drawOutlinedText(String.valueOf(slot.range), 20.0F, 353.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		canvas.drawOutlinedText(String.valueOf(slot.speed), 20.0F, 388.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		canvas.drawOutlinedText(String.valueOf(slot.level), 20.0F, 423.0F, 1.5F, Color.BLACK, 0xFF00CC00);
		if (target == null) {
			Bitmap bitmap = (Bitmap) canvas.target;
			return GameRenderer.createSprite(TextureLoader.createFromBitmap(bitmap), GameRenderer.noLightShader);
		}
		target.getFirst().refreshTexture();
		return target;
	}

	/**
	 * Paints the 512x256 profile card on bg: title, rank name from the level, and the player name.
	 * Without flags bit 8 the no_name text replaces the name.
	 */
	public static Renderer drawProfileCard(Renderer target, Painter bg) {
		Painter canvas = new Painter(2);
		if (target == null) {
			canvas.createBitmap(512, 256);
		} else {
			canvas.setBitmap(target.getFirst().getBitmap());
		}
		canvas.clearBitmap();
		canvas.drawScaledBitmap((Bitmap) bg.target, 0, 0, 512, 256);
		Painter.setRedColor();
		Painter.setTextStyle(36.0F, false, 0.0F, Align.CENTER);
		canvas.drawFilledText(Engine.activity.getString(R.string.profile), 256.0F, 30.0F);
		Painter.setGrayColor();
		Painter.setTextStyle(28.0F, false, 0.0F, Align.RIGHT);
		canvas.drawFilledText(GameEngine.getRankName(GameEngine.current.state.level), 416.0F, 84.0F);
		Painter.paint.setColor(0xFFEEEEEE);
		// The text size is set for the name even when no_name is drawn instead.
		drawFittedText(canvas, GameEngine.current.state.name, false, 34, 2, Align.RIGHT, 270.0F);
		if ((GameEngine.current.flags & 0b1000) > 0) {
			canvas.drawFilledText(GameEngine.current.state.name, 416.0F, 128.0F);
		} else {
			canvas.drawFilledText(Engine.activity.getString(R.string.no_name), 416.0F, 128.0F);
		}
		if (target == null) {
			return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) canvas.target), GameRenderer.noLightShader);
		} else {
			target.getFirst().refreshTexture();
			return target;
		}
	}

	/**
	 * Paints a 1024x1024 stat sheet in two passes: right-aligned labels, then values. Both passes
	 * skip the same optional rows: hitpoints unless hitpoints is 1, range when kind is 5, and the
	 * energy level unless energy is above 3.
	 */
	public static Renderer drawStatsCard(Renderer target, SpriteTemplate item) {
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
		canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.model, new StringBuilder(), ":"), 730.0F, 50.0F);
		canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.total_level, new StringBuilder(), ":"), 730.0F, 180.0F);
		// With every row present the rows fall at 360 (hitpoints), 490 (damage), 620 (range) and
		// 750 (energy), and the cost row at 930.
		int rowY = 360;
		boolean hasHitLevel = item.hitpoints != 1;
		if (hasHitLevel) {
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.hitpoints_level, new StringBuilder(), ":"), 1020.0F, 360.0F);
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.hitpoints, new StringBuilder(), ":"), 500.0F, 360.0F);
			rowY = 490;
		}
		canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.damage_level, new StringBuilder(), ":"), 1020.0F, rowY);
		canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.damage, new StringBuilder(), ":"), 500.0F, rowY);
		row = rowY + 130.0F;
		if (item.kind != 5) {
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.range_level, new StringBuilder(), ":"), 1020.0F, row);
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.range, new StringBuilder(), ":"), 500.0F, row);
			row += 130.0F;
		}
		boolean hasEnergyLevel = item.energy > 3;
		if (hasEnergyLevel) {
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.energy_level, new StringBuilder(), ":"), 1020.0F, row);
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.energy, new StringBuilder(), ":"), 500.0F, row);
		} else {
			// Without an energy level, the energy label moves to the center column.
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.energy, new StringBuilder(), ":"), 730.0F, row);
		}
		row += 180.0F;
		canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.cost, new StringBuilder(), ":"), 730.0F, row);
		Painter.setTextStyle(60.0F, true, 0.0F, Align.LEFT);
		Painter.setColor(Color.GREEN);
		canvas.drawFilledText(item.name, 200.0F, 50.0F);
		// The total level is levelA + levelB + levelC + levelD.
		canvas.drawFilledText(String.valueOf(item.levelA + item.levelB + item.levelC + item.levelD), 200.0F, 180.0F);
		row = 360;
		hasHitLevel = item.hitpoints != 1;
		NumberFormat format = CardRenderer.numberFormat;
		if (hasHitLevel) {
			canvas.drawFilledText(String.valueOf(item.levelA), 650.0F, 360.0F);
			canvas.drawFilledText(format.format(item.hitpoints), 20.0F, 360.0F);
			row = 490;
		}
		canvas.drawFilledText(String.valueOf(item.levelB), 650.0F, row);
		canvas.drawFilledText(format.format(item.damage), 20.0F, row);
		row += 130.0F;
		if (item.kind != 5) {
			canvas.drawFilledText(String.valueOf(item.levelC), 650.0F, row);
			canvas.drawFilledText(String.valueOf(item.range), 20.0F, row);
			row += 130.0F;
		}
		hasEnergyLevel = item.energy > 3;
		if (hasEnergyLevel) {
			canvas.drawFilledText(String.valueOf(item.levelD), 650.0F, row);
			Painter.paint.setColor(0xFFEEB80A);
			canvas.drawScaledBitmap((Bitmap) CardRenderer.energyIcon.target, 20, (int) (row - 40.0F), 50, 50);
			canvas.drawFilledText(String.valueOf(item.energy), 70.0F, row);
		} else {
			Painter.paint.setColor(0xFFEEB80A);
			canvas.drawScaledBitmap((Bitmap) CardRenderer.energyIcon.target, 200, (int) (row - 40.0F), 50, 50);
			canvas.drawFilledText(String.valueOf(item.energy), 250.0F, row);
		}
		row += 180.0F;
		Painter.setDefaultColor();
		canvas.drawScaledBitmap((Bitmap) CardRenderer.coinIcon.target, 150, (int) (row - 40.0F), 50, 50);
		canvas.drawFilledText(format.format(item.price), 200.0F, row);
		if (target == null) {
			Bitmap bitmap = (Bitmap) canvas.target;
			return GameRenderer.createSprite(TextureLoader.createFromBitmap(bitmap), GameRenderer.noLightShader);
		}
		target.getFirst().refreshTexture();
		return target;
	}

	/**
	 * Writes the remaining time as at most two parts (days, hours, minutes, seconds), joined by
	 * the localized "and", on a 256x128 card.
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
		canvas.drawScaledBitmap((Bitmap) switchImage.target, 0, 0, 256, 128);
		Painter.setColor(0xFFEEEEEE);
		Painter.setTextStyle(36.0F, false, 0.0F, Align.CENTER);
		canvas.drawFilledText(Engine.activity.getString(R.string.remained_time), 128.0F, 48.0F);

		boolean hasPart = false;
		int partCount = 0;
		String andWord = TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.and, new StringBuilder(" "), " ");
		String timeText = "";
		// Example: 90061000 ms is 1 day and 1 hour. Once two parts exist, minutes and seconds are
		// left out.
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
		// Example: 61000 ms gives 1 minute and 1 second. 60000 ms gives only 1 minute, since zero
		// seconds after a part are dropped.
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
				// With no minutes, needSep takes hasPart. 5000 ms then gives "5" plus the second
				// word, and 0 ms gives 0 seconds.
				needSep = hasPart;
			}

			if (partCount != 2) {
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
		canvas.drawFilledText(timeText, 128.0F, 96.0F);
		if (target == null) {
			Bitmap bitmap = (Bitmap) canvas.target;
			return GameRenderer.createSprite(TextureLoader.createFromBitmap(bitmap), GameRenderer.noLightShader);
		}
		target.getFirst().refreshTexture();
		return target;
	}

	/**
	 * Walks backwards so remove(index) does not skip the next sprite. Matching sprites with
	 * fadeState above 0 are kept and set to actorId 0 and fadeState 2. The rest are removed, releasing
	 * their texture first when dirty.
	 */
	public static void dropFlaggedSprites(int mask) {
		ArrayList sprites = CardRenderer.spriteList;
		int index = sprites.size() - 1;
		while (index >= 0) {
			Sprite sprite = (Sprite) sprites.get(index);
			if ((sprite.flagBits & mask) > 0) {
				if (sprite.fadeState > 0) {
					sprite.actorId = 0;
					sprite.fadeState = 2;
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
	 * Redraws the gem or the gold counter with its current amount (style 3 for gems, 2 for gold).
	 * reset first sets the pulse bit, so update pulses it.
	 */
	public static void refreshMineLabels(boolean gem, boolean reset) {
		NumberFormat fmt = CardRenderer.numberFormat;
		if (gem) {
			Sprite slot = CardRenderer.gemGroup;
			if (slot != null) {
				if (reset) {
					UiRenderer.resetSprite(slot);
				}
				UiRenderer.renderButtonTexture(CardRenderer.gemGroup.shader, CardRenderer.resourceBackground, fmt.format(GameEngine.current.gems), 60, 3);
			}
		}

		if (!gem) {
			Sprite slot = CardRenderer.goldGroup;
			if (slot != null) {
				if (reset) {
					UiRenderer.resetSprite(slot);
				}
				UiRenderer.renderButtonTexture(CardRenderer.goldGroup.shader, CardRenderer.resourceBackground, fmt.format(GameEngine.current.gold), 60, 2);
			}
		}
	}

	/**
	 * Adds one unit of item to the battle queue. A card with the same name gets count + 1 and is
	 * redrawn. Otherwise a copy with count 1 is added to battleUnitList, and a new card goes 0.21
	 * right of the last one. Both paths record the change and refresh capacity bar 2.
	 */
	public static void addQueueItem(app.render.Sprite item) {
		ArrayList items = CardRenderer.activeItems;
		// Matches by name only (filter 0), whatever the id.
		Effect existing = CardRenderer.findUnitByName(items, item.name, 0);

		if (existing != null) {
			existing.item.count++;
			drawUnitCard(existing.sprite.shader, existing, false);
			UiRenderer.recordChange(existing.item, 2, 1);
			refreshCapacityLabel(2);
			return;
		}

		app.render.Sprite newSlot = new app.render.Sprite(0);
		// The queue keeps its own copy, so changing its count leaves the source item alone.
		newSlot.copyFrom(item);
		newSlot.count = 1;
		GameEngine.battleUnitList.add(newSlot);
		int size = items.size();
		float pos = 0.0F;
		if (size > 0) {
			pos = ((Effect) items.get(size - 1)).sprite.position.x + 0.19F + 0.02F;
		}
		// Type 8 becomes the card's flagBits, tying it to menu 8, and it is not dimmed.
		addEffect(newSlot, pos, 8);
		recordChange(newSlot, 2, 1);
		refreshCapacityLabel(2);
		// Renumbers the queue cards to 7000 + index.
		CardRenderer.assignItemIds();
	}

	/**
	 * Draws one sprite directly through its batch, with its own shader and transform.
	 */
	public static void drawSprite(Sprite tower) {
		SpriteBatch batch = tower.batch;
		batch.shader = tower.shader;
		batch.projection = tower.transform;
		batch.draw();
	}

	/**
	 * Redraws the shape label from the current state's level; a level of 0 counts as 108.
	 */
	public static Renderer drawShapeCard() {
		Sprite shapeActor = UiRenderer.findActorByType(9);
		Renderer shapeBase = (shapeActor == null) ? null : shapeActor.shader;
		// For example, a level of 0 becomes 108 and is passed to renderButtonTexture as 208. A null base
		// means no type-9 actor was found.
		int shapeLevel = (GameEngine.current.state.level == 0) ? 108 : GameEngine.current.state.level;
		String shapeText = TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.shape, new StringBuilder(), " :");
		return UiRenderer.renderButtonTexture(shapeBase, null, shapeText, 50, shapeLevel + 100);
	}

	/**
	 * Adds an entry to the purchase log, or bumps the count of the entry with the same name and price.
	 */
	public static void logPurchase(String name, int price, int flag) {
		ItemRecord entry;
		// Each purchase resets dragOffsetX to 0.
		dragOffsetX = 0.0F;
		ArrayList list = CardRenderer.buyLog;
		int index = list.size() - 1;
		// Searches from the newest entry; a match on both price and name only increases level,
		// which here counts repeats.
		while (index >= 0) {
			entry = (ItemRecord) list.get(index);
			if (entry.price == price && name.equals(entry.name)) {
				entry.level++;
				return;
			}
			index--;
		}
		entry = new ItemRecord();
		entry.price = price;
		entry.name = name;
		entry.level = 1;
		// flag is stored as index; saveQueue writes it first in each record.
		entry.index = flag;
		list.add(entry);
	}
	
	/**
	 * Paints the 512x256 tournament card and adds or fades its buttons (56-58, 61-65) to match the
	 * state. The states are: locked up to level 10, no events, next event upcoming, event
	 * joinable, running, waiting for results, or finished. Each branch after the lock ends with
	 * reserveSlots, which names the buttons it keeps.
	 */
	public static Renderer renderTournamentImage(Renderer output, Sprite main) {
		Painter painter = new Painter(2);
    	
        if(output==null) painter.createBitmap(512, 256);        
        else {
        	painter.setBitmap(output.getFirst().getBitmap());
        }
        
        painter.clearBitmap();
        
        //draw background
		painter.drawScaledBitmap((Bitmap)tournamentBackground.target, 0, 0, 512, 256);

		
		// At level 10 or below only the unlock note is drawn, and the buttons are left as they
		// are.
		if(GameEngine.current.state.level<=10){
			//not unlocked yet
			Painter.setTextStyle(32, false, 0, Align.CENTER);
			Painter.setColor(0xFFCCCC00);
			
			painter.drawFilledText(Engine.activity.getString(R.string.tournament_unlock_note), 256, 128);
			
			
		} else {
			//look for an event that has not ended yet
			ArrayList ts = GameEngine.stageEvents;
			int size = ts.size();
			boolean hasEvent = false;
			
			if(size!=0){
				long currentTime = ServerProtocol.currentClock();
				int index=0;
				
				//skip ended events
				while(index<size && ((Hud) ts.get(index)).endTime<=currentTime) index++;
				
				// Events count if any has not ended, or if flags bit 1 is set.
				hasEvent = index<size || (GameEngine.current.flags&1)>0;
			}
			
			if(hasEvent){
				Hud currentT = GameEngine.currentEvent();
				Hud next = GameEngine.nextEvent();
				
				if(currentT!=null && (GameEngine.current.flags&1)>0){//tournament started
					
					Painter.setTextStyle(34, false, 0, Align.CENTER);
					Painter.setColor(0xFF00CC00);
					painter.drawFilledText(currentT.getName(), 256, 56);
				
					
					Painter.setTextStyle(54, false, 0, Align.LEFT);
					Painter.paint.setColor(0xFFD49F43);
					painter.drawFilledText(String.valueOf(GameEngine.current.state.altScore), 100, 154);
					
					
					// The cup (61) sits 0.3 left of the card while the player is in a tournament.
					if(findActorByType(61)==null) addAnimatedSprite(0.09f, 0.1f, main.position.x-0.3f, main.position.y , -4, 1, 61, cupTexture, false, false);
					
					// Once the event has ended, the next event's name and its rewards button (65)
					// are shown when a next event exists.
					if(currentT.endTime<ServerProtocol.currentClock()){//event has ended
						if(next!=null){//draw next tournament name
							String nextName = next.getName();
							
							Painter.setTextStyle(28, false, 0, Align.RIGHT);
							Painter.setColor(0xFFCCCCCC);
							painter.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.next, new StringBuilder(), ": "), 480, 204);
							
							
							drawFittedText(painter, nextName, false, 28, 2, Paint.Align.RIGHT, 250);
							Painter.setColor(0xFF00CC00);
							painter.drawFilledText(nextName, 424, 204);
							
							if(findActorByType(65)==null) addAnimatedSprite(0.21f, 0.054f, main.position.x-0.26f, main.position.y-0.11f, -4, 1, 65, rewardsButton, false, false);
							
							
						}
						
						
						Painter.setTextStyle(28, false, 0, Align.CENTER);
						
						Painter.setColor(0xFFEEEE00);
						
						// flags bit 2 means results are in: finished, rank or champion, slot
						// badge, gem and coin rewards. Otherwise the card waits for results, with
						// rewards button 63.
						if((GameEngine.current.flags&2)>0){
							painter.drawFilledText(Engine.activity.getString(R.string.finished), 256, 100);
							
							Painter.setTextStyle(26, false, 0, Align.RIGHT);
							Painter.setColor(0xFFFFFFFF);
							
							if(GameEngine.current.pending==1){
								StringBuilder builder = new StringBuilder();
								TextUtils.appendResource(Engine.activity, R.string.index, builder, ": ");
								painter.drawFilledText(TextUtils.resourceToString(Engine.activity, R.string.champion, builder), 480, 100);
							} else {
								StringBuilder builder = new StringBuilder();
								TextUtils.appendResource(Engine.activity, R.string.index, builder, ": ");
								painter.drawFilledText(builder.append(GameEngine.current.pending).toString(), 480, 100);
							}
							drawSlot(painter, GameEngine.current.height, 348, 80, 26);
							
							Painter.setTextStyle(36, false, 0, Align.LEFT);
							
							// The gem reward (timer) and the coin amount (width) each show only
							// when positive.
							if(GameEngine.current.timer>0){
								Painter.setGreenColor();
								painter.drawFilledText(String.valueOf(GameEngine.current.timer), 430, 154);
								
								painter.drawScaledBitmap((Bitmap)coinIcon.target, 400, 130, 26, 26);
								
							}
							
							if(GameEngine.current.width>0){
								Painter.setGrayColor();
								painter.drawFilledText(numberFormat.format(GameEngine.current.width), 270, 154);
							}
							
							
							//hide unused dynamic items
							reserveSlots(61, 65, 0, 0);
						} else {
							painter.drawFilledText(Engine.activity.getString(R.string.waiting_for_results), 256, 100);
							
							if(findActorByType(63)==null) addAnimatedSprite(0.21f, 0.054f, main.position.x+0.26f, main.position.y+0.05f, -4, 1, 63, rewardsButton, false, false); 
							
							reserveSlots(61, 63, 65, 0);
						}
						
					} else {//event is running
						Painter.setTextStyle(30, false, 0, Align.CENTER);
						Painter.setColor(0xFFCCCC00);
						// A running event shows its remaining time, continue (62) and rewards
						// (63).
						painter.drawFilledText(GameEngine.formatTime(currentT.endTime-ServerProtocol.currentClock()), 256, 100);
						
						if(findActorByType(62)==null) addAnimatedSprite(0.28f, 0.07f, main.position.x, main.position.y-0.12f, -4, 1, 62,
								UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.continue_), 44, 1), true, false);
						
						if(findActorByType(63)==null) addAnimatedSprite(0.21f, 0.054f, main.position.x+0.26f, main.position.y+0.05f, -4, 1, 63, rewardsButton, false, false);
						
						//detach prev button
						reserveSlots(61, 62, 63, 64);
						
						
					}
					
				} else if((currentT!=null && currentT.endTime>=ServerProtocol.currentClock()) || next==null){
					if(currentT!=null){//event can be joined
						//draw event name
						Painter.setTextStyle(28, false, 0, Align.RIGHT);
						Painter.setColor(0xFF00CC00);
						painter.drawFilledText(currentT.getName(), 480, 54);
						
						Painter.setTextStyle(28, false, 0, Align.CENTER);
						Painter.setColor(0xFFCCCC00);
						painter.drawFilledText(GameEngine.formatTime(currentT.endTime-ServerProtocol.currentClock()), 256, 100);
						
						Painter.setTextStyle(26, false, 0, Align.CENTER);
						Painter.paint.setColor(0xFFEEEEEE);
						
						
						
						painter.drawFilledText(Engine.activity.getString(R.string.tournament_note_1), 256, 136);
						painter.drawFilledText(Engine.activity.getString(R.string.tournament_note_2), 256, 162);
						
						
						// A joinable event offers rewards (57) and start (58).
						if(findActorByType(57)==null) addAnimatedSprite(0.2f, 0.05f, main.position.x-0.26f, main.position.y+0.12f, -4, 1, 57,
								UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.rewards), 50, 1), true, false);
						
						
						if(findActorByType(58)==null) addAnimatedSprite(0.28f, 0.07f, main.position.x, main.position.y-0.12f, -4, 1, 58,
								UiRenderer.renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.start), 50, 1), true, false);
						
						//detach prev button
						reserveSlots(57, 58, 0, 0);
					}
					
				} else {//display next event time
					Painter.setTextStyle(26, false, 0, Align.CENTER);
					Painter.setColor(0xFFCCCC00);
					painter.drawFilledText(Engine.activity.getString(R.string.next_tournament), 256, 60);
					
					
					//calculate time remaining for next
					painter.drawFilledText(GameEngine.formatTime(next.startTime-ServerProtocol.currentClock()), 256, 164);
					
				
					Painter.setTextStyle(38, false, 0, Align.CENTER);
					Painter.setColor(0xFF00CC00);
					painter.drawFilledText(next.getName(), 256, 116);	
					
						
					
					if(findActorByType(56)==null) addAnimatedSprite(0.28f, 0.07f, main.position.x, main.position.y-0.12f, -4, 1, 56, rewardsButton, false, false);

					
					//detach prev button
					reserveSlots(56, 0, 0, 0);
					
				}
				
			} else {//no event and no next event
				// No events: three note lines, and every dynamic button fades out.
				int x = 256;
				int y = 90;
			    
				Painter.setTextStyle(30, false, 0, Align.CENTER);
				Painter.setColor(0xFFCCCC00);
				
				painter.drawFilledText(Engine.activity.getString(R.string.no_tournament_note_1), x, y);
				Painter.paint.setColor(0xFFEEEEEE);
				painter.drawFilledText(Engine.activity.getString(R.string.no_tournament_note_2), x, 140);
				painter.drawFilledText(Engine.activity.getString(R.string.no_tournament_note_3), x, 180);
			
				//detach prev button
				reserveSlots(0, 0, 0, 0);
			}
		}
		
		
		
		//convert bitmap to texture
		if(output==null) {
			// A new texture is made only when output is null; otherwise the given one is refreshed
			// and returned.
			output = GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) painter.target), GameRenderer.noLightShader);
			
		} else {
			output.getFirst().refreshTexture();
		}
		

		return output;
	}
	
	/**
	 * Draws the rows of the battle result onto canvas, one more each time update raises
	 * playerState.reload. Rows: camp damage, destroyed count, xp bar, compact earnings, reward
	 * header, level-up coins, victory coins, enemy destroyed, defending camp. Several rows need
	 * isSpecialKind().
	 */
	public static void drawCampStats(){
		int y = compact?190:210;
		// Row step: 72 for a special kind with speed above 0, 80 for other special kinds, 84
		// otherwise.
		final int dy = GameEngine.playerState.isSpecialKind()?(GameEngine.playerState.speed>0?72:80):84;

		UnitStats state = GameEngine.playerState;
		
		if(state.reload>0 && state.isSpecialKind()){//camp damage
			Painter.setTextStyle(60, false, 0, Align.RIGHT);
			Painter.setColor(0xFFFFFFFF);
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.camp_damage, new StringBuilder(), " :"), 920, y);	
			
			Painter.setTextStyle(64, false, 0, Align.CENTER);
			Painter.setColor(0xFFE87800);
			canvas.drawFilledText("% " + state.damage, 200, y);	
			y+=dy;
		}
		
		if(state.reload>1){//destroyed num
			Painter.setTextStyle(60, false, 0, Align.RIGHT);
			Painter.setColor(0xFFFFFFFF);
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.num_destroyed, new StringBuilder(), " :"), 920, y);	
			
			Painter.setTextStyle(64, false, 0, Align.CENTER);
			Painter.setColor(0xFFE87800);
			canvas.drawFilledText(String.valueOf(state.ammo), 200, y);	
			y+=dy;
		}
		
		
		if(state.reload>2){//experience
			// The xp bar (-22) is added once and then survives redraws.
			if(findActorByType(-22)==null){
				// With a level-up (speed > 0) the bar runs from cooldown to health + cooldown;
				// otherwise it runs from lives to health.
				int previous = state.speed>0?state.cooldown:GameEngine.current.lives;
				int current = state.speed>0?GameEngine.current.health+previous:GameEngine.current.health;
				
				float yPos = state.isSpecialKind()?0.1f:0.15f;
				if(compact) yPos += 0.02f;
				
				String icon;
				if(state.isSpecialKind()){
					StringBuilder builder = new StringBuilder();
					TextUtils.appendResource(Engine.activity, R.string.gained_exp, builder, ": ");
					icon = builder.append(state.level).append("+ ").toString();
				} else {
					icon = Engine.activity.getString(R.string.exp);
				}
				Renderer output = UiRenderer.renderProgressTexture(null, icon, current , previous, 0xFF00FF00);
				addAnimatedSprite(0.58f, 0.0725f, 0.f, yPos, -7, 0x102000, -22, output, true, false);
			}
			
			//add gained exp
			int expGap = state.isSpecialKind()?80:120;
			// The bar takes dy plus 80 (special) or 120 rows of space, and 20 more in compact
			// mode.
			y+=dy+expGap;
			
			if(compact) y+=20;
		}
		
		if(compact && state.reload>3){//this level earning
			
			String text = state.cost>0?"+"+state.cost:String.valueOf(state.cost);
			
			if(state.cost>0){
				if(findActorByType(-10)==null){
					// A positive earning also sends up a -10 badge, which update moves upward and
					// fades; alpha holds the y where fading starts.
					Sprite s = UiRenderer.addSprite(0.4f, 0.1f, 0.0f, 0.02f, -7.5f, 1<<20, -10, buildBadge(state.cost, 54, 3), true);
					s.alpha = s.position.y+0.1f;//use for animation
				}
			}
			
			Painter.setTextStyle(90, true, 0, Align.LEFT);
			Painter.paint.setColor(0xFFD49F43);
			
			canvas.drawFilledText(text, 520, y);	
			
			
			
			canvas.drawScaledBitmap(cupTexture.getFirst().getBitmap(), 410, y-90, 90, 110);
			
			
			
			y+=dy+20;
		}
		
		if(state.reload>4){//rewards text
			Painter.setTextStyle(60, true, -0.3f, Align.CENTER);
			Painter.setColor(0xFF00DC00);
			canvas.drawFilledText(Engine.activity.getString(R.string.reward), 512, y);	
			
			y+=dy;
		}
		
		// texCol is the value column for the coin and gem rows. Rows 7-9 need reload above 5, so
		// by then it is 420 after a level-up row or 210 without one.
		int texCol = 0;
		final int margin = 48;
		
		
		
		if(state.reload>5){//level up
			if(state.speed>0){
				Painter.setTextStyle(60, false, 0, Align.RIGHT);
				Painter.setColor(0xFFFFFFFF);
				canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.level_up, new StringBuilder(), " :"), 920, y);	
				
				Painter.setTextStyle(64, false, 0, Align.LEFT);
				Painter.setGreenColor();
				
				texCol = 420;
				canvas.drawScaledBitmap((Bitmap)coinIcon.target, texCol - margin - 10, y - 42, 48, 48);	
				canvas.drawFilledText(String.valueOf(state.speed), texCol, y);
				y+=dy;
			} else {
				texCol = 210;
			}
		}
		
		if(state.reload>6 && !compact && state.isSpecialKind()){//victory rating
			Painter.setTextStyle(60, false, 0, Align.RIGHT);
			Painter.setColor(0xFFFFFFFF);
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.victory, new StringBuilder(), " :"), 920, y);	
			
			Painter.setTextStyle(64, false, 0, Align.LEFT);
			Painter.setGreenColor();
			
			canvas.drawScaledBitmap((Bitmap)coinIcon.target, texCol - margin - 10, y - 42, 48, 48);	
			canvas.drawFilledText(String.valueOf(state.armor), texCol, y);
			
			y+=dy;
		}

		
		final NumberFormat nf = numberFormat;
		
		
		if(state.reload>7){//destroyed amount
			Painter.setTextStyle(60, false, 0, Align.RIGHT);
			Painter.setColor(0xFFFFFFFF);
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.destroying_enemy, new StringBuilder(), " :"), 920, y);	
			
			Painter.setTextStyle(64, false, 0, Align.LEFT);
			Painter.setDefaultColor();
			
			canvas.drawScaledBitmap((Bitmap)gemIcon.target, texCol - margin - 10, y - 42, 48, 48);	
			canvas.drawFilledText(nf.format(state.count), texCol, y);
			
			
			
			y+=dy;
		}
		
		if(state.reload>8 && state.isSpecialKind()){//defending camp
			Painter.setTextStyle(60, false, 0, Align.RIGHT);
			Painter.setColor(0xFFFFFFFF);
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.defending_camp, new StringBuilder(), " :"), 920, y);	
			
			Painter.setTextStyle(64, false, 0, Align.LEFT);
			Painter.setDefaultColor();
			
			canvas.drawScaledBitmap((Bitmap)gemIcon.target, texCol - margin - 10, y - 42, 48, 48);	
			canvas.drawFilledText(nf.format(state.hp), texCol, y);
			
		}
		
	}
	
	/**
	 * Removes every occurrence of actor from spriteList. When the sprite owns its texture (dirty),
	 * the texture is released first and dirty is cleared, so it is not released twice through this
	 * sprite.
	 */
	public static void removeSprite(Sprite actor) {
		for(int i = spriteList.size()-1 ; i >=0;i--){
			Sprite s = (Sprite) spriteList.get(i);
			if(actor==s){
				if(actor.dirty){
					TextureLoader.release(actor.shader.getFirst());
					actor.shader = null;
					actor.dirty = false;
				}
				spriteList.remove(i);
			}
		}
	}
	
	/**
	 * processInput ignores touches, and update skips its menu logic, while this returns true.
	 */
	public static boolean hasPendingSprite(){
		int size = spriteList.size();
		for(int i =0;i<size;i++){
			Sprite s = (Sprite) spriteList.get(i);
			// Fade states 1 and 2 count as pending; any other value does not.
			if(s.fadeState==1 || s.fadeState==2){
				return true;
			}
		}
		return false;
	}

	/**
	 * Numbers queue cards 7000 + index, the range that findDeployableId searches, after cards are
	 * added or removed.
	 */
	public static void assignItemIds() {
		final int len =  activeItems.size();
		for(int i =0;i<len;i++){
			((Effect) activeItems.get(i)).sprite.actorId = 7000+ i;
		}
		
	}
    
    static {
        bannerSprite = null;
        goldGroup = null;
        firstItem = null;
        chatBubble = null;
        handCursor = null;
        rowBackground = null;
        badgeSheet = null;
        backgroundBitmap = null;
        animEnabled = true;
        CardRenderer.frameCounter = 0;
        timedLabels = new ArrayList();
    }
    
    /**
     * Paints a flag icon of size x size at x,y. pattern chooses the layout of tinted regions cut
     * from flagImages[1] (and 2-4 for some patterns). color1 to color4 are palette indexes, flag >
     * 0 adds a mark, and flagImages[0] is laid over everything.
     */
    public static void drawCardIcon(final Painter painter, final int pattern, final int color1, final int color2, final int color3, final int color4, final int flag, final int x, final int y, final int size) {
        switch (pattern) {
            case 1:
            case 8:
            case 16:
            case 17: {
                final float scale = size;
                // Horizontal tri-band. For size 64 the bands are 21, 22 and 21 px tall at y 0, 21
                // and 42; the +1 and +2 overlaps leave no seams.
                final int middle = (int) (0.322F * scale);
                final int band = (int) (0.337F * scale);
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 256, 86, x, y, size, band, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 86, 256, 82, x, y + band, size, middle + 2, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 168, 256, 86, x, y + middle + band + 1, size, band, Painter.paletteColor(color3));
                // Pattern 8 adds two thin stripes in color4; 16 overlays flagImages[4] in color4;
                // 17 adds a vertical band on the left.
                if (pattern == 8) {
                    final int stripe = size / 8;
                    painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 60, 256, 32, x, y + (int) (0.236F * scale), size, stripe, Painter.paletteColor(color4));
                    painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 162, 256, 32, x, y + (int) (scale * 0.635F), size, stripe, Painter.paletteColor(color4));
                    break;
                }
                if (pattern == 16) {
                    painter.drawTintedBitmap((Bitmap) flagImages[4].target, x, y, size, size, Painter.paletteColor(color4));
                    break;
                }
                if (pattern == 17) {
                    painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 88, 256, x, y, band, size, Painter.paletteColor(color4));
                }
                break;
            }
            case 2:
            case 9:
            // Vertical versions of the tri-band: 9 adds thin stripes and 18 adds a top band.
            case 18: {
                final float scale = size;
                final int middle = (int) (0.329F * scale);
                final int band = (int) (0.337F * scale);
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 86, 256, x, y, band, size, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 86, 0, 84, 256, x + band, y, middle + 2, size, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 170, 0, 86, 256, x + middle + band + 1, y, band, size, Painter.paletteColor(color3));
                if (pattern == 9) {
                    final int stripe = size / 8;
                    painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 60, 0, 32, 256, x + (int) (0.236F * scale), y, stripe, size, Painter.paletteColor(color4));
                    painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 162, 0, 32, 256, x + (int) (scale * 0.635F), y, stripe, size, Painter.paletteColor(color4));
                    break;
                }
                if (pattern == 18) {
                    painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 256, 86, x, y, size, band, Painter.paletteColor(color4));
                }
                break;
            }
            // Pattern 3: color1 field, two opposite color2 quarters and a color3 cross.
            case 3: {
                painter.drawTintedBitmap((Bitmap) flagImages[1].target, x, y, size, size, Painter.paletteColor(color1));
                final int half = size / 2;
                final int top = half - size / 64;
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 128, 124, x, y, half, top, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 128, 124, 128, 128, x + half, y + top, half, half, Painter.paletteColor(color2));
                final int crossY = half - size / 9;
                final int thickness = size / 7;
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 100, 256, 36, x, y + crossY, size, thickness, Painter.paletteColor(color3));
                final int crossX = half - size / 8;
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 110, 0, 36, 256, size / 19 + (x + crossX), y, thickness, size, Painter.paletteColor(color3));
                break;
            }
            // Pattern 4: color2 field with two halves of flagImages[2] in color1 and color3.
            case 4: {
                painter.drawTintedBitmap((Bitmap) flagImages[1].target, x, y, size, size, Painter.paletteColor(color2));
                final int half = size / 2;
                painter.drawTintedBitmapRegion((Bitmap) flagImages[2].target, 0, 0, 64, 128, x, y, half, size, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[2].target, 64, 0, 64, 128, x + half, y, half, size, Painter.paletteColor(color3));
                break;
            }
            // Pattern 5: color3 field with stripes at columns 0, 1, 3 and 4 alternating color1 and
            // color2; columns 2 and 5 keep the field color. Pattern 6 is the horizontal version.
            case 5: {
                painter.drawTintedBitmap((Bitmap) flagImages[1].target, x, y, size, size, Painter.paletteColor(color3));
                final int stripe = (int) (size * 0.167F);
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 43, 256, x, y, stripe, size, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 44, 0, 43, 256, x + stripe, y, stripe, size, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 130, 0, 43, 256, stripe * 3 + x, y, stripe, size, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 172, 0, 43, 256, stripe * 4 + x, y, stripe, size, Painter.paletteColor(color2));
                break;
            }
            case 6: {
                painter.drawTintedBitmap((Bitmap) flagImages[1].target, x, y, size, size, Painter.paletteColor(color3));
                final int stripe = (int) (size * 0.167F);
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 256, 43, x, y, size, stripe, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 44, 256, 43, x, y + stripe, size, stripe, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 130, 256, 43, x, stripe * 3 + y, size, stripe, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 172, 256, 43, x, stripe * 4 + y, size, stripe, Painter.paletteColor(color2));
                break;
            }
            // Pattern 7: color1 field, color2 upper half and the flagImages[4] overlay in color3.
            case 7: {
                painter.drawTintedBitmap((Bitmap) flagImages[1].target, x, y, size, size, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 256, 124, x, y, size, size / 2 - size / 64, Painter.paletteColor(color2));
                painter.drawTintedBitmap((Bitmap) flagImages[4].target, x, y, size, size, Painter.paletteColor(color3));
                break;
            }
            case 10:
            case 21: {
                painter.drawTintedBitmap((Bitmap) flagImages[1].target, x, y, size, size, Painter.paletteColor(color1));
                // Patterns 10 and 21: three vertical stripes at 1, 3 and 5 widths of 0.147 size.
                // Pattern 21 draws them all in color2 and adds a top band split in color3 and
                // color4.
                final int stripe = (int) (size * 0.147F);
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 37, 0, 37, 256, x + stripe + 1, y, stripe, size, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 111, 0, 37, 256, stripe * 3 + x, y, stripe, size, Painter.paletteColor((pattern == 10) ? color3 : color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 185, 0, 37, 256, stripe * 5 + x, y, stripe, size, Painter.paletteColor((pattern == 10) ? color4 : color2));
                if (pattern == 21) {
                    final int third = size / 3;
                    final int half = size / 2;
                    painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 128, 86, x, y, half + 2, third, Painter.paletteColor(color3));
                    painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 128, 0, 128, 86, x + half + 1, y, half, third, Painter.paletteColor(color4));
                }
                break;
            }
            case 11: {
                painter.drawTintedBitmap((Bitmap) flagImages[1].target, x, y, size, size, Painter.paletteColor(color1));
                final int stripe = (int) (size * 0.147F);
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 37, 256, 37, x, y + stripe + 1, size, stripe, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 110, 256, 37, x, stripe * 3 + y, size, stripe, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 183, 256, 37, x, stripe * 5 + y, size, stripe, Painter.paletteColor(color4));
                break;
            }
            // Pattern 12: four vertical bands, wide edges (0.26) and narrower inner bands. Pattern
            // 13 is horizontal.
            case 12: {
                final float scale = size;
                final int middle = (int) (0.244F * scale);
                final int edge = (int) (scale * 0.26F);
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 66, 256, x, y, edge, size, Painter.paletteColor(color1));
                final int inner = middle + 2;
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 66, 0, 62, 256, x + edge, y, inner, size, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 128, 0, 62, 256, x + middle + edge + 1, y, inner, size, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 190, 0, 66, 256, middle * 2 + x + edge + 1, y, edge, size, Painter.paletteColor(color4));
                break;
            }
            case 13: {
                final float scale = size;
                final int middle = (int) (0.244F * scale);
                final int edge = (int) (scale * 0.26F);
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 256, 66, x, y, size, edge, Painter.paletteColor(color1));
                final int inner = middle + 2;
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 66, 256, 62, x, y + edge, size, inner, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 128, 256, 62, x, y + middle + edge + 1, size, inner, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 190, 256, 66, x, middle * 2 + y + edge + 1, size, edge, Painter.paletteColor(color4));
                break;
            }
            // Pattern 14: two vertical halves under two flagImages[3] parts cut at 47.6% of the
            // height.
            case 14: {
                final int half = size / 2;
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 128, 256, x, y, half + 2, size, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 128, 0, 128, 256, x + half + 1, y, half, size, Painter.paletteColor(color2));
                final int top = (int) (size * 0.476F);
                painter.drawTintedBitmapRegion((Bitmap) flagImages[3].target, 0, 0, 128, 61, x, y, size, top, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[3].target, 0, 62, 128, 66, x, y + top, size, size - top, Painter.paletteColor(color4));
                break;
            }
            // Pattern 15: three circles of radius size/2.55, size/3.3 and size/5 on a color1
            // field; for size 64 that is about 25.1, 19.4 and 12.8.
            case 15: {
                painter.drawTintedBitmap((Bitmap) flagImages[1].target, x, y, size, size, Painter.paletteColor(color1));
                final int half = size / 2;
                final float scale = size;
                Painter.setColor(Painter.paletteColor(color4));
                final float centerX = x + half;
                final float centerY = y + (int) (0.48F * scale);
                Painter.paint.setStyle(Paint.Style.FILL);
                ((Canvas) painter.canvas).drawCircle(centerX, centerY, scale / 2.55F, Painter.paint);
                Painter.setColor(Painter.paletteColor(color3));
                Painter.paint.setStyle(Paint.Style.FILL);
                ((Canvas) painter.canvas).drawCircle(centerX, centerY, scale / 3.3F, Painter.paint);
                Painter.setColor(Painter.paletteColor(color2));
                Painter.paint.setStyle(Paint.Style.FILL);
                ((Canvas) painter.canvas).drawCircle(centerX, centerY, scale / 5.0F, Painter.paint);
                break;
            }
            // Pattern 19: four stripes and a rounded square 48% of the size, with corners at a
            // sixth of its side.
            case 19: {
                painter.drawTintedBitmap((Bitmap) flagImages[1].target, x, y, size, size, Painter.paletteColor(color1));
                final float scale = size;
                final int stripe = (int) (0.112F * scale);
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 29, 256, 29, x, y + stripe + 1, size, stripe, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 87, 256, 29, x, stripe * 3 + y, size, stripe, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 145, 256, 29, x, stripe * 5 + y, size, stripe, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 202, 256, 29, x, stripe * 7 + y, size, stripe, Painter.paletteColor(color3));
                final int box = (int) (0.48F * scale);
                Painter.setColor(Painter.paletteColor(color4));
                final float left = (float) x + (size - box) / 2;
                final float side = box;
                final float corner = box / 6;
                painter.drawFilledRoundRect(left, y + (int) (scale * 0.25F), side, side, corner, corner);
                break;
            }
            // Pattern 20: four quadrants split at 48.4% of the height.
            case 20: {
                final int top = (int) (size * 0.484F);
                final int half = size / 2;
                final int wide = half + 2;
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 0, 128, 124, x, y, wide, top + 2, Painter.paletteColor(color1));
                final int rightX = x + half + 1;
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 128, 0, 128, 124, rightX, y, half, top, Painter.paletteColor(color2));
                final int lowerY = y + top;
                final int lower = size - top;
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 0, 125, 128, 131, x, lowerY, wide, lower, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) flagImages[1].target, 128, 125, 128, 131, rightX, lowerY, half, lower, Painter.paletteColor(color4));
                break;
            }
            default: {
                break;
            }
        }
        if (flag > 0) {
            // Mark positions are laid out for a 1024px icon and scaled down to the requested size.
            final float ratio = 1024.0f / size;
            // Example: size 128 gives a ratio of 8, a 70 px mark at offsets 29 and 26.
            final int markSize = (int)(560.0f / ratio);
            drawFlagMark(painter, flag, x + (int)(232.0f / ratio), y + (int)(208.0f / ratio), markSize, markSize);
        }
        // The flagImages[0] overlay is drawn last, over the pattern and the flag mark. An unknown
        // pattern still gets this overlay, with no colored background under it.
        painter.drawScaledBitmap((Bitmap) flagImages[0].target, x, y, size, size);
    }
    
    /**
     * Takes amount units from a queue card. When some remain, the card is redrawn. Otherwise it
     * fades out, its icon bitmap is freed, it leaves battleUnitList and activeItems, and the ids
     * are renumbered. silent skips the change record and the refresh of capacity bar 2.
     */
    public static void applyEffectDamage(final Effect effect, final boolean silent, final int amount) {
        if (effect != null) {
            final app.render.Sprite item = effect.item;
            item.count -= amount;
            if (effect.item.count > 0) {
                // The card keeps its dimmed look (active) as it is redrawn.
                drawUnitCard(effect.sprite.shader, effect, effect.active);
            }
            else {
                effect.sprite.fadeState = 2;
                if (effect.bitmap != null) {
                    effect.bitmap.recycle();
                    effect.bitmap = null;
                }
                GameEngine.battleUnitList.remove(effect.item);
                CardRenderer.activeItems.remove(effect);
                assignItemIds();
            }
            if (!silent) {
                recordChange(effect.item, 3, amount);
                refreshCapacityLabel(2);
            }
        }
    }
    
    /**
     * At the end of a round (GameEngine.handleStateChange, kinds 10 to 14) the round's countdown
     * card is dropped, as update does when the countdown is over.
     */
    public static void endRound() {
        if (timerCard != null) {
            timerCard.fadeState = 2;
            timerCard = null;
        }
    }

    /**
     * Returns the actorId of the first visible queue card (7000-7499) under the touch, or -1 when
     * none is hit.
     */
    public static int findDeployableId() {
        updateTouchPosition();
        final int count = spriteList.size();
        for (int i = 0; i < count; ++i) {
            final Sprite sprite = (Sprite)spriteList.get(i);
            if (sprite.visible) {
                final int id = sprite.actorId;
                if (id >= 0 && id >= 7000 && id < 7500 && isTouched(sprite)) {
                    return sprite.actorId;
                }
            }
        }
        return -1;
    }
    
    public static void drawFlagMark(final Painter painter, final int mark, final int x, final int y, final int width, final int height) {
        // Marks outside 1..108 draw nothing. All marks are skipped while bit 2 of
        // GameFlow.featureFlags is clear.
        if (mark <= 108 && mark >= 1 && (GameFlow.featureFlags & 2) != 0) {
            // Marks are stored in three sheets of 36, each a 6x6 grid of 85px cells.
            final int sheet = (mark - 1) / 36;
            // Each sheet is loaded on first use and kept in flagImages[5..7] for later calls.
            if (CardRenderer.flagImages[sheet + 5] == null) {
                switch (sheet) {
                    case 2: {
                        CardRenderer.flagImages[sheet + 5] = loadRawImage(R.raw.tex_flag_marks03);
                        break;
                    }
                    case 1: {
                        CardRenderer.flagImages[sheet + 5] = loadRawImage(R.raw.tex_flag_marks02);
                        break;
                    }
                    case 0: {
                        CardRenderer.flagImages[sheet + 5] = loadRawImage(R.raw.tex_flag_marks01);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Example: mark 40 is sheet 1, cell 3, cut from 255,0; mark 36 is sheet 0, cell 35,
            // cut from 425,425.
            final int cell = mark - sheet * 36 - 1;
            painter.drawBitmapRegion((Bitmap) CardRenderer.flagImages[sheet + 5].target, cell % 6 * 85, cell / 6 * 85, 85, 85, x, y, width, height);
        }
    }
    
    /**
     * Fades and removes every timed entry, both messages and capacity panels; walking backwards
     * keeps removal in step with the index.
     */
    public static void clearDeferredEffects() {
        for (int i = CardRenderer.timedLabels.size() - 1; i >= 0; --i) {
            final Marker animation = (Marker)CardRenderer.timedLabels.get(i);
            animation.sprite.fadeState = 2;
            CardRenderer.timedLabels.remove(i);
        }
    }
    
    /**
     * type becomes the card's flagBits. The value 32768 marks a card that starts dimmed and
     * active, which update redraws as energy changes.
     */
    public static void addEffect(final app.render.Sprite item, final float position, final int type) {
        final Effect effect = new Effect();
        effect.item = item;
        // Cards are inserted near the front of spriteList and own their textures.
        effect.sprite = addAnimatedSprite(0.19f, 0.19f, position, -0.4f, -1.0f, type, 0, drawUnitCard(null, effect, type == 32768), true, true);
        effect.active = (type == 32768);
        effect.marker = null;
        CardRenderer.activeItems.add(effect);
    }
    
    /**
     * Centered red bold title on the screen canvas at x 512.
     */
    public static void drawCenteredText(final String text, final int size, final int y) {
        CardRenderer.canvas.setTextStyle(size, true, 0.0f, Paint.Align.CENTER);
        CardRenderer.canvas.setRedColor();
        CardRenderer.canvas.drawFilledText(text, 512, y);
    }
    
    /**
     * Takes one unit from the card at index. With units left, the card is redrawn; at zero, the
     * card and marker fade, the item and card leave their lists, and the list kind relays its
     * labels.
     */
    public static void processEffectHit(final int index, final int kind, final ArrayList items, final ArrayList effects) {
        final Effect effect = (Effect)effects.get(index);
        final app.render.Sprite item = effect.item;
        final int count = item.count - 1;
        item.count = count;
        if (count > 0) {
            drawBuildingCard(effect.sprite.shader, effect.item);
        }
        else {
            effect.sprite.fadeState = 2;
            if (effect.bitmap != null) {
                effect.bitmap.recycle();
                effect.bitmap = null;
            }
            // The marker is expected to exist here; its id then chooses the label kind.
            effect.marker.fadeState = 2;
            items.remove(effect.item);
            effects.remove(index);
            switch (kind) {
                case 3: {
                    updateItemPositions();
                    break;
                }
                case 2: {
                    // Store labels at 8000 and above are power labels, so that kind (2) is kept;
                    // otherwise status labels (1).
                    updateItemStates((effect.marker.actorId >= 8000) ? 2 : 1);
                    break;
                }
                case 1: {
                    // Arsenal labels at 6500 and above keep layout 2; otherwise layout 1.
                    UiRenderer.layoutArsenalRows((effect.marker.actorId >= 6500) ? 2 : 1);
                    break;
                }
            }
        }
    }
    
    /**
     * Returns false without a current event. Otherwise it returns true when every queued unit
     * matches the event's filter, including an empty queue.
     */
    public static boolean allAccepted() {
        final Hud filter = GameEngine.currentEvent();
        if (filter == null) {
            return false;
        }
        for (int count = GameEngine.battleUnitList.size(), i = 0; i < count; ++i) {
            if (!filter.matches((app.render.Sprite)GameEngine.battleUnitList.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Paints a 512x128 list row: the own row tinted, rank number, level badge, shape badges, flag
     * icon, a mode-specific value, and the name. It creates a texture or refreshes the given one.
     */
    public static Renderer buildCardTexture(Renderer renderer, final BackgroundState itemData, final int number, final int mode) {
        final Painter painter = new Painter(2);
        if (renderer == null) {
            painter.createBitmap(512, 128);
        }
        else {
            painter.setBitmap(renderer.getFirst().getBitmap());
        }
        painter.clearBitmap();
        // The player's own row is drawn tinted.
        if (itemData.id == GameEngine.current.state.id) {
            painter.drawTintedBitmap((Bitmap) CardRenderer.rowBackground.target, 0, 0, 512, 128, -12255420);
        }
        else {
            painter.drawScaledBitmap((Bitmap) CardRenderer.rowBackground.target, 0, 0, 512, 128);
        }
        final String numberText = String.valueOf(number);
        drawFittedText(painter, numberText, false, 40, 4, Paint.Align.CENTER, 66.0f);
        Painter.setColor(-2236963);
        painter.drawFilledText(numberText, 465.0f, 50.0f);
        Painter.setColor(-13619152);
        // A thin divider at x 430 separates the rank box from the rest.
        painter.drawFilledRoundRect(430.0f, 14.0f, 4.0f, 100.0f, 2.0f, 2.0f);
        painter.drawScaledBitmap((Bitmap) CardRenderer.badgeFrame.target, 438, 54, 54, 54);
        final String levelText = String.valueOf(itemData.level);
        drawFittedText(painter, levelText, false, 34, 4, Paint.Align.CENTER, 42.0f);
        painter.drawOutlinedText(levelText, 465.0f, 90.0f, 3.0f, -13619152, -4473925);
        int badgeX = 60;
        switch (mode) {
            case 9:
            case 10: {
                // Tournament modes 9 and 10 start the badges further left to make room.
                badgeX = 14;
                break;
            }
        }
        int nameX = 350;
        // Each badge returns the x position at which the next one starts.
        int nextBadgeX = drawItemBadges(itemData, 0, painter, badgeX);
        for (int i = 1; i < 5; ++i) {
            nextBadgeX = drawItemBadges(itemData, i, painter, nextBadgeX);
        }
        drawCardIcon(painter, itemData.firstLevel, itemData.secondLevel, itemData.thirdLevel, itemData.fourthLevel, itemData.fifthLevel, itemData.emblem, 358, 32, 64);
        final String format = CardRenderer.numberFormat.format(itemData.score);
        // Modes 9 and 10 show the cup and tournament points; 8 and 11 show the score next to a
        // coin; 1 and 2 show a badge and the score in grey; 3 to 7 show only the badge.
        switch (mode) {
            case 9:
            case 10: {
                UiRenderer.drawBadge(painter, itemData.level, 322, 30, 33, 68);
                painter.drawScaledBitmap(CardRenderer.cupTexture.getFirst().getBitmap(), 10, 30, 36, 40);
                Painter.paint.setColor(-2842813);
                final String amountText = String.valueOf(itemData.altScore);
                drawFittedText(painter, amountText, false, 36, 2, Paint.Align.LEFT, 100.0f);
                painter.drawFilledText(amountText, 48.0f, 62.0f);
                // Tournament rows move the name left to 316 to clear the badge at 322.
                nameX = 316;
                break;
            }
            case 8:
            case 11: {
                painter.drawScaledBitmap((Bitmap) CardRenderer.coinIcon.target, 16, 31, 34, 34);
                drawFittedText(painter, format, false, 30, 4, Paint.Align.LEFT, 100.0f);
                Painter.setDefaultColor();
                painter.drawFilledText(format, 52.0f, 56.0f);
                break;
            }
            case 1:
            case 2: {
                UiRenderer.drawBadge(painter, itemData.level, 18, 34, 33, 68);
                drawFittedText(painter, format, false, 30, 4, Paint.Align.LEFT, 100.0f);
                Painter.setGrayColor();
                painter.drawFilledText(format, 56.0f, 56.0f);
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                UiRenderer.drawBadge(painter, itemData.level, 24, 34, 33, 68);
                break;
            }
        }
        drawFittedText(painter, itemData.name, false, 30, 2, Paint.Align.RIGHT, 216.0f);
        Painter.paint.setColor(-1118482);
        painter.drawFilledText(itemData.name, nameX, 56.0f);
        if (renderer == null) {
            renderer = GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap)painter.target), GameRenderer.noLightShader);
        }
        else {
            renderer.getFirst().refreshTexture();
        }
        return renderer;
    }

	
	// resets the slots 56-58 and 61-65 that are not among the given ones
	public static void reserveSlots(int first, int second, int third, int fourth) {
		// Example: reserveSlots(57, 58, 0, 0) fades slots 56 and 61-65 and keeps 57 and 58.
		if (first != 56 && second != 56 && third != 56 && fourth != 56)
			setItemState(56);

		if (first != 57 && second != 57 && third != 57 && fourth != 57)
			setItemState(57);

		if (first != 58 && second != 58 && third != 58 && fourth != 58)
			setItemState(58);

		if (first != 61 && second != 61 && third != 61 && fourth != 61)
			setItemState(61);

		if (first != 62 && second != 62 && third != 62 && fourth != 62)
			setItemState(62);

		if (first != 63 && second != 63 && third != 63 && fourth != 63)
			setItemState(63);

		if (first != 64 && second != 64 && third != 64 && fourth != 64)
			setItemState(64);

		if (first != 65 && second != 65 && third != 65 && fourth != 65)
			setItemState(65);
	}


	public static void updateTouchPosition()
    {
		// Uses the first pointer; y is flipped so up is positive. Example: at 1920x1080 with
		// aspectRatio 1.778, a touch at 1440,270 gives x 0.444 and y 0.25.
		touchX = (GameRenderer.touchX[0] / GameRenderer.screenWidth - 0.5f) * GameRenderer.aspectRatio;
		touchY = 0.5f - GameRenderer.touchY[0] / GameRenderer.screenHeight;
	}


	// draws an image with a count badge; the variant picks the tint
	public static void drawBadge(Painter target, Painter image, int count, int x, int y, int size, int variant) {
		// Variant 1 tints with palette 16, variant 2 with 26, and any other with 25.
		int tint = Painter.paletteColor(variant == 1 ? 16 : variant == 2 ? 26 : 25);
		int height = (int)(0.8f * size);
		// The ribbon goes at x, the shape 0.36 of size to its left and 0.25 of size lower, and the
		// count sits on the ribbon.
		target.drawScaledBitmap(((Bitmap)ribbonImage.target), x, y, ((int)(0.33f * size)), height);
		target.drawTintedBitmap(((Bitmap)image.target), x - ((int)(0.36f * size)), y + ((int)(0.25f * size)), size, size, tint);
		// A count of 1 or less shows the shape with no number.
		if (count > 1) {
			String text = String.valueOf(count);
			drawFittedText(target, text, false, height, 2, Paint.Align.CENTER, size - 6);
			Painter.setColor(Color.BLACK);
			target.drawFilledText(text, x + ((int)(0.16f * size)), y + size);
		}
	}

    public static void resetHighlight()
    {
        // With maxLevel 0, the next cost screen requests its values again before drawing them.
        maxLevel=0;
    }





	// release the cached list resources
	public static void releaseItems() {
		autoScroll = false;
		// Each end reference is cleared only if bit 8192 is set in its actorId; otherwise it
		// is kept.
		if(firstItem != null && (firstItem.actorId & 8192) > 0)
			firstItem = null;
		
		if(lastItem != null && (lastItem.actorId & 8192) > 0)
			lastItem = null;
		
		// The row image goes with the list, so populateList loads it again next time.
		if(rowBackground != null) {
			rowBackground.recycleBitmap();
			rowBackground = null;
		}
		
		if(popupBackground != null) {
			TextureLoader.release(popupBackground.getFirst());
			popupBackground = null;
		}
	}    	
	

	/**
	 * Slot codes 1-15 encode shape (slot-1)/3 and variant (slot-1)%3 + 1; for example, 8 gives
	 * shape 2, variant 2. Codes above 15 find no shape image and draw nothing; 0 and below draw
	 * nothing.
	 */
	public static void drawSlot(Painter target, int slot, int x, int y, int size) {
		if (slot > 0) {
			int index = slot - 1;
			Painter image = UiRenderer.getShapeImage(index / 3);
			if (image != null)
				drawBadge(target, image, 1, x, y, size, (index % 3) + 1);
		}
	}



	public static void checkFlags() {
		boolean active = GameRenderer.assetsLoaded;
	}


    /**
     * Frees each entry's cached icon bitmap and then empties the list; the sprites themselves are
     * left alone.
     */
    public static void recycleBitmaps(ArrayList list)
    {
		int cnt = list.size();
		for(int i=0;i<cnt;i++) {
			Effect effect = (Effect)list.get(i);
			if(effect.bitmap!=null) {
				effect.bitmap.recycle();
				effect.bitmap =null;	
			}			
		}
		list.clear();
	}    		
	

    /**
     * Greedy word wrap using the current paint size. It draws lines narrower than width, moving
     * down by step, and returns the number of lines. A single word wider than width is drawn as
     * one line.
     */
    public static int drawWrappedText(Painter canvas, String text, final int width, int x, int y, final int step)
    {   //divide text into lines min 1line
    	int line =1;
		while(Painter.paint.measureText(text) > width)
		{
			int index = text.indexOf(' ');
			//now it consist one word: draw it as it is
			if(index==-1) {
				canvas.drawFilledText(text, x, y);
				return line;
			}

			int lastIndex = 0;

			// Finds the last space whose prefix is still narrower than width.
			while(true)
			{
				String sub;

				if(index == -1)
					sub = text;
				else
					sub = text.substring(0, index);

				if(index == -1)
					break;

				if(Painter.paint.measureText(sub) < width)
				{
					lastIndex = index;
					index = text.indexOf(' ', index+1);
					continue;
				}

				break;
			}

			String rest;

			// When even the first word is too wide, it is drawn alone on its line.
			if(lastIndex == 0)
			{
				rest = text.substring(index+1, text.length());
				canvas.drawFilledText(text.substring(0, index), x, y);
			}
			else
			{
				rest = text.substring(lastIndex+1, text.length());
				canvas.drawFilledText(text.substring(0, lastIndex), x, y);
			}

			y += step;
			line++;
			text = rest;
		}

		canvas.drawFilledText(text, x, y);
		return line;
	}

	public static void setItemState(int type) {
		// Fading out and setting actorId to 0 means later searches by the old id no longer find
		// the sprite.
		Sprite sprite = findActorByType(type);
		if (sprite != null) {
			sprite.actorId = 0;
			sprite.fadeState = 2;
		}
	}


	// removes items from active list(drop all active item)
    public static void resetSelection()
    {
		// Walks backwards because applyEffectDamage removes each card from activeItems. Each unit
		// count goes back to the arsenal through addItemCount.
		int cnt = activeItems.size();
    	for(int i=cnt-1; i>=0; i--) {
    		Effect effect = (Effect)activeItems.get(i);
			int c = effect.item.count;
			applyEffectDamage(effect, false, c);
			UiRenderer.addItemCount(effect.item, c);
    	}
    	refreshCapacityLabel(1);
	}


    /**
     * Draws the level row and the stat rows of a cost screen, each as current, arrow, next. Kinds
     * 1 and 2 are the mines (production and capacity). Kinds 3 and up show one stat row from the
     * server's quoted values. Labels sit at y 520, 640 and 760.
     */
    public static void drawStats(int kind, int level) {
		float levelY = 520.0f;
		float rowStep = 120.0f;
		float labelX = 630.0f;
		float textSize = 60.0f;
		float valueX = 280.0f;
		Painter.setTextStyle(textSize, false, 0.0f, Paint.Align.LEFT);
		Painter.setColor(-2236963);
		canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.level, new StringBuilder(), " :"), labelX, levelY);
		float rowY = levelY + rowStep;
		float statY = rowY;
		// Only kinds 1 and 2 show a production row, which pushes the stat label down to 760.
		if (kind < 3) {
			canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.production_per_hour, new StringBuilder(), " :"), labelX, rowY);
			statY += rowStep;
		}

		switch (kind) {
			case 1: {
				canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.capacity, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			case 4: {
				canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.hitpoints, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			case 5: {
				canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.damage, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			case 6: {
				canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.range, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			case 7: {
				canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.energy, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			case 8: {
				canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.resistance, new StringBuilder(), " :"), labelX, statY);
				break;
			}
			default: {
				canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.capacity, new StringBuilder(), " :"), labelX, statY);
				break;
			}
		}

		Painter.setColor(-2236963);
		drawRangeValues(level, level + 1, textSize, levelY, valueX);
		if (kind == 2) {
			Painter.setGreenColor();
		}
		else if (kind == 1) {
			Painter.setDefaultColor();
		}

		if (kind < 3) {
			int current;
			int next;
			if (kind == 1) {
				// Gold production per hour is squareWithOffset(xp) * GameFlow.productionFactor;
				// the next level uses xp + 1.
				current = GameEngine.squareWithOffset(GameEngine.current.xp) * GameFlow.productionFactor;
				next = GameEngine.squareWithOffset(GameEngine.current.xp + 1) * GameFlow.productionFactor;
			}
			else {
				current = GameEngine.squareWithOffset(GameEngine.current.level);
				next = GameEngine.squareWithOffset(GameEngine.current.level + 1);
			}

			drawRangeValues(current, next, textSize, rowY, valueX);
			int factor = GameFlow.capacityFactor;
			// Capacity is production times GameFlow.capacityFactor, for both the current and the
			// next level.
			drawRangeValues(current * factor, next * factor, textSize, rowY + rowStep, valueX);
		}
		else {
			drawRangeValues(ServerProtocol.quotedValue, ServerProtocol.quotedNext, textSize, rowY, valueX);
		}
	}


	// scrolls the card list; a card leaving one end is reused for the next card at the other end
	public static void scrollItems(int type)
	{
		if(firstItem!=null && lastItem!=null) {
			ArrayList itemList = getListForType(type);
			if(itemList!= null) {

				// after a drag stopped, pull the cards below the first gap back up
				if(autoScroll)
				{
					Sprite ts = firstItem;
					while(true) {
						//find next sprite down
						Sprite next = findActorByType(ts.actorId+1);
						if(next==null) {
							autoScroll = false; // end
							break;
						}

						// A step larger than 0.195 between consecutive cards counts as a gap.
						if(next.position.y - ts.position.y < -0.19500001f) { // gap found
							int cnt= spriteList.size();
							// move up all the sprites below it
							for(int i=0;i<cnt;i++) {
								Sprite st= (Sprite)spriteList.get(i);
								if(st.actorId>ts.actorId && st.actorId<5000) {
									// Cards below the gap rise by smoothedDelta per frame and stop
									// 0.185 below the card above; the method then returns, so no
									// recycling happens in that frame.
									st.position.y +=Engine.smoothedDelta;
									if(st.position.y- ts.position.y>-0.185f) st.position.y=ts.position.y -0.185f;
									st.updateTransform();
								}
							}
							return;
						}
						ts = next;
					}
				}

				int offset =1;
				// Types 1 and 9 number cards from ServerProtocol.extraCount + 1, all others from 1. For
				// example, with baseIndex 10, list index 0 is shown as 11.
				if (type == 1 || type == 9)
					offset = ServerProtocol.extraCount +1;

				// clampScroll applies the drag and the end limits before cards are added.
				clampScroll(CardRenderer.firstItem, lastItem);

				//if the top item is below the top boundary ...
				if(firstItem.position.y < 0.35f) {

					// ... and there are cards before it
					if((firstItem.actorId - 4000) > 0) {

						// find out the card index should add 
						int c= firstItem.actorId - 4000 -1;

						// if we have extra card(s) in the bottom
						if(lastItem.position.y < -0.575f) {
							// reuse the bottom one
							Sprite dp = CardRenderer.lastItem;
							// The new last card must be picked before dp is removed, because it is
							// found by dp's actorId - 1.
							lastItem = findActorByType(lastItem.actorId-1);
							CardRenderer.firstItem = addAnimatedSprite(0.94f, 0.235f, 0.0f,
									CardRenderer.firstItem.position.y+0.235f-0.05f, -5.0f, CardRenderer.firstItem.flagBits,
									CardRenderer.firstItem.actorId-1,
									buildCardTexture(dp.shader, (BackgroundState) itemList.get(c), c + offset, type), true, false);
							// dirty is cleared so removeSprite does not release the texture that
							// the new card now uses.
							dp.dirty =false;
							removeSprite(dp);
						}
						else {
					        // The new top card goes 0.185 above the old one and takes actorId - 1.
					        CardRenderer.firstItem = addAnimatedSprite(0.94f, 0.235f, 0.0f,
									CardRenderer.firstItem.position.y+0.235f-0.05f, -5.0f, CardRenderer.firstItem.flagBits,
									CardRenderer.firstItem.actorId-1,
									buildCardTexture(null, (BackgroundState) itemList.get(c), c + offset, type), true, false);
						}								
					}
				}
				else if(lastItem.position.y > -0.33f) {
					if((lastItem.actorId-4000) < itemList.size() -1) {
						
						// find out the card index should add
						int c= (lastItem.actorId - 4000) + 1;	

						// if we have extra card(s) in the top
						if(firstItem.position.y > 0.595f) {
							// reuse the top one
							Sprite dp = CardRenderer.firstItem;
							CardRenderer.firstItem = findActorByType(CardRenderer.firstItem.actorId+1);

					        CardRenderer.lastItem = addAnimatedSprite(0.94f, 0.235f, 0.0f,
									CardRenderer.lastItem.position.y -0.235f+0.05f, -5.0f, CardRenderer.lastItem.flagBits,
									CardRenderer.lastItem.actorId+1,
									buildCardTexture(dp.shader, (BackgroundState) itemList.get(c), c + offset, type), true, false);
							dp.dirty =false;
							removeSprite(dp);
						}
						else {
					        CardRenderer.lastItem = addAnimatedSprite(0.94f, 0.235f, 0.0f,
									CardRenderer.lastItem.position.y -0.235f+0.05f, -5.0f, CardRenderer.lastItem.flagBits,
									CardRenderer.lastItem.actorId+1,
									buildCardTexture(null, (BackgroundState) itemList.get(c), c + offset, type),true, false);
						}
					}
				}
			}
		}
	}

    
    
   // removes the active items that no longer match the current filter, leaves others
    public static void flushUnmatched()
    {
		Hud filter = GameEngine.currentEvent();
		if(filter==null) return; //all wanted
		
		int cnt = activeItems.size();
    	for(int i=cnt-1; i>=0; i--)	{ //upside down
    		Effect effect = (Effect)activeItems.get(i);
    		if(!filter.matches(effect.item)) { // not a match any more!
				int c = effect.item.count;
				applyEffectDamage(effect, false, c);
				UiRenderer.addItemCount(effect.item, c);   			
    		}
    	}
    	refreshCapacityLabel(1);
	}

    /**
     * Titles a cost screen and, once phase equals maxLevel, draws the prompt, price and stats.
     * Before that it requests the values (33 in menu 128, otherwise 18) and stops.
     */
    public static void drawCostPanel(String title, String name, int level, int kind) {
		drawCenteredText(title, 60, 64);
		if (CardRenderer.phase != CardRenderer.maxLevel) {
			if (CardRenderer.currentMenu != 128) {
				ServerProtocol.requestWithCooldown(18);
			}
			else {
				ServerProtocol.requestWithCooldown(33);
			}

			return;
		}

		Painter.setTextStyle(70, false, 0.0f, Paint.Align.CENTER);
		CardRenderer.canvas.drawFilledText(name, 512, 260);
		Painter.setTextStyle(80, false, 0.0f, Paint.Align.LEFT);
		CardRenderer.canvas.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, R.string.cost, new StringBuilder(), " :"),630, 400.0f);
		// Kind 8 shows the cost with coinIcon in the default colour; any other kind uses gemIcon
		// in green.
		Painter icon = kind == 8 ? CardRenderer.coinIcon : CardRenderer.gemIcon;
		CardRenderer.canvas.drawScaledBitmap(((Bitmap)icon.target), 222, 350, 60, 60);
		if (kind == 8) {
			Painter.setDefaultColor();
		}
		else {
			Painter.setGreenColor();
		}

		// The price is the server-quoted cost.
		CardRenderer.canvas.drawFilledText(CardRenderer.numberFormat.format(ServerProtocol.quotedCost), 290, 400.0f);
		drawStats(kind, level);
	}

    /**
     * Runs a horizontal card row: drags it while the touch is in the first card's band, springs it
     * back when all cards lie on one side of center, and otherwise closes gaps wider than
     * socketSpan.
     */
    public static void adjustScroll(ArrayList list, float socketSpan)
    {
		if(CardRenderer.phase!= 0) return; // does not allow addtional cards, all set
		
		int cnt = list.size();
		// One card or none needs no scrolling.
		if(cnt < 2) return;
        Effect first = (Effect)list.get(0);
        Effect last = (Effect)list.get(cnt-1);
        float halfHeight = 0.5f * first.sprite.scaleY; // half card height
        updateTouchPosition();
        
        float sc=0.0f;
        // if first socket come in touch, adjust the socket(s)
        if(GameRenderer.touchDown && first.sprite.position.y + halfHeight > touchY&& first.sprite.position.y - halfHeight < touchY) 
        {
			if(GameRenderer.touchDownPrev)
			{
				// Drag distance since the press, in screen widths. Below clickScale it is ignored;
				// above, it is doubled.
				sc = (GameRenderer.touchX[0] - GameRenderer.downX) / GameRenderer.screenWidth;
				if(sc < GameRenderer.clickScale && sc > -GameRenderer.clickScale)
					sc =0.0f;
				else sc= sc*2.0f;
			}

			// slow the push down near the limits
	        if(sc> 0.0f&&first.sprite.position.x>0) //try to push back above the center 
	        {
		        // Resistance near the ends; for example, a first card at x 0.05 scales the push by
		        // 0.05, and at 0.1 or more stops it.
		        float factor= (0.1f - first.sprite.position.x);
	        	if(factor<0.0f) factor =0.0f;
	        	sc = sc *factor; //intepolate
	        }
	        else if(sc <0.0f&&last.sprite.position.x<0) //try to push back below the center 
	        {
	        	if(last.sprite.position.x<0) 
	        	{
	        		float factor= (last.sprite.position.x + 0.1f);
	        		if(factor<0.0f) factor =0.0f;
	        		sc = sc *factor; //intepolate
	        	}
			}
	                
			shiftItems(list, sc, 0, cnt);
		}
		//all item above the center
        else if(first.sprite.position.x>0.001f) 
        {
        	// Springs back at 2 per unit of smoothedDelta without passing center.
        	sc = -2.0f * Engine.smoothedDelta;
        	if(first.sprite.position.x +sc<0.0f) sc = -first.sprite.position.x; // move back
        	shiftItems(list, sc, 0, cnt);
		}
        //...two last reach below the center
        else if(last.sprite.position.x < -0.001f) 
        {
        	sc = 2.0f * Engine.smoothedDelta; 
        	if(last.sprite.position.x+sc>0.0f) sc = -last.sprite.position.x; // move back
        	shiftItems(list, sc, 0, cnt);
		}
		else
		{
			// close the gaps between neighbouring items
			for(int i=0;i<cnt-1;i++){
				first = (Effect)list.get(i); 
				last = (Effect)list.get(i+1);
				sc = last.sprite.position.x - first.sprite.position.x; //distance
				if(sc > socketSpan+0.001f) // if there is a gap overflow
				{
					// Example: socketSpan 0.45 and a distance of 0.6 give an excess of 0.15,
					// closed by up to 2*smoothedDelta per frame. Cards right of center move left;
					// the others move right.
					float c = 2.0f * Engine.smoothedDelta;
					float offset = sc - socketSpan; // gap differences offset
					if(c> offset) c =offset;
					if(last.sprite.position.x>0.0f) shiftItems(list,-c,i+1, cnt);
					else shiftItems(list, c, 0, i+1);
				}
			}
		}    	
	}
	
	
   // releases the active and the center selection
	public static void releaseActive(boolean keepActive) {
		if(advisorSprite!=null) {
			if(!keepActive) {
				advisorSprite.fadeState =2;
				advisorSprite = null;
			}
		}
		
		if(chatBubble!=null) {
			chatBubble.fadeState  = 2;
			chatBubble = null;
		}		
	}
	
	
	/**
	 * Draws current, right-aligned to x, and next, left-aligned at x + 120, with an 80x20 arrow
	 * between them.
	 */
	public static void drawRangeValues(int current, int next, float textSize, float y, float x) {
		Painter.setTextStyle(textSize, true, 0.0f, Paint.Align.RIGHT);
		canvas.drawFilledText(CardRenderer.numberFormat.format(current),x, y);
		Painter.setTextStyle(textSize, true, 0.0f, Paint.Align.LEFT);
		canvas.drawFilledText(CardRenderer.numberFormat.format(next), 120 + x, y);
		canvas.drawScaledBitmap(((Bitmap)CardRenderer.arrowImage.target), ((int)(x + 20)), ((int)y) - 20, 80, 20);
	}	


    // block all the area from over scrolled
    public static void clampScroll(Sprite start, Sprite end)
    {
		float t = Engine.deltaTime;
		// Example: cards of vMax 0.235 give a top limit of 0.3325 and a bottom limit of -0.2825.
		float halfHeight = start.vMax * 0.5f;
		float topLimit = 0.45f - halfHeight; // max top
		float bottomLimit = halfHeight - 0.4f;
		float threshold = topLimit - 0.01f;
		float bottomThreshold = topLimit + 0.01f;
        // A list that fits on screen snaps its top card back to topLimit at deltaTime speed, with
        // a 0.01 dead zone on each side.
        if(start.position.y - end.position.y + start.vMax + 0.02f < 0.85f) 
        {
					if(start.position.y < threshold) //up
					{
						float sc = t;
						if(start.position.y + sc > topLimit) sc = topLimit - start.position.y;
			            moveDraggables(0.0f, sc);
					}
					else if(start.position.y > bottomThreshold)
					{ //down
						float sc = -t;
						if(start.position.y + sc < topLimit) sc = -(start.position.y - topLimit);
			            moveDraggables(0.0f, sc);						
					}
        }
        else 
        {
        	float sc;
        	updateTouchPosition();
        	float halfWidth = start.uMax * 0.5f;
        	if(GameRenderer.touchDown && touchY < 0.45f && touchY > -0.4f 
        			&&touchX > start.position.x - halfWidth	&&touchX< halfWidth + start.position.x)
        	{     		
	    		if(GameRenderer.touchDownPrev)
				{
	        		// try up 
	        		sc= (GameRenderer.touchY[0] - GameRenderer.downY) / GameRenderer.screenHeight;
		        	
		    		if(sc < GameRenderer.clickScale && sc > -GameRenderer.clickScale)
		    			sc =0.0f;
		    		else 
		    		{    			
		    			// a real drag drops the flagged sprites once
		    			if(popupOpen)
		    			{
		    				pressedButtonId=0;
		    				removeFlagged(65536);
		    				popupOpen =false;
		    			}
		    			sc = -1.7f * sc;
		    		}
				}
				else sc =0.0f;
	
				if(sc< 0.0f&&start.position.y<topLimit) 
				{
					// Resistance past an end; for example, 0.04 past it scales the move by 0.06,
					// and 0.1 or more stops it.
					float factor= 0.1f - (topLimit - start.position.y);
					if(factor<0.0f) factor =0.0f;
					sc= sc*factor; //interpolate
				}
				else if(sc> 0.0f&&end.position.y>bottomLimit)	
				{
					float factor= 0.1f - (end.position.y - bottomLimit);
					if(factor<0.0f) factor =0.0f;
					sc= sc*factor; //interpolate
				}
	    		moveDraggables(0.0f, sc);    		
        	}
        	else // move out 
        	{
        		// Without a touch, the list springs back inside its limits at deltaTime speed.
        		if(start.position.y < topLimit)	{
			        sc = t;
			        if(start.position.y + sc >topLimit) sc = topLimit - start.position.y;
	        		moveDraggables(0.0f, sc);        		        			
        		}
        		else if(end.position.y > bottomLimit) {
        			sc = -t;
			        if(end.position.y + sc <bottomLimit) sc = -(end.position.y - bottomLimit);
	        		moveDraggables(0.0f, sc);
        		}
        	}
        }
	}

	/**
	 * Fades out every sprite whose flagBits share any bit with flags.
	 */
	public static void removeFlagged(int flags) {
		int cnt = spriteList.size();

		for(int i=0;i<cnt;i++)
        {
			Sprite ts = (Sprite)spriteList.get(i);	
            if((ts.flagBits & flags)> 0)
                ts.fadeState= 2;
		}

		// Phase -1 is replaced by lastPhase. Otherwise, only a call with exactly 8192 resets phase
		// to 0.
		if(phase == -1)	{
			phase = lastPhase;
		}
        else if(flags == 8192) {
        	phase = 0; // reset
        }
	}
	
	/**
	 * True when any of the six appearance fields differs between GameEngine.current.state and
	 * savedAppearance.
	 */
	public static boolean isStateChanged() {
		BackgroundState saved = GameEngine.current.state;
		BackgroundState current = savedAppearance;
		
		if(current.firstLevel != saved.firstLevel
			|| current.secondLevel != saved.secondLevel
			|| current.thirdLevel != saved.thirdLevel
			|| current.fourthLevel != saved.fourthLevel
			|| current.fifthLevel != saved.fifthLevel
			|| current.emblem != saved.emblem)
			return true; //diff - save
		return false;
	}
	
	
    public static void saveQueue(boolean isSync)
    {
		// Nothing is sent while the log is empty.
		if(!buyLog.isEmpty()) {
			StringBuilder s = new StringBuilder();
			int cnt = buyLog.size(); 
			for(int i=0;i<cnt;i++) 
			{
				ItemRecord bt = (ItemRecord)buyLog.get(i);
				if(s.length() >0) s.append("#");
				// Records are joined by '#', each written as index#price#name#level; for example,
				// two records give "1#200#A#2#1#50#B#1".
				s.append(bt.index).append("#").append(bt.price)
						.append("#").append(bt.name).append("#").append(bt.level);
			}
			ServerProtocol.pendingChanges = s.toString();
			
			//reset save bulk data
			buyLog.clear();

			// The log is cleared before the request; request 30 is used when isSync is set,
			// otherwise 29.
			ServerProtocol.requestWithCooldown(isSync ? 30 : 29);
		}
	}

    // Returns 1, 0 or -1 for the touched control, depending on its id and the current state.
    public static int resolveMenuAction(Sprite sprite) {
        // During the tutorial only the highlighted id and dialog ids 500-999 get through; 72 is
        // dispatched at once, and anything else is ignored.
        if (GameFlow.tutorialActive) {
            int action = sprite.actorId;
            if (action != GameFlow.tutorialHighlight && (action < 500 || action >= 1000)) {
                if (action == 72)
                    return 0;
                return -1;
            }
        }
        int action = sprite.actorId;
        // These ranges return 0, so the caller calls dispatchAction at once: style slots and shop
        // buttons (80-121), filter toggles (1010-1019), list cards and labels (4000-9299).
        if ((action >= 80 && action <= 121) || (action > 1009 && action < 1020) || (action >= 4000 && action < 9300))
            return 0;
        // Ids 9300-9399 are accepted only when no request is pending and back button 50 is not
        // touched at the same time; they fade the menu.
        if (action >= 9300 && action < 9400) {
            if (!ServerProtocol.busy && !isTouched(findActorByType(50))) {
                removeFlagged(currentMenu);
                return 1;
            }
            return -1;
        }
        if (action == 27 || action == 28)
            return 0;
        // Leaving this block through its label opens the current menu unless a request is pending.
        openMenu:
        {
            if (action == 73)
                break openMenu;
            if (action == 74)
                return 0;
            if (action == 513 || action == 514) {
                dispatchAction(action);
                return -1;
            }
            if (action == 1002)
                return 0;
            // Ids 509, 510, 524, 525 and 1001 skip the switch and are accepted unless a request is
            // pending.
            if (action != 509 && action != 510 && action != 524 && action != 525 && action != 1001) {
                // Breaking out of this switch accepts the action unless a request is pending.
                switch (action) {
                    case 1:
                    case 2:
                        break;
                    case 3:
                    case 4:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 15:
                    case 16:
                    case 17:
                    case 19:
                    case 20:
                    case 23:
                        return 0;
                    case 5:
                    case 14:
                    case 18:
                        break openMenu;
                    // Back from the flag editor: with no edits the menu closes. With edits a
                    // confirm dialog appears with No (507) and back (508).
                    case 10:
                        if (!isStateChanged()) {
                            removeFlagged(2);
                            return 1;
                        } else {
                            String dialogTitle = Engine.activity.getString(R.string.return_);
                            String dialogText = Engine.activity.getString(R.string.discard_flag_changes);
                            drawPurchaseDialog(dialogTitle, dialogText, 1.0f, 90, 0, UiRenderer.renderButtonTexture(null, buttonFrame, Engine.activity.getString(R.string.no), 56, 1), 507, backButtonWidget, 508, null, 0);
                            Sprite dialog = findActorByType(507);
                            // Only the freshly drawn No texture is owned; 508 uses the shared
                            // backButtonWidget.
                            if (dialog != null)
                                dialog.dirty = true;
                        }
                        return -1;
                    // Apply (12) closes the editor when nothing changed, and otherwise goes
                    // straight to dispatchAction.
                    case 12:
                        if (!isStateChanged()) {
                            removeFlagged(2);
                            return 1;
                        }
                        return 0;
                    case 13:
                        if (ServerProtocol.busy)
                            return -1;
                        releaseActive(false);
                        UiRenderer.clearHandCursor();
                        removeFlagged(currentMenu);
                        return 1;
                    // The social menu (21) opens from level 3, with message kind 16 below that.
                    case 21:
                        if (GameEngine.current.state.level < 3) {
                            String message = Engine.activity.getString(R.string.after_level_3);
                            addOrUpdateLabel(16, 3.f, message, -43691);
                            return -1;
                        }
                        if (ServerProtocol.busy)
                            return -1;
                        removeFlagged(currentMenu);
                        return 1;
                    case 22:
                        removeFlagged(16);
                        return 1;
                    default:
                        if (action == 30 || action == 32)
                            return 0;
                        if (action == 500) {
                            dispatchAction(action);
                            return -1;
                        }
                        if (action == 507) {
                            removeFlagged(2);
                            return 1;
                        }
                        if (action == 518) {
                            dispatchAction(action);
                            return -1;
                        }
                        if (action == 520 || action == 1005)
                            break;
                        if (action == 1057 || action == 1036 || action == 1037)
                            return 0;
                        if (action == 1060 || action == 1061)
                            break;
                        switch (action) {
                            case 35:
                            case 36:
                            case 37:
                            case 38:
                            case 39:
                            case 40:
                            case 41:
                            case 42:
                            case 43:
                            case 48:
                            case 52:
                            case 53:
                            case 54:
                            case 55:
                            case 56:
                            case 57:
                            case 60:
                            case 61:
                            case 63:
                            case 64:
                            case 65:
                            case 66:
                            case 67:
                            case 68:
                            case 69:
                            case 70:
                                return 0;
                            case 44:
                                if (ServerProtocol.busy)
                                    return -1;
                                // The online store (44) needs at least one friend or following,
                                // and otherwise shows an error dialog.
                                if (ServerProtocol.followingList.isEmpty() && ServerProtocol.friendsList.isEmpty()) {
                                    String dialogTitle = Engine.activity.getString(R.string.error);
                                    String dialogText = Engine.activity.getString(R.string.no_friends_following);
                                    drawPurchaseDialog(dialogTitle, dialogText, 1.0f, 90, 0, actionButton, 501, null, 0, null, 0);
                                    return -1;
                                }
                                removeFlagged(currentMenu);
                                return 1;
                            case 45:
                            case 50:
                            case 51:
                            case 71:
                                break openMenu;
                            case 46:
                            case 47:
                                break;
                            case 49:
                                // Battle (49) needs at least one queued unit.
                                if (GameEngine.battleUnitList.isEmpty()) {
                                    String dialogTitle = Engine.activity.getString(R.string.error);
                                    String dialogText = Engine.activity.getString(R.string.not_enough_battle_units);
                                    drawPurchaseDialog(dialogTitle, dialogText, 0.95f, 90, 0, actionButton, 501, null, 0, null, 0);
                                    return -1;
                                }
                                if (ServerProtocol.busy)
                                    return -1;
                                removeFlagged(currentMenu);
                                return 1;
                            case 58:
                            case 62:
                                if (ServerProtocol.busy)
                                    return -1;
                                // Without flags bit 8, buttons 58 and 62 go to dispatchAction
                                // instead of being accepted.
                                if ((GameEngine.current.flags & 8) == 0)
                                    return 0;
                                removeFlagged(currentMenu);
                                return 1;
                            case 59:
                                // Checks run in this order: unit validity, then a non-empty
                                // battleUnitList, then no pending request. The first failure decides
                                // which dialog, if any, appears.
                                if (!allAccepted()) {
                                    String dialogTitle = Engine.activity.getString(R.string.error);
                                    String dialogText = Engine.activity.getString(R.string.invalid_units);
                                    drawPurchaseDialog(dialogTitle, dialogText, 0.95f, 90, 0, cancelButton, 501, actionButton, 525, null, 0);
                                    return -1;
                                }
                                if (GameEngine.battleUnitList.isEmpty()) {
                                    String dialogTitle = Engine.activity.getString(R.string.error);
                                    String dialogText = Engine.activity.getString(R.string.not_enough_battle_units);
                                    drawPurchaseDialog(dialogTitle, dialogText, 0.95f, 90, 0, actionButton, 501, null, 0, null, 0);
                                    return -1;
                                }
                                if (ServerProtocol.busy)
                                    return -1;
                                removeFlagged(currentMenu);
                                return 1;
                            default:
                                switch (action) {
                                    case 1028:
                                    case 1029:
                                    case 1030:
                                    case 1031:
                                    case 1032:
                                    case 1033:
                                    case 1034:
                                        break;
                                    default:
                                        switch (action) {
                                            case 1040:
                                            case 1041:
                                            case 1042:
                                            case 1043:
                                            case 1044:
                                            case 1045:
                                            case 1046:
                                            case 1047:
                                            case 1048:
                                            case 1049:
                                                return 0;
                                            default:
                                                switch (action) {
                                                    case 1051:
                                                    case 1052:
                                                    case 1053:
                                                        return 0;
                                                    default:
                                                        switch (action) {
                                                            case 1007:
                                                            case 1008:
                                                            case 1009:
                                                                break;
                                                            default:
                                                                switch (action) {
                                                                    case 1020:
                                                                    case 1025:
                                                                        break;
                                                                    case 1021:
                                                                    case 1022:
                                                                    case 1023:
                                                                    case 1024:
                                                                        return 0;
                                                                    default:
                                                                        // Ids that no case lists are accepted here with 1,
                                                                        // without the pending-request check below.
                                                                        return 1;
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                        break;
                }
            }
            if (ServerProtocol.busy)
                return -1;
            return 1;
        }
        if (!ServerProtocol.busy) {
            removeFlagged(currentMenu);
            return 1;
        }
        return -1;
    }

    public static Renderer createIconTexture() {
        Painter drawBuffer = new Painter(2);
        drawBuffer.createBitmap(64, 128);
        drawBuffer.clearBitmap();
        // A 64x128 level badge for the profile card.
        UiRenderer.drawBadge(drawBuffer, GameEngine.current.state.level, 2, 1, 60, 126);
        return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) drawBuffer.target), GameRenderer.noLightShader);
    }

    public static Renderer createSoundToggle() {
        // The icon follows GameFlow.soundEnabled at the time of building.
        int iconResId = GameFlow.soundEnabled ? R.raw.tex_snd_on : R.raw.tex_snd_off;
        return GameRenderer.createSprite(TextureLoader.loadFromResource(iconResId, false), GameRenderer.noLightShader);
    }

    public static void showChatMessage(String msg) {
        // The previous bubble, if any, is switched to frame 2 before chatBubble is replaced by
        // the new one.
        if (chatBubble != null)
            chatBubble.fadeState = 2;
        GameFlow.playSoundIndex(2);
        // advisorSprite must be set before this is called, because the bubble is placed relative to
        // its position.
        float left = advisorSprite.position.x + 0.28f;
        float top = advisorSprite.position.y + 0.37f;
        Painter bubble = new Painter(2);
        bubble.createBitmap(512, 512);
        Painter src = UiRenderer.loadImage(R.raw.img_bg_chat);
        bubble.drawScaledBitmap((Bitmap) src.target, 0, 0, 512, 512);
        src.recycleBitmap();
        Painter.setColor(0xffeeeeee);
        // The text size is set with a limit of 1050 before measuring.
        drawFittedText(bubble, msg, false, 60, 2, Paint.Align.CENTER, 1050.0f);
        float measured = Painter.paint.measureText(msg);
        // Wider text starts higher: under 388 px at y 240, under 760 px at 200, otherwise at 148.
        // For example, 500 px starts at 200.
        int lineHeight = measured < 388.f ? 240 : measured < 760.f ? 200 : 148;
        // Lines wrap at 390 px, centered at x 256, 90 px apart.
        drawWrappedText(bubble, msg, 390, 256, lineHeight, 90);
        chatBubble = UiRenderer.addAnimatedSprite(0.55f, 0.55f, left, top, -11.f, 1048576, 0, GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) bubble.target), GameRenderer.noLightShader), true, false);
    }

    /**
     * Paints a 128x128 queue card: backdrop, unit icon, level, count and energy cost. The icon is
     * captured once and cached on slot.bitmap, so redraws reuse it. dimmed draws the icon in
     * greyscale.
     */
    public static Renderer drawUnitCard(Renderer existing, Effect slot, boolean dimmed) {
        Painter buffer = new Painter(2);
        if (existing == null) {
            buffer.createBitmap(128, 128);
        } else
            buffer.setBitmap(existing.getFirst().getBitmap());
        buffer.clearBitmap();
        buffer.drawScaledBitmap(unitCardBackground, 0, 0, 128, 128);
        Bitmap icon = slot.bitmap;
        if (icon == null) {
            icon = GameRenderer.captureIcon(slot.item, false);
            slot.bitmap = icon;
        }
        if (icon != null) {
            if (dimmed) {
                // Draw the icon greyed out.
                Rect bounds = new Rect();
                bounds.left = 4;
                bounds.right = 124;
                bounds.top = 6;
                bounds.bottom = 126;
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0.f);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
                Painter.paint.setColorFilter(filter);
                ((Canvas) buffer.canvas).drawBitmap(icon, null, bounds, Painter.paint);
                // Painter.paint is shared, so the grey filter must be cleared, or every later draw
                // would also come out grey.
                Painter.paint.setColorFilter(null);
            } else
                buffer.drawScaledBitmap(icon, 4, 6, 120, 120);
        }
        // The unit level is centred at x 16, and the multiplier text is left-aligned from x
        // 90.
        Painter.setTextStyle(30.0f, false, 0.f, Paint.Align.CENTER);
        buffer.drawOutlinedText(String.valueOf(slot.item.level), 16.0f, 26.0f, 2.0f, Color.BLACK, Color.LTGRAY);
        Painter.setTextStyle(30.0f, false, 0.f, Paint.Align.LEFT);
        buffer.drawOutlinedText(Engine.activity.getString(R.string.multiplication) + slot.item.count, 90.0f, 26.0f, 2.0f, Color.BLACK, Color.LTGRAY);
        Painter.paint.setColor(0xffeeb80a);
        buffer.drawScaledBitmap((Bitmap) energyIcon.target, 82, 106, 20, 20);
        buffer.drawFilledText(String.valueOf(slot.item.cost), 100.0f, 122.0f);
        if (existing == null)
            return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) buffer.target), GameRenderer.noLightShader);
        existing.getFirst().refreshTexture();
        return existing;
    }

    /**
     * Returns the first entry with that name, also matching item.id when filterType is not 0, or
     * null.
     */
    public static Effect findUnitByName(ArrayList list, String name, int filterType) {
        int count = list.size();
        for (int i = 0; i < count; i++) {
            Effect slot = (Effect) list.get(i);
            if (slot.item.name.equals(name) && (filterType == 0 || filterType == slot.item.id))
                return slot;
        }
        return null;
    }

    public static void setProgressOffset(boolean isArsenal, float x, float y) {
        // Arsenal panels use kind 200 and store panels kind 201. This method keeps at most one
        // panel of each kind in timedLabels.
        int targetKind = isArsenal ? 200 : 201;
        ArrayList list = timedLabels;
        int count = list.size();
        for (int i = 0; i < count; i++) {
            Marker panel = (Marker) list.get(i);
            if (panel.kind == targetKind) {
                // An existing panel restarts its 3-second timer, fades in again and is redrawn
                // with the current capacity.
                panel.scaleX = 0.f;
                panel.scaleY = 3.f;
                Sprite barSprite = panel.sprite;
                barSprite.fadeState = 1;
                if (isArsenal)
                    UiRenderer.renderProgressTexture(barSprite.shader, Engine.activity.getString(R.string.arsenal_capacity), GameEngine.usedCapacity(GameEngine.arsenalList), GameEngine.current.stage, 0);
                else
                    UiRenderer.renderProgressTexture(barSprite.shader, Engine.activity.getString(R.string.store_capacity), GameEngine.usedCapacity(GameEngine.storeUnitList), GameEngine.current.brightness, 0);
                return;
            }
        }
        Marker newPanel = new Marker();
        newPanel.scaleX = 0.f;
        newPanel.scaleY = 3.f;
        newPanel.kind = targetKind;
        if (isArsenal)
            newPanel.sprite = UiRenderer.addAnimatedSprite(0.6f, 0.075f, x, y, -10.f, 1048576, 0, UiRenderer.renderProgressTexture(null, Engine.activity.getString(R.string.arsenal_capacity), GameEngine.usedCapacity(GameEngine.arsenalList), GameEngine.current.stage, 0), true, false);
        else
            newPanel.sprite = UiRenderer.addAnimatedSprite(0.6f, 0.075f, x, y, -10.f, 1048576, 0, UiRenderer.renderProgressTexture(null, Engine.activity.getString(R.string.store_capacity), GameEngine.usedCapacity(GameEngine.storeUnitList), GameEngine.current.brightness, 0), true, false);
        list.add(newPanel);
    }

    /**
     * Builds menu menuType and records it in currentMenu. menuType is also the flagBits of most
     * sprites here, so removeFlagged(currentMenu) removes the menu. Menus: 1 home, 2 flag editor,
     * 4 item rows, 8 arsenal, 16 social profile, 32 store, 64 online store, 128 unit details, 256
     * matchmaking, 512 shop.
     */
    public static void buildMenu(int menuType) {
        int selectedState = 2;
        currentMenu = menuType;
        float arrowShift = 0.04F;
        if (menuType != 1) {
            if (menuType == 2) {
                layoutMode = 1;
                // Preview -2 of the current flag at the left, which updateCapacityButtons redraws.
                addAnimatedSprite(0.45F, 0.45F, -(GameRenderer.aspectRatio * 0.5F) + 0.225F + 0.1F, 0.0F, -3.0F, menuType, -2,
                        renderStyleTexture(null, GameEngine.current.state, 256), true, false);
                float slotX = GameRenderer.aspectRatio * 0.5F - 0.15F;
                float slotY = 0.14F;
                // three rows of seven style slots
                for (int slot = 1; slot <= 21; slot++) {
                    // Slot ids are slot+100, so 101 to 121. alignMarkerWith below is called with
                    // the same +100 offset, so the two must change together.
                    addAnimatedSprite(0.1F, 0.1F, slotX, slotY, -3.0F, menuType, slot + 100, null, true, false);
                    slotX -= 0.15F;
                    if (slot == 7 || slot == 14) {
                        slotX = GameRenderer.aspectRatio * 0.5F - 0.15F;
                        slotY -= 0.125F;
                    }
                }
                // Fills the 21 empty slots with pattern previews.
                refreshStyleSlots();
                addAnimatedSprite(0.125F, 0.125F, 0.0F, 0.0F, -4.0F, menuType, -3,
                        GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_selection_frame, false),
                                GameRenderer.noLightShader), true, false);
                // The selection frame (-3) is placed on the slot of the current pattern.
                alignMarkerWith(GameEngine.current.state.firstLevel + 100);
                float labelX = GameRenderer.aspectRatio * 0.5F - 0.15F;
                addAnimatedSprite(0.3F, 0.075F, labelX, 0.3F, -3.0F, menuType, 6, createColorLabel(1), true, false);
                float labelX2 = labelX - 0.31F;
                addAnimatedSprite(0.3F, 0.075F, labelX2, 0.3F, -3.0F, menuType, 7, createColorLabel(2), true, false);
                float labelX3 = labelX2 - 0.31F;
                addAnimatedSprite(0.3F, 0.075F, labelX3, 0.3F, -3.0F, menuType, 8, createColorLabel(3), true, false);
                addAnimatedSprite(0.3F, 0.075F, labelX3 - 0.31F, 0.3F, -3.0F, menuType, 69, createColorLabel(4), true,
                        false);
                // The shape button needs featureFlags bit 2, the same bit drawFlagMark needs.
                if ((GameFlow.featureFlags & 2) > 0) {
                    addAnimatedSprite(0.4F, 0.1F, GameRenderer.aspectRatio * 0.5F - 0.4F, -0.25F, -3.0F, menuType, 9,
                            drawShapeCard(), true, false);
                }
                addAnimatedSprite(0.32F, 0.08F, -0.35F, -0.42F, -3.0F, menuType, 10, backButtonWidget, false, false);
                addAnimatedSprite(0.32F, 0.08F, 0.0F, -0.42F, -3.0F, menuType, 11,
                        renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.random), 50, 1),
                        true, false);
                addAnimatedSprite(0.32F, 0.08F, 0.35F, -0.42F, -3.0F, menuType, 12,
                        renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.apply), 50, 1),
                        true, false);
                return;
            }
            if (menuType != 4) {
                if (menuType != 8) {
                    if (menuType == 16) {
                        float labelX = (GameRenderer.aspectRatio - 0.32F) * 0.5F - 0.05F;
                        StringBuilder builder = new StringBuilder();
                        String usernameLabel = TextUtils.resourceToStringWith(Engine.activity, R.string.username, builder,
                                " : ");
                        Paint.Align align = Paint.Align.LEFT;
                        addAnimatedSprite(0.32F, 0.08F, labelX, 0.33F, -3.0F, menuType, 0,
                                renderTextTexture(null, null, usernameLabel, 256, 64, -740278, 42, align), true, false);
                        float nameX = labelX - 0.512F;
                        ProfileData player = GameEngine.current;
                        String name = (player.flags & 8) > 0 ? player.state.name
                                : Engine.activity.getString(R.string.no_name);
                        Paint.Align centerAlign = Paint.Align.CENTER;
                        addAnimatedSprite(0.64F, 0.08F, nameX, 0.33F, -3.0F, menuType, -11,
                                renderTextTexture(null, null, name, 512, 64, -2236963, 44, centerAlign), true, false);
                        float buttonX = nameX - 0.512F;
                        int flags = GameEngine.current.flags;
                        int hasName = flags & 8;
                        // Without a name the button offers set username; with a name and flags bit
                        // 0x10 clear it offers change username; otherwise there is no button.
                        if (hasName == 0) {
                            addAnimatedSprite(0.32F, 0.08F, buttonX, 0.33F, -3.0F, menuType, 27,
                                    renderButtonTexture(null, backgroundPainter,
                                            Engine.activity.getString(R.string.set_username), 44, 1), true, false);
                        } else if (hasName > 0 && (flags & 0x10) == 0) {
                            addAnimatedSprite(0.32F, 0.08F, buttonX, 0.33F, -3.0F, menuType, 27,
                                    renderButtonTexture(null, backgroundPainter,
                                            Engine.activity.getString(R.string.change_username), 44, 1), true, false);
                        }
                        float followingsX = (GameRenderer.aspectRatio - 0.32F) * 0.5F - 0.05F;
                        StringBuilder followingsBuilder = new StringBuilder();
                        addAnimatedSprite(0.32F, 0.08F, followingsX, 0.16000001F, -3.0F, menuType, 0,
                                renderTextTexture(null, null, TextUtils.resourceToStringWith(Engine.activity,
                                        R.string.followings, followingsBuilder, " : "), 256, 64, -740278, 42, align),
                                true, false);
                        float followingsCountX = followingsX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, followingsCountX, 0.16000001F, -3.0F, menuType, -13,
                                renderTextTexture(null, null, String.valueOf(ServerProtocol.followingList.size()), 256, 64,
                                        -2236963, 50, centerAlign), true, false);
                        Sprite showButton = addAnimatedSprite(0.32F, 0.08F, followingsCountX - 0.352F, 0.16000001F,
                                -3.0F, menuType, 28, renderButtonTexture(null, backgroundPainter,
                                        Engine.activity.getString(R.string.show), 50, 1), false, false);
                        float followersX = (GameRenderer.aspectRatio - 0.32F) * 0.5F - 0.05F;
                        StringBuilder followersBuilder = new StringBuilder();
                        addAnimatedSprite(0.32F, 0.08F, followersX, -0.00999999F, -3.0F, menuType, 0,
                                renderTextTexture(null, null, TextUtils.resourceToStringWith(Engine.activity,
                                        R.string.followers, followersBuilder, " : "), 256, 64, -740278, 42, align),
                                true, false);
                        float followersCountX = followersX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, followersCountX, -0.00999999F, -3.0F, menuType, -14,
                                renderTextTexture(null, null, String.valueOf(ServerProtocol.followerList.size()), 256, 64,
                                        -2236963, 50, centerAlign), true, false);
                        float followersShowX = followersCountX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, followersShowX, -0.00999999F, -3.0F, menuType, 30,
                                showButton.shader, false, false);
                        Sprite requestsButton = addAnimatedSprite(0.32F, 0.08F, followersShowX - 0.352F,
                                -0.00999999F, -3.0F, menuType, 32, renderButtonTexture(null, backgroundPainter,
                                        Engine.activity.getString(R.string.requests), 44, 1), true, false);
                        // Request badges -17 and -18 appear only while their lists are not empty.
                        if (!ServerProtocol.followRequestList.isEmpty()) {
                            addBadge(requestsButton, -0.1424F, 0.038399998F, -17);
                        }
                        float friendsX = (GameRenderer.aspectRatio - 0.32F) * 0.5F - 0.05F;
                        StringBuilder friendsBuilder = new StringBuilder();
                        addAnimatedSprite(0.32F, 0.08F, friendsX, -0.17999999F, -3.0F, menuType, 0,
                                renderTextTexture(null, null, TextUtils.resourceToStringWith(Engine.activity,
                                        R.string.friends, friendsBuilder, " : "), 256, 64, -740278, 42, align),
                                true, false);
                        float friendsCountX = friendsX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, friendsCountX, -0.17999999F, -3.0F, menuType, -15,
                                renderTextTexture(null, null, String.valueOf(ServerProtocol.friendsList.size()), 256, 64,
                                        -2236963, 50, centerAlign), true, false);
                        float friendsShowX = friendsCountX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, friendsShowX, -0.17999999F, -3.0F, menuType, 35,
                                showButton.shader, true, false);
                        Sprite friendRequestsButton = addAnimatedSprite(0.32F, 0.08F, friendsShowX - 0.352F,
                                -0.17999999F, -3.0F, menuType, 36, requestsButton.shader, true, false);
                        if (!ServerProtocol.friendRequestList.isEmpty()) {
                            addBadge(friendRequestsButton, -0.1424F, 0.038399998F, -18);
                        }
                        addAnimatedSprite(0.32F, 0.08F, 0.35F, -0.42F, -3.0F, menuType, 23,
                                renderButtonTexture(null, backgroundPainter,
                                        Engine.activity.getString(R.string.settings), 50, 1), true, false);
                        addAnimatedSprite(0.32F, 0.08F, 0.0F, -0.42F, -3.0F, menuType, 37,
                                renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.help), 50,
                                        1), true, false);
                        addAnimatedSprite(0.32F, 0.08F, -0.35F, -0.42F, -3.0F, menuType, 22, backButtonWidget, false,
                                false);
                        return;
                    }
                    if (menuType != 32) {
                        if (menuType == 64) {
                            addAnimatedSprite(0.32F, 0.08F, -0.2F, -0.42F, -3.0F, menuType, 45, backButtonWidget, false,
                                    false);
                            addAnimatedSprite(0.32F, 0.08F, 0.2F, -0.42F, -3.0F, menuType, 46,
                                    renderButtonTexture(null, backgroundPainter,
                                            Engine.activity.getString(R.string.followings), 40, 1), true, false);
                            // Menu 64 adds no cards here; syncOnlineList fills them later.
                            addOrUpdateLabel(10, 2.0F, Engine.activity.getString(R.string.friends_store), -16724992);
                            return;
                        }
                        if (menuType == 128) {
                            // selectedIndex must be a valid index into GameEngine.cachedItems before this
                            // menu is built.
                            SpriteTemplate ir = (SpriteTemplate) GameEngine.cachedItems.get(selectedIndex);
                            app.render.Sprite previewUnit = new app.render.Sprite(0);
                            addAnimatedSprite(0.9F, 0.9F, 0.25F, -0.05F, -3.0F, 1048704, -25, drawStatsCard(null, ir),
                                    true, false);
                            // Arrows 52-55 line up with the rows of the stat sheet. Without arrow
                            // 52, arrowShift moves the others up, for example arrow 53 from -0.01
                            // to 0.105.
                            if (ir.tier != 1) {
                                addAnimatedSprite(0.07F, 0.07F, 0.31F, 0.105000004F, -4.0F, 128, 52, arrowTexture,
                                        false, false);
                            } else {
                                arrowShift = 0.155F;
                            }
                            addAnimatedSprite(0.07F, 0.07F, 0.31F, -0.05F + arrowShift, -4.0F, 128, 53, arrowTexture,
                                    false, false);
                            float arrowY = arrowShift - 0.115F;
                            if (ir.kind != 5) {
                                addAnimatedSprite(0.07F, 0.07F, 0.31F, arrowY + -0.05F, -4.0F, 128, 54, arrowTexture,
                                        false, false);
                                arrowY -= 0.115F;
                            }
                            if (ir.size > 3) {
                                addAnimatedSprite(0.07F, 0.07F, 0.31F, arrowY + -0.05F, -4.0F, 128, 55, arrowTexture,
                                        false, false);
                            }
                            // previewUnit must be filled from the row before it is handed to spawnEntity.
                            ir.copyTo(previewUnit);
                            // A preview unit is spawned in the scene.
                            GameEngine.spawnEntity(true, -0.5F, 0.0F, GameEngine.current.state.id, 0, previewUnit)
                                    .applyTypeSettings(-0.35F, 2.0F);
                            if (GameFlow.tutorialHighlight == 9300) {
                                clearHandCursor();
                                GameFlow.startTutorial(10);
                                GameFlow.advanceTutorial();
                            }
                            addAnimatedSprite(0.32F, 0.08F, 0.32F - GameRenderer.aspectRatio * 0.5F, -0.42F, -4.0F,
                                    menuType, 51, backButtonWidget, false, false);
                            return;
                        }
                        if (menuType == 256) {
                            addAnimatedSprite(0.6F, 0.075F, 0.0F, 0.0F, -3.0F, menuType | 0x100000, -27,
                                    renderTextTexture(null, null, Engine.activity.getString(R.string.finding_opponent),
                                            512, 64, -2236963, 60, Paint.Align.RIGHT), true, false);
                            addAnimatedSprite(0.32F, 0.08F, 0.0F, -0.2F, -3.0F, menuType, 60, backButtonWidget, false,
                                    false);
                            // The dot animation starts over.
                            lastCode = 0;
                            offsetX = 0.0F;
                            return;
                        }
                        if (menuType == 512) {
                            loadBitmaps();
                            // The first product's x is also the drag limit that update uses for
                            // this row.
                            float productX = 0.1F - (GameRenderer.aspectRatio - 0.35F) * 0.5F;
                            Renderer buyTex = renderButtonTexture(null, backgroundPainter,
                                    Engine.activity.getString(R.string.buy), 50, 1);
                            Sprite btn = addAnimatedSprite(0.35F, 0.7F, productX, 0.02F, -1.0F, 131584, 0,
                                    buildProductImage(6), true, false);
                            Vec3 pos = btn.position;
                            addAnimatedSprite(0.28F, 0.07F, pos.x, pos.y - 0.29F, -2.0F, 131584, 85, buyTex, false,
                                    false);
                            // firstItem and lastItem mark the row's ends for dragging. The row
                            // shows coin packs 6 and 7, then gem packs 1-4, and pack 5 only with
                            // featureFlags bit 0x10; the buy buttons are 85, 86 and 80-84.
                            firstItem = btn;
                            float productX2 = productX + 0.38F;
                            Vec3 pos2 = addAnimatedSprite(0.35F, 0.7F, productX2, 0.02F, -1.0F, 131584, 0,
                                    buildProductImage(7), true, false).position;
                            addAnimatedSprite(0.28F, 0.07F, pos2.x, pos2.y - 0.29F, -2.0F, 131584, 86, buyTex, false,
                                    false);
                            float productX3 = productX2 + 0.38F;
                            Vec3 pos3 = addAnimatedSprite(0.35F, 0.7F, productX3, 0.02F, -1.0F, 131584, 0,
                                    buildProductImage(1), true, false).position;
                            addAnimatedSprite(0.28F, 0.07F, pos3.x, pos3.y - 0.29F, -2.0F, 131584, 80, buyTex, true,
                                    false);
                            float productX4 = productX3 + 0.38F;
                            Vec3 pos4 = addAnimatedSprite(0.35F, 0.7F, productX4, 0.02F, -1.0F, 131584, 0,
                                    buildProductImage(2), true, false).position;
                            addAnimatedSprite(0.28F, 0.07F, pos4.x, pos4.y - 0.29F, -2.0F, 131584, 81, buyTex, false,
                                    false);
                            float productX5 = productX4 + 0.38F;
                            Vec3 pos5 = addAnimatedSprite(0.35F, 0.7F, productX5, 0.02F, -1.0F, 131584, 0,
                                    buildProductImage(3), true, false).position;
                            addAnimatedSprite(0.28F, 0.07F, pos5.x, pos5.y - 0.29F, -2.0F, 131584, 82, buyTex, false,
                                    false);
                            float productX6 = productX5 + 0.38F;
                            Sprite btn6 = addAnimatedSprite(0.35F, 0.7F, productX6, 0.02F, -1.0F, 131584, 0,
                                    buildProductImage(4), true, false);
                            Vec3 pos6 = btn6.position;
                            addAnimatedSprite(0.28F, 0.07F, pos6.x, pos6.y - 0.29F, -2.0F, 131584, 83, buyTex, false,
                                    false);
                            lastItem = btn6;
                            if ((0x10 & GameFlow.featureFlags) > 0) {
                                Sprite btn7 = addAnimatedSprite(0.35F, 0.7F, productX6 + 0.38F, 0.02F, -1.0F, 131584,
                                        0, buildProductImage(5), true, false);
                                Vec3 pos7 = btn7.position;
                                addAnimatedSprite(0.28F, 0.07F, pos7.x, pos7.y - 0.29F, -2.0F, 131584, 84, buyTex,
                                        false, false);
                                lastItem = btn7;
                            }
                            addAnimatedSprite(0.32F, 0.08F, 0.0F, -0.42F, -3.0F, menuType, 73, backButtonWidget, false,
                                    false);
                            return;
                        }
                    } else {
                        loadBitmaps();
                        buildPanel(menuType);
                        int unitCount = GameEngine.storeUnitList.size();
                        if (unitCount == 0) {
                            addOrUpdateLabel(8, 4.0F, Engine.activity.getString(R.string.store_is_empty), -43691);
                            return;
                        }
                        // One card is centered; more start at -count*0.45 - 0.2.
                        float cardX = unitCount < 2 ? 0.0F : -unitCount * 0.45000002F - 0.2F;
                        for (int index = 0; index < unitCount; index++) {
                            app.render.Sprite storeUnit = (app.render.Sprite) GameEngine.storeUnitList.get(index);
                            ArrayList list = storeCards;
                            // Units whose name already has an entry in storeCards get no new
                            // card, and cardX does not advance, so skipped units leave no gap. The
                            // list is not cleared here, so a unit keeps its single card across
                            // rebuilds.
                            if (findUnitByName(list, storeUnit.name, 0) == null) {
                                Effect e = new Effect();
                                e.item = storeUnit;
                                e.sprite = addAnimatedSprite(0.3F, 0.6F, cardX, 0.055F, -1.0F, 32, 0,
                                        drawBuildingCard(null, storeUnit), true, true);
                                e.marker = null;
                                list.add(e);
                                cardX += 0.45000002F;
                            }
                        }
                        Sprite toggle = findActorByType(43);
                        if (toggle != null) {
                            // Passes 2 when the low four bits of the toggle's stateWord equal 2, and
                            // 1 otherwise.
                            updateItemStates((toggle.stateWord & 0xf) != 2 ? 1 : selectedState);
                            return;
                        }
                    }
                } else {
                    loadBitmaps();
                    buildPanel(menuType);
                    refreshArsenalList();
                    spreadItems(menuType);
                    // Without GameEngine.current.dirty, the load-previous-game button (72) is
                    // offered; otherwise tutorial 6 may start.
                    if (!GameEngine.current.dirty) {
                        addAnimatedSprite(0.36F, 0.09F, 0.0F, 0.2F, -3.0F, menuType, 72,
                                renderButtonTexture(null, backgroundPainter,
                                        Engine.activity.getString(R.string.load_prev_game), 44, 1), true, false);
                    } else if (GameFlow.tutorialHighlight == 14) {
                        clearHandCursor();
                        GameFlow.startTutorial(6);
                        GameFlow.advanceTutorial();
                    }
                    if ((GameFlow.featureFlags & 1) > 0) {
                        ProfileData player = GameEngine.current;
                        int level = player.state.level;
                        if (level <= 50) {
                            // The rating prompt (screen 39) shows once at level 20-50 (mode bit 4)
                            // and once at 30-50 (bit 8). Mode bit 2 blocks both, and each saves
                            // the profile.
                            if (level >= 20 && (player.mode & 6) == 0) {
                                showScreen(39);
                                ProfileData playerState = GameEngine.current;
                                playerState.mode |= 4;
                                playerState.saveProfile();
                                return;
                            }
                            if (level >= 30 && (player.mode & 0xa) == 0) {
                                showScreen(39);
                                ProfileData playerState = GameEngine.current;
                                playerState.mode |= 8;
                                playerState.saveProfile();
                                return;
                            }
                        }
                    }
                }
            } else {
                buildItemRows();
                addAnimatedSprite(0.32F, 0.08F, 0.32F - GameRenderer.aspectRatio * 0.5F, -0.42F, -4.0F, menuType, 50,
                        backButtonWidget, false, false);
                int highlight = GameFlow.tutorialHighlight;
                if (highlight == 13) {
                    // Tutorial 3 or 9 depends on mode bit 0x10; tutorial 15 also sets mode bit
                    // 0x20 and saves.
                    GameFlow.startTutorial((GameEngine.current.mode & 0x10) == 0 ? 3 : 9);
                    GameFlow.advanceTutorial();
                    return;
                }
                if (highlight == 51) {
                    clearHandCursor();
                    GameFlow.startTutorial(15);
                    GameFlow.advanceTutorial();
                    ProfileData playerState = GameEngine.current;
                    playerState.mode |= 0x20;
                    playerState.saveProfile();
                    return;
                }
            }
        } else {
            // bannerSprite must already exist, made by setBannerTexture.
            bannerSprite.visible = true;
            float gemX = (GameRenderer.aspectRatio - 0.28F) * 0.5F - 0.02F;
            Sprite gold = goldGroup;
            NumberFormat format = numberFormat;
            if (gold == null) {
                goldGroup = addAnimatedSprite(0.28F, 0.07F, gemX - 0.28F - 0.02F, 0.45F, -3.0F, 0, 0,
                        renderButtonTexture(null, resourceBackground, format.format(GameEngine.current.gold), 60, 2), true, false);
            }
            if (gemGroup == null) {
                gemGroup = addAnimatedSprite(0.28F, 0.07F, gemX, 0.45F, -3.0F, 0, 0,
                        renderButtonTexture(null, resourceBackground, format.format(GameEngine.current.gems), 60, 3), true, false);
            }
            if (levelGroup == null) {
                float levelX = (0.44F - GameRenderer.aspectRatio) * 0.5F + 0.05F;
                Painter label = new Painter(2);
                label.createBitmap(256, 64);
                Painter bar = loadImage(R.raw.img_level_bar);
                label.clearBitmap();
                ProfileData player = GameEngine.current;
                // Health over lives scaled to 188 px; for example, 30 of 120 gives a 47 px bar.
                float progress = (float) player.health / player.lives * 188.0F;
                label.drawTintedBitmap(GameRenderer.barTexture.getBitmap(), 62, 5, (int) progress, 38, -16716288);
                label.drawScaledBitmap((Bitmap) bar.target, 62, 4, 194, 44);
                label.drawScaledBitmap((Bitmap) badgeFrame.target, 0, 0, 64, 64);
                String level = String.valueOf(GameEngine.current.rank);
                drawFittedText(label, level, false, 34, 2, Paint.Align.CENTER, 50.0F);
                Painter.setColor(-1);
                label.drawFilledText(level, 32.0F, 40.0F);
                bar.recycleBitmap();
                levelGroup = addAnimatedSprite(0.44F, 0.11F, levelX, 0.44F, -3.0F, 0, 0,
                        GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) label.target),
                                GameRenderer.noLightShader), true, false);
            }
            float scaledWidth = GameRenderer.aspectRatio * 0.23F;
            // The column never sits closer to center than 0.413.
            float columnX = scaledWidth < 0.413F ? 0.413F : scaledWidth;
            Painter bgBar = loadRawImage(R.raw.tex_bg_512_256);
            addAnimatedSprite(0.1F, 0.1F, -0.065F, 0.44F, -3.0F, menuType, 70,
                    GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_menu, false), GameRenderer.noLightShader),
                    true, false);
            addAnimatedSprite(0.1F, 0.1F, 0.065F, 0.44F, -3.0F, menuType, 71,
                    GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_gstore, false), GameRenderer.noLightShader),
                    true, false);
            float leftX = -columnX;
            Sprite profileCard = addAnimatedSprite(0.82F, 0.41F, leftX, 0.19F, -3.0F, menuType | 0x100000, -12,
                    drawProfileCard(null, bgBar), true, false);
            // Recycled only after drawProfileCard has used it.
            bgBar.recycleBitmap();
            Vec3 cardPos = profileCard.position;
            addAnimatedSprite(0.08F, 0.16F, cardPos.x + 0.3F, cardPos.y + 0.03F, -4.0F, menuType, 20, createIconTexture(),
                    true, false);
            addAnimatedSprite(0.1F, 0.1F, cardPos.x, cardPos.y - 0.11F, -4.0F, menuType, 13,
                    GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_factory, false),
                            GameRenderer.noLightShader), true, false);
            addAnimatedSprite(0.09F, 0.09F, cardPos.x + 0.14F, cardPos.y - 0.12F, -4.0F, menuType, 66,
                    GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_camp, false), GameRenderer.noLightShader),
                    true, false);
            addAnimatedSprite(0.08F, 0.08F, cardPos.x + 0.28F, cardPos.y - 0.12F, -4.0F, menuType, 67,
                    GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_ach, false), GameRenderer.noLightShader),
                    true, false);
            if ((GameFlow.featureFlags & 4) > 0) {
                addAnimatedSprite(0.09F, 0.09F, cardPos.x - 0.14F, cardPos.y - 0.12F, -4.0F, menuType, 21,
                        GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_social, false),
                                GameRenderer.noLightShader), true, false);
                addAnimatedSprite(0.085F, 0.085F, cardPos.x - 0.28F, cardPos.y - 0.12F, -4.0F, menuType, 38,
                        GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_store, false),
                                GameRenderer.noLightShader), true, false);
            }
            addAnimatedSprite(0.15F, 0.15F, cardPos.x - 0.26F, cardPos.y + 0.04F, -4.0F, menuType, 5,
                    renderStyleTexture(null, GameEngine.current.state, 128), true, false);
            goldMineCard = addAnimatedSprite(0.82F, 0.21319999F, columnX, 0.25F, -3.0F, menuType, 0,
                    drawMineCard(null, mineCardBackground, false, null), true, false);
            // Upgrade arrows 3 and 4 appear while the mines are below their limits.
            if (GameEngine.current.xp < GameFlow.ratingLimit) {
                addAnimatedSprite(0.09F, 0.09F, columnX, goldMineCard.position.y - 0.015F, -4.0F, menuType, 3,
                        arrowTexture, false, false);
            }
            gemMineCard = addAnimatedSprite(0.82F, 0.21319999F, columnX, 0.0F, -3.0F, menuType, 0,
                    drawMineCard(null, mineCardBackground, true, null), true, false);
            if (GameEngine.current.level < GameFlow.starLimit) {
                addAnimatedSprite(0.09F, 0.09F, columnX, gemMineCard.position.y - 0.015F, -4.0F, menuType, 4,
                        arrowTexture, false, false);
            }
            Bitmap sidebarBitmap = Texture.decodeBitmap(
                    Engine.activity.getResources().openRawResource(R.raw.tex_bg_sp));
            Bitmap sidebarTarget = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sidebarTarget);
            sidebarTarget.eraseColor(0);
            if (sidebarBitmap != null) {
                Rect r = new Rect();
                r.left = 0;
                r.right = 512;
                r.top = 0;
                r.bottom = 256;
                canvas.drawBitmap(sidebarBitmap, null, r, Painter.paint);
                sidebarBitmap.recycle();
            }
            Painter.setRedColor();
            Painter.setTextStyle(50.0F, false, 0.0F, Paint.Align.CENTER);
            // Past the last level, the battle panel says finished and has no battle button.
            if (GameEngine.current.state.level > GameFlow.levelCount) {
                String text = Engine.activity.getString(R.string.finished);
                Painter.paint.setStyle(Paint.Style.FILL);
                canvas.drawText(text, 256.0F, 130.0F, Painter.paint);
            } else {
                String text2 = Engine.activity.getString(R.string.sp);
                Painter.paint.setStyle(Paint.Style.FILL);
                canvas.drawText(text2, 130.0F, 130.0F, Painter.paint);
            }
            Sprite battlePanel = addAnimatedSprite(0.82F, 0.41F, columnX, -0.3F, -3.0F, menuType, 0,
                    GameRenderer.createSprite(TextureLoader.createFromBitmap(sidebarTarget), GameRenderer.noLightShader), true,
                    false);
            if (GameEngine.current.state.level <= GameFlow.levelCount) {
                Painter spButton = loadImage(R.raw.img_sp_button);
                Vec3 pos = battlePanel.position;
                float battleButtonX = 0.17F + pos.x;
                float battleButtonY = pos.y;
                StringBuilder sb = new StringBuilder();
                TextUtils.appendResource(Engine.activity, R.string.battle, sb, " ");
                addAnimatedSprite(0.32F, 0.16F, battleButtonX, battleButtonY, -4.0F, menuType, 14,
                        renderButtonTexture(null, spButton, sb.append(GameEngine.current.state.level).toString(), 60, 6), true,
                        false);
                // Recycled after renderButtonTexture has drawn from it.
                spButton.recycleBitmap();
            }
            // Created with no texture so the card has a position before renderTournamentImage
            // places its buttons relative to it.
            Sprite tournamentCard = addAnimatedSprite(0.82F, 0.41F, leftX, -0.24F, -3.0F, menuType, -26, null, true, false);
            tournamentCard.shader = renderTournamentImage(null, tournamentCard);
            ProfileData playerState = GameEngine.current;
            int achievements = playerState.mode;
            int tutorialDone = achievements & 0x10;
            // Tutorial 2 or 5 runs below level 3 until mode bit 0x10 is set; tutorial 8 runs below
            // level 4 after that, until bit 0x20.
            if (tutorialDone == 0 && playerState.state.level < 3) {
                GameFlow.startTutorial(GameFlow.tutorialHighlight == 50 ? 5 : 2);
                GameFlow.advanceTutorial();
            } else if (tutorialDone > 0 && (achievements & 0x20) == 0 && playerState.state.level < 4) {
                GameFlow.startTutorial(8);
                GameFlow.advanceTutorial();
            }
            ProfileData current = GameEngine.current;
            int flags = current.flags;
            // With flags bit 1 clear and bit 2 set, bit 2 is cleared and the results screen (31)
            // is shown once.
            if ((flags & 1) == 0 && (flags & 2) > 0) {
                current.flags = flags & ~2;
                showScreen(31);
            }
        }
    }

	public static void update () {
		int i, j;
		// Walks backwards because sprites are removed during the pass.
		for (i=spriteList.size()-1;i>-1;i--) {
			final Sprite current = (Sprite) spriteList.get(i);
			
			// Bit 0x4000 of flagBits marks a one-shot pulse. alpha serves as the sine phase and
			// runs from 0 to about pi, so the scale swells to 1.15 times the end size and comes
			// back. For example, phase pi/2 gives endX * 1.15.
			if ((current.flagBits & 0x4000)>0) { // pulse animation
				current.alpha+= Engine.smoothedDelta*20.0f;
				if (current.alpha>3.1416f) {
					current.flagBits = current.flagBits & (~0x4000);
					current.alpha=0.0f; 
				}
				float pulseAmount = (float)Math.sin(current.alpha);
				current.scaleX=current.uMax+current.uMax*pulseAmount*0.15f;
				current.scaleY=current.vMax+current.vMax*pulseAmount*0.15f;
				current.updateTransform();
				// When a pulse ends on a sprite that is still fading, alpha is set to 1 and the
				// fade carries on from full.
				if (((current.flagBits & 0x4000) == 0) && current.fadeState > 0)
					current.alpha = 1;
			} else if (current.fadeState > 0) {
				// fadeState 1 fades in, 2 fades out and 3 is settled. Both fades run at 9 alpha
				// per unit of smoothedDelta.
				final int state = current.fadeState;
				if (state == 1) {
					current.alpha+=Engine.smoothedDelta*9.0f;
				} else if (state == 2 && (current.alpha-=Engine.smoothedDelta*9.0f) < 0.0f) {
					// this ends the pass over the sprite list
					if (pressedButtonId> 0 && pressedButtonId== current.actorId && dispatchAction(current.actorId) == 2)
						break;
					// Shared textures (not dirty) get their light values back to 1, so later
					// sprites using them start fully lit.
					if (!current.dirty) current.shader.lightColor[0]=current.shader.lightColor[1]=current.shader.lightColor[2]=current.shader.lightColor[3]=1.0f;
					removeSprite (current);
					continue;
				}
				if (state == 1 || state == 2) {
					if (current.alpha>1.0f) { 
						current.alpha=1.0f; 
						current.fadeState = 3;
					}
					// backgroundRenderer stays opaque while its sprite scales.
					if (current.shader!=backgroundRenderer) {
						current.shader.lightColor[0]=current.alpha;
					}
					else current.shader.lightColor[0]=1.0f;
					// Scale moves from 10% to the target as alpha grows; for example, a target of
					// 0.27 at alpha 0.5 gives 0.1485.
					current.scaleX = current.uMin + (current.uMax - current.uMin) * current.alpha;
					current.scaleY = current.vMin + (current.vMax - current.vMin) * current.alpha;
					current.updateTransform();
				}
			}

			if (current.actorId==-10) {
				// The -10 badge rises at 0.1 per unit and loses 3 opacity per unit once it passes
				// its alpha, until it is removed.
				current.position.y += 0.1f * Engine.smoothedDelta;
				current.updateTransform();
				if (current.position.y> current.alpha) current.shader.lightColor[0]-=Engine.smoothedDelta*3;
				if (current.shader.lightColor[0]<0) removeSprite (current);
			} else if (current.actorId == -23) {
				// The -23 label keeps its aspect ratio while it shrinks.
				float widthPerHeight= current.scaleX/current.scaleY;
				current.scaleY -= Engine.smoothedDelta*2.4f;
				
				if (current.scaleY<current.vMax) current.scaleY=current.vMax;
				
				current.scaleX=widthPerHeight*current.scaleY;
				current.updateTransform();
				current.shader.lightColor[0]= 1.0f + (current.vMax-current.scaleY)*current.uMax;
			}
			
			// horizontal slide: 0x20 moves right, 0x40 moves to the next slot
			if ((current.stateWord & 0x30) > 0) {
				// The low nibble of stateWord is the slot index. Only bits 0x10 and 0x20 start
				// motion, and without 0x20 the sprite moves left.
				j=current.stateWord & 0x0f;
				final float targetOffsetX ;
				if ((current.stateWord & 0x40) > 0) {
					if ((current.stateWord & 0x20) > 0) j++; else j--;
					// Example: stateWord 0x40 | 0x20 | 3 slides right to level 4 (offset 0.12),
					// then stores 4 | 0x40 and redraws the price label.
					targetOffsetX=getSlotOffset(j); 
				} else if ((current.stateWord & 0x20) > 0) targetOffsetX=0.025f;
				else targetOffsetX=-0.025f;
				
				if ((current.stateWord & 0x20) > 0) {
					current.position.x += Engine.smoothedDelta * 0.7f;
					if (current.position.x>current.parent.position.x+targetOffsetX) {
						current.position.x = current.parent.position.x+targetOffsetX;
						if ((current.stateWord & 0x40) > 0) {
							current.stateWord = j | 0x40;
							drawPriceIncrease(current, j);
						} else {
							current.stateWord = 1;
							// A switch knob ends at rest (1 right, 2 left), and showItemActions
							// reacts to it.
							showItemActions(current);
						}
					}
				} else { //left 
					current.position.x -= Engine.smoothedDelta * 0.7f;
					if (current.position.x<current.parent.position.x+targetOffsetX)
					{
						current.position.x = current.parent.position.x+targetOffsetX;
						if ((current.stateWord & 0x40) > 0) {
							current.stateWord = j | 0x40;
							drawPriceIncrease(current, j);
						} else {
							current.stateWord = 2;
							showItemActions(current);
						}
					}
				}
				
				current.updateTransform();
			}
		}
		
		// Timed entries age by deltaTime and fade out after their lifetime.
		for (i=timedLabels.size()-1;i>=0;i--) {
			final Marker panel = (Marker) timedLabels.get(i);
			panel.scaleX+=Engine.deltaTime;
			if (panel.scaleX> panel.scaleY) {
				panel.sprite.fadeState = 2;
				timedLabels.remove(i);
			}
		}
		
		if (handCursor!=null) { // hand hint moving up and down
			switch (handCursor.stateWord) {
			case 1:
				handCursor.position.y +=Engine.smoothedDelta*0.5f;
				if (handCursor.position.y> handCursor.vMax) handCursor.stateWord=2;
				break;
			case 2:
				handCursor.position.y -=Engine.smoothedDelta*0.5f;
				if (handCursor.position.y< handCursor.vMin) 
					handCursor.stateWord=1;
				break;
			case 3:
				handCursor.position.y -=Engine.smoothedDelta*0.5f;
				if (handCursor.position.y< handCursor.vMin) {
					TextureLoader.release(handCursor.shader.getFirst());
					handCursor.shader.replace(0, TextureLoader.loadFromResource(R.raw.tex_hand_drag, false));
					handCursor.stateWord=4;
				}
				break;
			case 4:
				handCursor.position.y +=Engine.smoothedDelta*0.3f;
				if (handCursor.position.y> handCursor.vMax) {
					TextureLoader.release(handCursor.shader.getFirst());
					handCursor.shader.replace(0, TextureLoader.loadFromResource(R.raw.tex_hand_click, false));
					handCursor.stateWord=3;
				}
				break;
			}	
			handCursor.updateTransform();
		}
		final int maxCount = spriteList.size();
		// While any sprite is fading out, the rest of the frame's logic waits.
		for (i=0;i<maxCount;i++) if (((Sprite) spriteList.get(i)).fadeState == 2) return;
		if (GameEngine.current.dirty) {
	  		if (GameRenderer.gameState == 5) {
	    		j=activeItems.size();
	    		for (i=0;i<j;i++) {
	    			final Effect slot = (Effect)activeItems.get(i);
	    			// Queue cards the player cannot afford with energy are redrawn dimmed, and
	    			// redrawn normally again once they can be afforded.
	    			if (GameEngine.playerEnergy<slot.item.cost) {
	    				if (!slot.active) {drawUnitCard(slot.sprite.shader, slot, true); slot.active = true;}
	    			} else {
	    				if (slot.active) { 
	    					drawUnitCard(slot.sprite.shader, slot, false);
	    					slot.active = false;
	    				}
	    				// On level 1 the hint hand points at a card with more than two units while
	    				// no unit is deployed.
	    				if (GameEngine.current.state.level==1 && handCursor==null && slot.item.count>2 && GameEngine.playerEntity == null && GameEngine.playerState.kind <= 0)
	    					highlightActor(slot.sprite, 3);
	    			} 
	    		}				
				if (compact) {
					// Remaining round time is roundSeconds plus the map's start tick minus now;
					// under 20 s the timer card updates every half second.
					long remaining = GameFlow.roundSeconds * 1000L + ServerProtocol.mapInfo.tick - ServerProtocol.currentClock();
					if (remaining<0) remaining=0;
					if (remaining<20000 && phase==0) {
						offsetY+=Engine.smoothedDelta;
						if (offsetY>0.5f) {
							offsetY=offsetY-0.5f;
							if (timerCard==null) timerCard = addAnimatedSprite (0.28f, 0.14f, 0f, 0.25f, 0f, 32768, 0, drawTimerCard(null, remaining), true, false);
							else drawTimerCard(timerCard.shader, remaining);
						}
					} else if (timerCard!=null) {
						timerCard.fadeState = 2;
						timerCard = null;
					}
				}
				switch (phase) {
				case 23: 
					// The result screen gains a row every 0.2 units until reload reaches 9, with a
					// sound per row.
					if (GameEngine.playerState.reload < 9) {
						GameEngine.playerState.scale += Engine.smoothedDelta;
						if (GameEngine.playerState.scale > 0.2f) {
							GameEngine.playerState.scale-=0.2f;
							GameEngine.playerState.reload++;
							drawScreen(23);
							GameFlow.playSoundIndex(4);
							return;
						}
					}
					break;
				case 24: advanceLevel(); return;
	    		}
	  		} else {
	  			if (phase>0) {
		  			switch (phase) {
		  			case 10: scrollItems(1); break;
		  			case 11: scrollItems(2); break;
		  			case 12: scrollItems(3); break;
		  			case 13: scrollItems(4); break;
		  			case 14: scrollItems(5); break;
		  			case 15: scrollItems(6); break;
		  			case 16: scrollItems(7); break;
		  			case 17: scrollItems(8); break;
		  			case 18: scrollItems(11); break;
		  			case 19: scrollItems(9); break;
		  			case 20: scrollItems(10); break;
		  			case 24: advanceLevel(); break;
		  			case 34: 
		  			case 35: clampScroll(firstItem, lastItem); break;
		  			}
	  			}
				switch (currentMenu) {
				case 1: 
					offsetY+=Engine.smoothedDelta; 
					if (offsetY>0.5f) {
						final int[] a = new int[1];
						offsetY-=0.5f;
						drawMineCard(goldMineCard.shader, mineCardBackground, false, a);
						if (a[0]>0) {
							if (findActorByType(1)==null) {
								// The gold receive button waits 15 s after lastSearchTime; the gem
								// one does not.
								if (!ServerProtocol.busy && ServerProtocol.currentClock() - lastSearchTime > 15000L) {
									final Renderer textRenderer = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.receive), 50, 1);
									addAnimatedSprite (0.22f, 0.055f, goldMineCard.position.x-0.25f, goldMineCard.position.y-0.045f, -4.0f, 1, 1, textRenderer, true, true);
								}
							}
						}
						drawMineCard(gemMineCard.shader, mineCardBackground, true, a);
						if (a[0]>0) {
							if (findActorByType(2)==null) {
								if (!ServerProtocol.busy) {
									final Renderer textRenderer = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.receive), 50, 1);
									addAnimatedSprite (0.22f, 0.055f, gemMineCard.position.x-0.25f, gemMineCard.position.y-0.045f, -4.0f, 1, 2, textRenderer, true, true);
								}
							}
						}
						if (phase==0 && !Engine.activity.paused) {
							// Request 4 goes out every 20 s; otherwise request 24 is made above
							// level 5.
							if (ServerProtocol.currentClock()-lastFrameTime>20000 && !ServerProtocol.busy) {
								ServerProtocol.requestWithCooldown(4);
								lastFrameTime = ServerProtocol.currentClock();
							} else if (!ServerProtocol.busy && GameEngine.current.state.level>5) {
								ServerProtocol.requestWithCooldown(24);
							}
							final ArrayList events = ServerProtocol.eventList;
							if (!events.isEmpty()) {
								final PlayerInfo info = (PlayerInfo) events.remove(0);
								// The label kind is 50 plus the current count, so each event gets
								// a new label.
								j=timedLabels.size()+50;
								switch (info.score) {
								case 1: addOrUpdateLabel(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.bought, new StringBuilder().append(info.uid).append(" ")), 0xff00ff00); break;
								case 2: addOrUpdateLabel(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.accepted_follow, new StringBuilder().append(info.uid).append(" ")), 0xff00ff00); break;
								case 3: addOrUpdateLabel(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.accepted_friendship, new StringBuilder().append(info.uid).append(" ")), 0xff00ff00); break;
								case 4: addOrUpdateLabel(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.rejected_follow, new StringBuilder().append(info.uid).append(" ")), 0xffff0000); break;
								case 5: addOrUpdateLabel(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.rejected_friendship, new StringBuilder().append(info.uid).append(" ")), 0xffff0000); break;
								case 6: addOrUpdateLabel(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.broke_friendship, new StringBuilder().append(info.uid).append(" ")), 0xffff0000); break;
								case 7: drawPurchaseDialog(Engine.activity.getString(R.string.new_message), info.uid, 1.2f, 0x3c, 0x0, actionButton, 501, null, 0x0, null, 0x0); break;
								case 8: 
									pendingNotice = info;
									// Kind 8 keeps the event for the dialog's second button, 0x210
									// (528).
									drawPurchaseDialog(Engine.activity.getString(R.string.new_message), info.uid, 1.2f, 0x3c, 0x0, actionButton, 501, openButton, 0x210, null, 0x0);break;
								}
							}
						}
						final Sprite c = findActorByType(-26);
						if (c!=null) 
							renderTournamentImage(c.shader, c);
					}
					break;
				case 4: 
					if (GameRenderer.touchDown && GameRenderer.touchDownPrev && phase == 0) {
						
						float dy = (-GameRenderer.touchY[0] + GameRenderer.prevTouchY[0])/GameRenderer.screenHeight;
						if (dy<GameRenderer.clickScale && dy>-GameRenderer.clickScale) dy=0;
						else dy=dy*1.4f;
	
						// The row drags at 1.4 times the finger, with the first card kept at or
						// above 0.16 and the last at or below -0.25; the unit views move with it.
						if (firstItem.position.y+dy<0.16f) dy=0.16f-firstItem.position.y;
						if (lastItem.position.y+dy>-0.25f) dy=-0.25f-lastItem.position.y;
						moveDraggables(0f, dy);
						final ArrayList entities = GameEngine.entities;
						j=entities.size();
						for (i=0;i<j;i++)
							((UnitView) entities.get(i)).position.y+=dy;
					}
					GameEngine.updateEntities();
					break;
				case 8:
					// The arsenal row has 0.45 spacing and the battle queue 0.21.
					adjustScroll(arsenalCards, 0.45000002f);
					layoutSliders(arsenalCards);
					adjustScroll(activeItems, 0.21f);
					break;
				case 32: 
	  				final ArrayList sl = storeCards;
	  				adjustScroll(sl, 0.45000002f);
	  				layoutSliders(sl);
					break;
				case 64: 
					final ArrayList items = onlineCards;
					adjustScroll(items, 0.45000002f);
					layoutSliders(items);
					offsetY+=Engine.smoothedDelta; 
					if (offsetY>0.5f) {
						offsetY=offsetY-0.5f;
						if (!ServerProtocol.busy && buyLog.isEmpty() && phase==0) {
							final ArrayList shops = ServerProtocol.friendsList;
							// At most 50 ids are sent, joined by "#", and an empty list is sent as
							// "0". For example, ids 7 and 9 give "&fr_ids=7#9". The following list
							// is appended to the same string.
							int maxc = shops.size();
							if (maxc==0)
								ServerProtocol.pendingChanges = "&fr_ids=0";
							else {
								final StringBuilder toSend = new StringBuilder();
								if (maxc>50) maxc=50;
								for (i=0;i<maxc;i++) {
									final BackgroundState b = (BackgroundState) shops.get(i);
									if (toSend.length() > 0) toSend.append("#");
									toSend.append(b.id);
								}
								ServerProtocol.pendingChanges = "&fr_ids=" + toSend;
							}
			
							final ArrayList fl = ServerProtocol.followingList;
							maxc = fl.size();
							if (maxc==0)
								ServerProtocol.pendingChanges+="&fo_ids=0";
							else {
								final StringBuilder toSend = new StringBuilder();
								if (maxc>50)
									maxc=50;
								for (i=0;i<maxc;i++) {
									final BackgroundState b = (BackgroundState) fl.get(i);
									if (toSend.length() > 0) toSend.append("#");
									toSend.append(b.id);
								}
								ServerProtocol.pendingChanges+="&fo_ids=" + toSend;
							}
							ServerProtocol.requestWithCooldown(28);
						}
					}
					// queueSaveTimer works here as a 4 s timer for saving the queue.
					if ((queueSaveTimer +=Engine.smoothedDelta) > 4.0f) {
						queueSaveTimer =0;
						if (!ServerProtocol.busy) {
							saveQueue(false);
						}
					}
					break;
				case 128: 
					GameEngine.updateEntities();
					break;
				case 256: 
					if (!ServerProtocol.busy && phase==0) {
						offsetX+=Engine.smoothedDelta;
						// Dots cycle: 1 adds one, 2 two, 3 three; 4 requests 36 and falls through
						// to three; 0 adds none.
						if (offsetX > GameFlow.dotInterval) {
							StringBuilder m = new StringBuilder(Engine.activity.getString(R.string.finding_opponent));
							offsetX-=GameFlow.dotInterval;
							lastCode++; if (lastCode>4) lastCode=0;
							switch (lastCode) {
							case 1: m.append(" ."); break;
							case 2: m.append(" .."); break;
							case 4:
								ServerProtocol.requestWithCooldown(36);
							case 3: m.append(" ..."); break;
							}
							final Sprite c= findActorByType(-27);
							if (c!=null)
								renderTextTexture(c.shader, null, m.toString(), 512, 64, 0xffdddddd, 60, Paint.Align.RIGHT);
						}
					}
					break;
				case 512:
					if (GameRenderer.touchDown && GameRenderer.touchDownPrev) {
						final float dragLimit= 0.1f - (GameRenderer.aspectRatio-0.35f)*0.5f;
						float dx=(GameRenderer.touchX[0]-GameRenderer.prevTouchX[0])/GameRenderer.screenWidth;
						if (dx<GameRenderer.clickScale && dx>-GameRenderer.clickScale) dx=0; else dx=dx*2;
		
						// The row stays between the first product's start x and its mirror on the
						// right.
						if (firstItem.position.x+dx>dragLimit) dx=dragLimit-firstItem.position.x;
						if (lastItem.position.x+dx<-dragLimit) dx=-dragLimit-lastItem.position.x;
						moveDraggables(dx, 0f);
					}
					break;
		  		}
	  		}
		}
	}

	public static Sprite findActorByType(int n) {
		// Searches from the end, so the newest sprite with that id is found; returns null when
		// none matches.
		final int maxi = spriteList.size()-1;
		int i;
		Sprite current;
		for (i=maxi;i>=0;i--) {
			current = (Sprite) spriteList.get(i);
			if (current.actorId==n) return current;
		}
		return null;
	}

	/**
	 * Adds a sprite at full size with no fade (fadeState 0), appended to spriteList.
	 */
	public static Sprite addSprite(float scaleX, float scaleY, float x, float y,
								   float z, int flagBits, int actorId, Renderer renderer, boolean dirty) {
		Sprite sprite = new Sprite();
		sprite.batch = sceneLayer;
		sprite.dirty = dirty;
		sprite.scaleX = scaleX;
		sprite.scaleY = scaleY;
		sprite.position.set(x, y, z);
		sprite.visible = true;
		sprite.updateTransform();
		sprite.shader = renderer;
		sprite.flagBits = flagBits;
		sprite.actorId = actorId;
		sprite.fadeState = 0;
		spriteList.add(sprite);
		return sprite;
	}

	public static Painter loadImage(int resId) {
		Painter painter = new Painter(2);
		Context context = Engine.activity;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false keeps the image at its pixel size on every screen density.
		options.inScaled = false;
		options.inSampleSize = 1;
		painter.target = BitmapFactory.decodeResource(context.getResources(), resId, options);
		return painter;
	}

	public static Sprite addStaticSprite(float scaleX, float scaleY, float x, float y,
										 float z, Renderer renderer) {
		// Same as addSprite but not put into spriteList, so update does not animate it and menu
		// removals skip it.
		Sprite sprite = new Sprite();
		sprite.batch = sceneLayer;
		sprite.dirty = false;
		sprite.scaleX = scaleX;
		sprite.scaleY = scaleY;
		sprite.position.set(x, y, z);
		sprite.visible = true;
		sprite.updateTransform();
		sprite.shader = renderer;
		sprite.fadeState = 0;
		return sprite;
	}

	public static Painter loadRawImage(int resId) {
		Painter painter = new Painter(2);
		// Decodes a raw resource stream instead of a drawable.
		painter.setBitmap(Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId)));
		return painter;
	}

	// Adds a sprite that grows from 10% of its target scale; nearFront inserts it at index 2.
	public static Sprite addAnimatedSprite(float targetScaleX, float targetScaleY, float x, float y,
										   float z, int flagBits, int actorId, Renderer renderer, boolean dirty,
										   boolean nearFront) {
		Sprite sprite = new Sprite();
		sprite.batch = sceneLayer;
		sprite.dirty = dirty;
		sprite.uMax = targetScaleX;
		sprite.vMax = targetScaleY;
		// Starts at 10% scale with alpha 0 and fadeState 1; update grows it to the target. Setting
		// the renderer's lightColor[0] to 0 also affects other sprites sharing that renderer.
		sprite.scaleX = sprite.uMin = targetScaleX * 0.1F;
		sprite.scaleY = sprite.vMin = targetScaleY * 0.1F;
		sprite.alpha = 0.0F;
		sprite.position.set(x, y, z);
		sprite.visible = true;
		sprite.updateTransform();
		sprite.shader = renderer;
		sprite.flagBits = flagBits;
		sprite.actorId = actorId;
		sprite.fadeState = 1;
		if(renderer != null) {
			renderer.lightColor[0] = 0.0F;
		}

		ArrayList list = spriteList;
		if(nearFront) {
			// Inserting at index 2 needs at least two sprites already in the list.
			list.add(2, sprite);
			return sprite;
		}

		list.add(sprite);
		return sprite;
	}

	public static Painter getShapeImage(int shape) {
		// Shapes 0-4 are circle, star, octagon, triangle and medal, each loaded once and cached on
		// a UiRenderer field; other values return null.
		switch (shape) {
			case 0: {
				if (UiRenderer.circleImage == null) {
					UiRenderer.circleImage = UiRenderer.loadImage(R.raw.img_circle);
				}

				return UiRenderer.circleImage;
			}
			case 1: {
				if (UiRenderer.starImage == null) {
					UiRenderer.starImage = UiRenderer.loadImage(R.raw.img_star);
				}

				return UiRenderer.starImage;
			}
			case 2: {
				if (UiRenderer.octagonImage == null) {
					UiRenderer.octagonImage = UiRenderer.loadImage(R.raw.img_8side);
				}

				return UiRenderer.octagonImage;
			}
			case 3: {
				if (UiRenderer.triangleImage == null) {
					UiRenderer.triangleImage = UiRenderer.loadImage(R.raw.img_tri);
				}

				return UiRenderer.triangleImage;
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
		// Sets the pulse bit (16384 is 0x4000) and resets alpha, so update plays one pulse.
		sprite.flagBits |= 16384;
		sprite.alpha = 0f;
		return;
	}

    /**
     * Paints a 1024x256 achievement row: description, next goal and reward, progress bar, and five
     * stars. flag[0] reports whether a reached tier is still unclaimed.
     */
    public static Renderer buildResultPanel(Renderer text, String desc, String countdown, int achieved, int tier1Goal, int tier2Goal, int tier3Goal, int tier4Goal, int tier5Goal, int claimedTiers, boolean[] flag) {
        Painter p = new Painter(2);
        if (text == null) {
            p.createBitmap(1024, 256);
        } else {
            p.setBitmap(text.getFirst().getBitmap());
        }
        p.clearBitmap();
        p.drawScaledBitmap((Bitmap) leaderboardBackground.target, 0, 0, 1024, 256);
        drawFittedText(p, desc, true, 70, 4, Align.RIGHT, 340.0f);
        Painter.setColor(0xFFAAAAAA);
        p.drawFilledText(desc, 980, 100);
        int rewardFactor = 1, unitCount;
        flag[0] = false;

        // With bit 16 set, every tier is claimed and only the count is shown.
        if((claimedTiers & 16) > 0) {
            Painter.setTextStyle(56, false, 0.0f, Align.CENTER);
            p.drawFilledText(numberFormat.format(achieved), 512, 190);
        } else {
            // The highest claimed bit chooses the next tier; its reward factor is 1, 3, 10, 30 or
            // 100 times AchievementReward.rewardUnit. For example, claimedTiers 3 gives factor 10
            // and tier3Goal.
            if((claimedTiers & 8) > 0) {
                rewardFactor = 100;
                unitCount = tier5Goal;
            } else if((claimedTiers & 4) > 0) {
                rewardFactor = 30;
                unitCount = tier4Goal;
            } else if((claimedTiers & 2) > 0) {
                rewardFactor = 10;
                unitCount = tier3Goal;
            } else if((claimedTiers & 1) > 0) {
                rewardFactor = 3;
                unitCount = tier2Goal;
            } else {
                unitCount = tier1Goal;
            }

            // Each '-' in countdown is replaced by the goal value.
            String countText = countdown.replace("-", String.valueOf(unitCount));
            drawFittedText(p, countText, false, 40, 4, Align.RIGHT, 600.0f);
            p.drawFilledText(countText, 980, 180);
            Painter.setTextStyle(54, true, 0.0f, Align.LEFT);

            Painter.setGreenColor();
            p.drawScaledBitmap((Bitmap) gemIcon.target, 450, 60, 50, 50);
            p.drawFilledText(String.valueOf(rewardFactor * AchievementReward.rewardUnit), 500, 100);
            // True when some threshold is reached but its bit in claimedTiers is still clear. The
            // caller gets this through flag[0], and no progress bar is drawn.
            if((achieved >= tier1Goal && (claimedTiers & 1) == 0) || (achieved >= tier2Goal && (claimedTiers & 2) == 0) || (achieved >= tier3Goal && (claimedTiers & 4) == 0) || (achieved >= tier4Goal && (claimedTiers & 8) == 0) || (achieved >= tier5Goal && (claimedTiers & 16) == 0)) {
                flag[0] = true;
            }

            else {
                // The innermost (float) cast makes the whole conditional a float, so this divides
                // as float; with all ints it would floor to 0. Thresholds are taken as ascending
                // (tier1Goal, tier2Goal, tier3Goal, tier4Goal, tier5Goal), and the first one above achieved is the
                // divisor. For example, achieved 15 with tier1Goal 10 and tier2Goal 20 gives 0.75, a bar
                // 207 px wide.
                float progress = achieved / (achieved < tier1Goal ? tier1Goal : achieved < tier2Goal ? tier2Goal : achieved < tier3Goal ? tier3Goal : achieved < tier4Goal ? (float) tier4Goal : tier5Goal);
                Painter.setColor(0xFF606060);
                p.drawFilledRoundRect(50, 176, 280, 10, 2, 2);
                Painter.setColor(0xFF00FF00);
                p.drawFilledRoundRect(52, 178, 276 * progress, 6, 2, 2);
                Painter.setTextStyle(50, false, 0.0f, Align.CENTER);
                p.drawOutlinedText(numberFormat.format(achieved), 190, 180, 4, Color.BLACK, 0xFFDDDDDD);
            }
        }

        // Icon n is lit only when its threshold is reached and the bit of the tier before it is
        // set. The first icon needs only tier1Goal.
        Painter starIcon = getShapeImage(1);
        if(starIcon != null) {
            p.drawTintedBitmap((Bitmap)starIcon.target, 40, 48, 80, 80, achieved < tier1Goal ? 0xFF666666 : Painter.paletteColor(16));
            p.drawTintedBitmap((Bitmap)starIcon.target, 120, 48, 80, 80, achieved < tier2Goal || (claimedTiers & 1) <= 0 ? 0xFF666666 : Painter.paletteColor(16));
            p.drawTintedBitmap((Bitmap)starIcon.target, 200, 48, 80, 80, achieved < tier3Goal || (claimedTiers & 2) <= 0 ? 0xFF666666 : Painter.paletteColor(16));
            p.drawTintedBitmap((Bitmap)starIcon.target, 280, 48, 80, 80, achieved < tier4Goal || (claimedTiers & 4) <= 0 ? 0xFF666666 : Painter.paletteColor(16));
            p.drawTintedBitmap((Bitmap)starIcon.target, 360, 48, 80, 80, achieved < tier5Goal || (claimedTiers & 8) <= 0 ? 0xFF666666 : Painter.paletteColor(16));
        }

        if(text == null) {
            return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap)p.target), GameRenderer.noLightShader);
        } else {
            text.getFirst().refreshTexture();
            return text;
        }
    }

    /**
     * Redraws the count label -13 (followings), -14 (followers) or -15 (friends) from its list
     * size; missing labels and other ids are skipped.
     */
    public static void refreshCounterCard(int cardId) {
        Sprite card = findActorByType(cardId);
        if(card != null) {
            switch(cardId) {
                case -15: {
                    renderTextTexture(card.shader, null, String.valueOf(ServerProtocol.friendsList.size()), 256, 64, 0xFFDDDDDD, 50, Align.CENTER);
                    break;
                }
                case -14: {
                    renderTextTexture(card.shader, null, String.valueOf(ServerProtocol.followerList.size()), 256, 64, 0xFFDDDDDD, 50, Align.CENTER);
                    break;
                }
                case -13: {
                    renderTextTexture(card.shader, null, String.valueOf(ServerProtocol.followingList.size()), 256, 64, 0xFFDDDDDD, 50, Align.CENTER);
                }
            }
        }
    }
}
