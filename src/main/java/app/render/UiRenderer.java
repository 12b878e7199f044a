/*
 * Draws the game's menu graphics and handles menu taps. Button, label, progress and badge images
 * are painted onto bitmaps with Painter, wrapped as textures and sprites through TextureLoader and
 * GameRenderer, and placed with addAnimatedSprite. dispatchAction maps a touched control id to a
 * branch that edits the profile in GameEngine.current, rebuilds sprites, opens confirm dialogs
 * whose buttons send further ids back into it, or queues a ServerProtocol request. Item moves
 * collect in changeRecords through recordChange, and flushRecords joins them into one string for
 * request 16. loadTextures must run before any button layout that draws the coin, gem or light
 * icon.
 */
package app.render;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.SpriteBatch;
import app.graphics.SwitchMaps;
import app.graphics.Texture;
import app.graphics.TextureLoader;
import app.graphics.Vec3;
import com.novinsheed.mpa3.GameActivity;
import com.novinsheed.mpa3.R;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Static UI helpers that build button, label and popup textures and place their sprites.
 *
 * Static UI state and the touch dispatcher for the game's menus. Every field is shared across
 * screens, so a value set by one action stays in place until another action overwrites it.
 */
public abstract class UiRenderer extends CardRenderer {
    public static int lastItemId;
    public static int currentItemId;
    public static Renderer detailImage;
    /**
     * Badge texture loaded by loadTextures; addBadge draws it, so badges can only be added after
     * that load.
     */
    public static Renderer exclamationMark;
    public static Renderer armyRankCard;
    public static Renderer areaCard;
	/**
	 * Cached label texture for cards whose two reaction bits equal 2; getStatusLabel builds it on
	 * first need and returns the same Renderer afterwards, as it does with followersLabel and
	 * bothLabel.
	 */
	public static Renderer friendsLabel = null;
    public static Sprite frameSprite = null;
    public static Sprite hintSprite = null;
    public static Painter cornerFrame = null;
    public static Painter starImage = null;
    public static Painter overlayImage = null;
    public static Bitmap cachedBitmap = null;
    /**
     * Button texture built by loadTextures with the open label.
     */
    public static Renderer openButton = null;
    public static final ArrayList outlinedIconSprites = new ArrayList<>();
  public static Painter titlePainter;
  public static Painter subtitlePainter;
  public static Painter labelPainter;
  public static Painter valuePainter;
  public static Painter infoPainter;
  public static int highlightIndex;
  public static Renderer panelRenderer;
  public static Sprite scrollSprite;
  public static Painter smallPainter;
  public static Painter mediumPainter;
  public static boolean needToBack;
  public static Painter largePainter;
  public static Painter hintPainter = null;
  public static Painter headerPainter = null;
  public static Painter statusPainter = null;
  public static Painter captionPainter = null;
  /**
   * Starts true; the first switch into recycle mode through action 16 or 43 shows the two recycle
   * messages and clears it, so while it stays false those switches show no messages.
   */
  public static boolean showRecycleHint = true;
  public static float scrollOffset = 0.0F;
  public static int pendingFlags = 0;
  /**
   * Set to 1000 by action 517 right after the sprites flagged 8192 are removed.
   */
  public static int hideTimer = 0;
  public static long lastUpdateTime = 0L;
  /**
   * When this list is not empty, action 45 only resets scene 8 and skips rebuilding the menu.
   */
  public static final ArrayList eventEntries = new ArrayList<>();
    public static Renderer iconRenderer;
    public static Renderer labelRenderer;
    public static Painter yellowFont;
    public static Painter labelFont;
    public static Bitmap bufferBitmap = null;
    public static boolean needsRefresh = true;
    public static final ArrayList removedItems = new ArrayList<>();
	public static Renderer dialogBackground;
	public static Renderer backgroundRenderer;
	public static Renderer followersLabel = null;
	public static Renderer bothLabel = null;
	public static float queueSaveTimer = 0.0f;
	/**
	 * Leaderboard background image, loaded on the first buildAchievementButtons call and kept for
	 * later ones.
	 */
	public static Painter leaderboardBackground = null;
	public static Painter medalImage = null;


    /**
     * Lays the battle units out in a row: the start offset is minus the smaller of the row's own
     * width (count x 0.19 + 0.02) and half the screen width left after a 0.21 margin, and each
     * unit sits 0.21 right of the previous one. Example: aspect 1.78 and three units give
     * -min(0.59, 0.785) = -0.59, so x = -0.59, -0.38 and -0.17. pass is handed to addEffect
     * unchanged, and item ids are assigned only after every unit is placed.
     */
    public static void spreadItems(int pass) {
        float bFrags = (GameRenderer.aspectRatio - 0.19F - 0.02F) * 0.5F;
        int sz = GameEngine.battleUnitList.size();
        float exFrag = (sz * 0.19F) + 0.02F;
        float offset = -(exFrag < bFrags ? exFrag : bFrags);
        // A single unit, or none, is pinned at x = 0 instead of the computed offset.
        if (sz < 2) {
            offset = 0.0F;
        }
        for (int i = 0; i < sz; i++) {
            addEffect((app.render.Sprite) GameEngine.battleUnitList.get(i), offset, pass);
            offset += 0.21F;
        }
        assignItemIds();
    }

    /**
     * Fades out and drops the timed labels of kind 200 or 201, keeping all others. Walking from
     * the last index down lets remove(i) run without shifting entries still to be visited.
     */
    public static void clearFinishedEffects() {
        ArrayList pool = timedLabels;
        for (int i = pool.size() - 1; i >= 0; i--) {
            Marker ms = (Marker) pool.get(i);
            int id = ms.kind;
            // Kinds other than 200 and 201 skip to the next index untouched.
            if (id != 200) {
                if (id != 201) {
                    continue;
                }
            }
            ms.sprite.fadeState = 2;
            pool.remove(i);
        }
    }

    /**
     * Puts the hand-click hint over obj. An earlier hint is released first, so this method keeps
     * at most one hand cursor; a null obj leaves the current one in place. N 1 places it 0.07
     * above obj with vMin = y + 0.07 and vMax = y + 0.27; N 3 places it 0.2 above with vMin = y +
     * 0.07 and vMax = y + 0.4. N 2 and other values only remove the old hint. Each placement loads
     * the texture anew, and clearHandCursor later releases it.
     */
    public static void highlightActor(Sprite obj, int N) {
        if (obj != null) {
            if (handCursor != null) {
                clearHandCursor();
            }
            Vec3 v = obj.position;
            switch (N) {
                case 1:
                    float x1 = v.x;
                    float x2 = v.y + 0.07F;
                    // z = obj.z - 1 puts the hand one unit in front of the target, the same
                    // direction addBadge uses with its 0.5 step.
                    handCursor = addStaticSprite(0.17F, 0.17F, x1, x2, v.z - 1.0F,
                            GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_hand_click, false), GameRenderer.noLightShader));
                    handCursor.vMin = v.y + 0.07F;
                    handCursor.vMax = x2 + 0.2F;
                    // stateWord keeps N, so the cursor records which placement built it.
                    handCursor.stateWord = N;
                    return;
                case 2:
                    return;
                case 3:
                    float x3 = v.x;
                    float x4 = v.y + 0.2F;
                    handCursor = addStaticSprite(0.17F, 0.17F, x3, x4, v.z - 1.0F,
                            GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_hand_click, false), GameRenderer.noLightShader));
                    handCursor.vMin = v.y + 0.07F;
                    handCursor.vMax = x4 + 0.2F;
                    handCursor.stateWord = N;
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Draws a button label texture in the given layout, reusing {@code existingTex} when it is not null
     * and otherwise creating a new 256x64 (layout 6: 256x128) texture.
     */
    public static Renderer renderButtonTexture(Renderer existingTex, Painter backImage, String title, int fontSize, int layoutId) {
        Painter p = new Painter(2);
        // Without a texture to reuse, a new bitmap is made: 256x128 for layout 6 and 256x64 for
        // every other layout, the same sizes that backImage is scaled to below.
        if (existingTex == null) {
            if (layoutId == 6) {
                p.createBitmap(256, 128);
            } else {
                p.createBitmap(256, 64);
            }
        } else {
            // Reuse draws into the existing texture's own bitmap at its own size; the coordinates
            // below assume a width of 256.
            p.setBitmap(existingTex.getFirst().getBitmap());
        }
        // The bitmap is cleared first, so a redrawn label does not show the previous text through
        // it.
        p.clearBitmap();
        if (backImage != null) {
            if (layoutId == 6) {
                p.drawScaledBitmap((Bitmap) backImage.target, 0, 0, 256, 128);
            } else {
                p.drawScaledBitmap((Bitmap) backImage.target, 0, 0, 256, 64);
            }
        }
        switch (layoutId) {
            case 1:
                // Plain centred title.
                Painter.paint.setColor(-12439518);
                // The fitted size is not needed in layout 1, because the title is drawn centred at
                // x 128 on a fixed baseline of 40.
                drawFittedText(p, title, true, fontSize, 2, Paint.Align.CENTER, 216.0F);
                p.drawFilledText(title, 128.0F, 40.0F);
                break;
            case 2:
            case 3:
            case 7:
                // Amount with a coin icon (layouts 2 and 7) or a gem icon (layout 3); layout 7 is outlined.
                int textSize = drawFittedText(p, title, false, fontSize, 4, Paint.Align.CENTER, 216.0F);
                float W = Painter.paint.measureText(title);
                if (layoutId == 2 || layoutId == 7) {
                    // The icon sits left of the centred amount with its left edge at 106 - W/2:
                    // for W = 100 the text spans 95 to 195 around x 145 and the coin covers 56 to
                    // 100. Text wider than 200 px gets a 40 px icon instead of 44.
                    int iconSize = (W > 200.0F) ? 40 : 44;
                    Painter.setDefaultColor();
                    p.drawScaledBitmap((Bitmap) coinIcon.target, 106 - (int) (W * 0.5F), 10, iconSize, iconSize);
                } else {
                    Painter.setGreenColor();
                    // For the same width the gem is drawn 10 px further left than the coin, and
                    // always at 44 px.
                    p.drawScaledBitmap((Bitmap) gemIcon.target, 96 - (int) (W * 0.5F), 10, 44, 44);
                }
                // Baseline depends on the fitted text size.
                float textBaseline = (textSize < 44) ? 42.0F : ((textSize < 52) ? 45.0F : 48.0F);
                if (layoutId == 7) {
                    p.drawOutlinedText(title, 145.0F, textBaseline, 2.0F, Color.BLACK, Painter.paletteColor(16));
                } else {
                    p.drawFilledText(title, 145.0F, textBaseline);
                }
                break;
            case 4:
            case 5:
                // "Cost :" label followed by the amount and a coin (4) or gem (5) icon.
                Painter.setTextStyle(fontSize, false, 0.0F, Paint.Align.RIGHT);
                Painter.paint.setColor(-1466559);
                StringBuilder costBuilder = new StringBuilder();
                p.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.cost, costBuilder, " :"), 250.0F, 50.0F);
                drawFittedText(p, title, false, fontSize, 4, Paint.Align.LEFT, 140.0F);
                if (layoutId == 4) {
                    Painter.setDefaultColor();
                    p.drawScaledBitmap((Bitmap) coinIcon.target, 6, 10, 44, 44);
                } else {
                    Painter.setGreenColor();
                    p.drawScaledBitmap((Bitmap) gemIcon.target, 6, 10, 44, 44);
                }
                p.drawFilledText(title, 54.0F, 50.0F);
                break;
            case 6:
                Painter.setTextStyle(fontSize, true, -0.3F, Paint.Align.CENTER);
                Painter.paint.setColor(-12439518);
                p.drawFilledText(title, 104.0F, 76.0F);
                break;
            case 8:
            case 9:
                // Tinted light icon: green for layout 8, grey for layout 9.
                int color = (layoutId == 8) ? -16711936 : -6250336;
                // The icon sits at 24,18 and is 28 px square; the title is centred at x 140 to its
                // right and fitted to 170 px.
                p.drawTintedBitmap((Bitmap) lightIcon.target, 24, 18, 28, 28, color);
                Painter.paint.setColor(-12439518);
                drawFittedText(p, title, true, fontSize, 4, Paint.Align.CENTER, 170.0F);
                p.drawFilledText(title, 140.0F, 40.0F);
                break;
            default:
                // Below 100: a square in palette colour (layout - 10); from 100 on: flag mark (layout - 100).
                drawFittedText(p, title, false, fontSize, 4, Paint.Align.LEFT, 210.0F);
                Painter.setRedColor();
                // The title is left-aligned from x 70, which leaves room for the 40 px square or
                // the 64 px flag mark on the left.
                p.drawFilledText(title, 70.0F, 50.0F);
                if (layoutId < 100) {
                    // Example: layout 12 draws the square in paletteColor(2); layout 103 calls
                    // drawFlagMark with 3 instead.
                    Painter.setColor(Painter.paletteColor(layoutId - 10));
                    p.drawFilledRoundRect(12.0F, 10.0F, 40.0F, 40.0F, 10.0F, 10.0F);
                } else {
                    drawFlagMark(p, layoutId - 100, 0, 0, 64, 64);
                }
                break;
        }
        // A fresh bitmap becomes a new texture and sprite that the caller owns; this method keeps
        // no reference to it.
        if (existingTex == null) {
            return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) p.target), GameRenderer.noLightShader);
        }
        // A reused texture is refreshed from its redrawn bitmap and the same Renderer is returned,
        // so sprites already showing it pick up the new label.
        existingTex.getFirst().refreshTexture();
        return existingTex;
    }

    /**
     * Releases the hand-click hint sprite's texture and clears the field.
     */
    public static void clearHandCursor() {
        Sprite handSprite = handCursor;
        if (handSprite == null) {
            return;
        }
        // After the texture is released, the field is cleared so the next highlightActor creates a
        // fresh sprite.
        TextureLoader.release(handSprite.shader.getFirst());
        handCursor = null;
    }

    /**
     * Shows the narrator portrait ({@code mood} 1: tex_nar01, else tex_nar02) on the given
     * {@code side} (1 or 2; other values show nothing) and stores it in {@code advisorSprite}.
     */
    public static void showAdvisor(int mood, int side) {
        float x;
        switch (side) {
            case 1:
                // Side 1 is 0.2 in from the left screen edge: for aspect 1.78 that is 0.2 - 0.89 =
                // -0.69. Side 2 is a fixed x of -0.2.
                x = (0.2F - (GameRenderer.aspectRatio * 0.5F));
                break;
            case 2:
                x = -0.2F;
                break;
            default:
                return;
        }
        int texType;
        switch (mood) {
            case 1:
                texType = com.novinsheed.mpa3.R.raw.tex_nar01;
                break;
            default:
                texType = com.novinsheed.mpa3.R.raw.tex_nar02;
                break;
        }
        // The portrait texture is loaded on every call; the sprite is 0.4 square at y -0.3 and z
        // -11.
        Renderer spr = GameRenderer.createSprite(TextureLoader.loadFromResource(texType, false), GameRenderer.noLightShader);
        advisorSprite = addAnimatedSprite(0.4F, 0.4F, x, -0.3F, -11.0F, 0, 0, spr, true, false);
    }

    /**
     * Adds a small exclamation sprite next to {@code parent}, offset by the given amounts.
     */
    public static void addBadge(Sprite parent, float xOffset, float yOffset, int flags) {
        // parent must not be null. The badge sits 0.5 in front of it and takes its flagBits.
        Vec3 v = parent.position;
        float x = v.x + xOffset;
        float y = v.y + yOffset;
        float z = v.z - 0.5F;
        int parentFlags = parent.flagBits;
        // The badge is 0.015 wide and 0.06 tall, uses the shared exclamationMark texture, and gets
        // the parent's flag bits and the caller's flags as two separate arguments.
        addAnimatedSprite(0.015F, 0.06F, x, y, z, parentFlags, flags, exclamationMark, false, false);
    }

    /**
     * Draws a 512x64 label with a progress bar under it. With {@code tag} 0 the bar colour goes from
     * green over yellow to red as the ratio rises; otherwise {@code tag} is the bar colour.
     */
    public static Renderer renderProgressTexture(Renderer existingTex, String name, int total, int delta, int tag) {
        Painter p = new Painter(2);
        if (existingTex == null) {
            p.createBitmap(512, 64);
        } else {
            p.setBitmap(existingTex.getFirst().getBitmap());
        }
        p.clearBitmap();
        Painter.setRedColor();
        int track;
        // The caption reads name (delta / total) and is fitted from 42 px down in 2 px steps to
        // stay under 500 px.
        String line = name + " (" + delta + " / " + total + ")";
        drawFittedText(p, line, false, 42, 2, Paint.Align.CENTER, 500.0F);
        p.drawFilledText(line, 256.0F, 32.0F);
        // The fill ratio is total divided by delta, capped at 1 and not bounded below. Example:
        // total 30 and delta 120 fill a quarter of the bar; a delta of 0 with a positive total
        // gives infinity, which the cap turns into a full bar.
        float pct = (float) total / delta;
        if (pct > 1.0F) {
            pct = 1.0F;
        }
        if (tag == 0) {
            track = -16711936;
            // Below a ratio of 0.6 the base colour stays. From 0.6 to 0.8 a red value of (pct -
            // 0.6) x 5 x 255 is added in bits 16 to 23, so pct 0.7 adds 127 << 16. From 0.8 the
            // colour is rebuilt as ((255 - (pct - 0.8) x 5 x 255) << 8) - 65536, whose green part
            // reaches 0 at pct 1.0.
            if (!(pct < 0.6F)) {
                if (pct < 0.8F) {
                    track = -16711936 + ((int) ((pct - 0.6F) * 5.0F * 255.0F) << 16);
                } else {
                    track = (255 - (int) ((pct - 0.8F) * 5.0F * 255.0F) << 8) - 65536;
                }
            }
        } else {
            track = tag;
        }
        // The track is a 508 x 8 rounded bar at y 54; the fill inside it starts 2 px further in
        // and is 504 x pct wide, e.g. 252 px at pct 0.5.
        Painter.setColor(-10461088);
        p.drawFilledRoundRect(2.0F, 54.0F, 508.0F, 8.0F, 2.0F, 2.0F);
        Painter.setColor(track);
        p.drawFilledRoundRect(4.0F, 56.0F, 504.0F * pct, 4.0F, 2.0F, 2.0F);
        if (existingTex == null) {
            return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) p.target), GameRenderer.noLightShader);
        }
        existingTex.getFirst().refreshTexture();
        return existingTex;
    }

    /**
     * Builds the popup for the current {@code phase}: a background button plus, depending on the phase,
     * one or two action buttons, and sets {@code popupOpen}.
     */
    public static void drawPopupMenu(float rx, float ry) {
        // Every call renders new button textures; only popupBackground is kept from one popup to
        // the next.
        Painter buttonBackground = backgroundPainter;
        String backgroundLabel = Engine.activity.getString(com.novinsheed.mpa3.R.string.background);
        Renderer secondButton = null;
        Renderer backgroundButton = renderButtonTexture(null, buttonBackground, backgroundLabel, 44, 1);
        int thirdButtonId = 34;
        Renderer thirdButton;
        int secondButtonId;
        // The values given to secondButtonId and thirdButtonId are the ids of the second and third buttons. The
        // background button always uses 24, and thirdButtonId keeps its initial 34 for the decline button.
        switch (phase) {
            case 10:
            case 11:
            case 17:
            case 18:
            case 19:
            case 20: {
                // Friendship and follow buttons for another player.
                int level = GameEngine.current.state.level;
                secondButtonId = 25;
                thirdButtonId = 26;
                // Social buttons need the own level to be at least 4, bit 4 of
                // GameFlow.featureFlags to be set and the listed player's level to be above 5; in
                // every other case both extra buttons are null and only the background button
                // shows.
                if (level >= 4 && (GameFlow.featureFlags & 4) > 0) {
                    // Phases 10, 11 and 17 to 20 read selectedPlayer here, which dispatchAction
                    // sets from the tapped 4000-range entry before calling this method.
                    BackgroundState state = selectedPlayer;
                    if (state.level > 5) {
                        // The friendship button needs the low four bits of the player's count to
                        // equal 2 and the player to be absent from friendsList.
                        thirdButton = (state.count & 0xf) == 2 && GameEngine.indexOfById(state.id, ServerProtocol.friendsList) == -1
                                ? renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.request_friendship), 44,
                                1) : null;
                        // A follow button is offered only when the player is in neither
                        // followingList nor friendsList; count >> 4 then picks follow (1) or
                        // request follow (2), and any other value offers none.
                        if (GameEngine.indexOfById(selectedPlayer.id, ServerProtocol.followingList) == -1
                                && GameEngine.indexOfById(selectedPlayer.id, ServerProtocol.friendsList) == -1) {
                            int followMode = selectedPlayer.count >> 4;
                            if (followMode == 1) {
                                secondButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.follow), 44, 1);
                            } else if (followMode == 2) {
                                secondButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.request_follow),
                                        44, 1);
                            }
                        }
                        break;
                    }
                }
                secondButton = null;
                thirdButton = null;
                break;
            }
            case 12:
                // Phases 12, 13 and 16 store their own upgradeType as soon as the popup opens, so
                // the value is already in place when the remove action 29 is chosen.
                ServerProtocol.upgradeType = 1;
                secondButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.remove), 44, 1);
                thirdButton = null;
                secondButtonId = 29;
                thirdButtonId = 0;
                break;
            case 13:
                ServerProtocol.upgradeType = 2;
                secondButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.remove), 44, 1);
                thirdButton = null;
                secondButtonId = 29;
                thirdButtonId = 0;
                break;
            case 14:
                ServerProtocol.upgradeType = 4;
                secondButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.accept_2), 44, 1);
                thirdButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.decline), 44, 1);
                // Accept is id 33 in phase 14 and id 31 in phase 15.
                secondButtonId = 33;
                break;
            case 15:
                ServerProtocol.upgradeType = 5;
                secondButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.accept_2), 44, 1);
                thirdButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.decline), 44, 1);
                secondButtonId = 31;
                break;
            case 16:
                ServerProtocol.upgradeType = 3;
                secondButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.remove), 44, 1);
                thirdButton = null;
                secondButtonId = 29;
                thirdButtonId = 0;
                break;
            default:
                // Other phases return before the background texture is loaded or popupOpen is set.
                return;
        }
        float innerX = rx - 0.1F;
        float innerY = ry - 0.085F;
        // The popup background is loaded once and kept in popupBackground for later popups.
        if (popupBackground == null) {
            popupBackground = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_popup_bg, false), GameRenderer.noLightShader);
        }
        float z;
        // The panel height is 0.15 for the background button alone, 0.23 with a second button and
        // 0.08 more with a third, e.g. 0.31 for accept and decline.
        if (secondButton != null) {
            z = 0.23F;
        } else {
            z = 0.15F;
        }
        float height = thirdButton != null ? z + 0.08F : z;
        float panelX = innerX + 0.18F;
        // The panel's centre is 0.08 right of rx and ry - height/2 down, so its top edge lines up
        // with ry.
        addAnimatedSprite(0.36F, height, panelX, ry - 0.5F * height, -8.0F, 65536, 0, popupBackground, false, false);
        float buttonX = panelX - 0.015F;
        // Buttons stack 0.08 apart from ry - 0.085 downward, 0.015 left of the panel centre, one
        // layer in front of it (z -9 against -8).
        addAnimatedSprite(0.28F, 0.07F, buttonX, innerY, -9.0F, 65536, 24, backgroundButton, true, false);
        if (secondButton != null) {
            innerY -= 0.08F;
            addAnimatedSprite(0.28F, 0.07F, buttonX, innerY, -9.0F, 65536, secondButtonId, secondButton, true, false);
        }
        // The third button is placed relative to innerY, which was lowered only when a second
        // button exists; with a friendship button and no follow button it therefore takes the
        // second slot, which the height of 0.23 computed above fits.
        if (thirdButton != null) {
            addAnimatedSprite(0.28F, 0.07F, buttonX, innerY - 0.08F, -9.0F, 65536, thirdButtonId, thirdButton, true, false);
        }
        popupOpen = true;
    }

    /**
     * Builds one row per cached item: an info line (model, class, total level and housing space, or the
     * required level when the item is not available yet) with its price and action buttons.
     */
    public static void buildItemRows() {
        // The divider texture is loaded once per call and shared by every row's divider sprite.
        Renderer divider = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_line, false), GameRenderer.noLightShader);
        // One preview Sprite is reused across rows; each row overwrites it with copyTo before
        // spawning its preview entity.
        app.render.Sprite weapon = new app.render.Sprite(0);
        GameEngine.leftSide.copyFrom(GameEngine.current.state, false);
        // The send-to-arsenal label is built once and shared by every visible row and by later
        // calls.
        if (sendToArsenalButton == null) {
            sendToArsenalButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.send_to_arsenal), 38, 1);
        }
        // Rows start at cameraOffsetY and move down 0.45 each; the info strip sits 0.06 above a
        // row's y and its buttons 0.05 below it.
        float itemRowY = cameraOffsetY;
        Vec3 camDir = GameRenderer.mainLight.rotation;
        // The main light's direction gets y -1 and z 1 and is normalized, keeping its x.
        camDir.y = -1.0F;
        camDir.z = 1.0F;
        camDir.normalize();
        int rowCount = GameEngine.cachedItems.size();
        for (int itemRow = 0; itemRow < rowCount; itemRow++) {
            SpriteTemplate item = (SpriteTemplate) GameEngine.cachedItems.get(itemRow);
            item.copyTo(weapon);
            float infoY = itemRowY + 0.06F;
            Painter bitmap = new Painter(2);
            bitmap.createBitmap(512, 64);
            bitmap.clearBitmap();
            StringBuilder sb;
            // The visible branch writes four label and value pairs from right to left at x 510,
            // 370, 200 and 86, each value drawn in the second colour just left of its label.
            if (item.visible) {
                Painter.setTextStyle(23.0F, false, 0.0F, Paint.Align.RIGHT);
                Painter.setColor(-3355444);
                sb = new StringBuilder();
                bitmap.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.model, sb, ":"), 510.0F, 50.0F);
                Painter.setColor(-16711936);
                bitmap.drawFilledText(item.name, 470.0F, 50.0F);
                Painter.setColor(-3355444);
                sb = new StringBuilder();
                bitmap.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.class_, sb, ":"), 370.0F, 50.0F);
                Painter.setColor(-16711936);
                bitmap.drawFilledText(UnitView.describeFlags(item.flags), 336.0F, 50.0F);
                Painter.setColor(-3355444);
                sb = new StringBuilder();
                bitmap.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.total_level, sb, ":"), 200.0F, 50.0F);
                Painter.setColor(-16711936);
                // The total level is the sum of the four levels; the same sum is compared with
                // GameFlow.storeMinLevel below.
                bitmap.drawFilledText(String.valueOf((item.levelA + item.levelB + item.levelC + item.levelD)), 140.0F, 50.0F);
                Painter.setColor(-3355444);
                sb = new StringBuilder();
                bitmap.drawFilledText(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.housing_space, sb, ":"), 86.0F, 50.0F);
                Painter.setColor(-16711936);
                bitmap.drawFilledText(String.valueOf(item.size), 20.0F, 50.0F);
            } else {
                // Not yet available: show the required level.
                Painter.setTextStyle(30.0F, false, 0.0F, Paint.Align.CENTER);
                Painter.setColor(-3355648);
                sb = new StringBuilder();
                TextUtils.appendResource(Engine.activity, com.novinsheed.mpa3.R.string.level, sb, " ");
                StringBuilder sb2 = sb.append(item.requiredLevel).append(" ");
                bitmap.drawFilledText(TextUtils.resourceToString(Engine.activity, com.novinsheed.mpa3.R.string.is_required, sb2), 256.0F, 50.0F);
            }
            // lastItem ends up as the last row's info strip and firstItem as the first row's;
            // action 1038 scrolls back using firstItem.
            lastItem = addAnimatedSprite(1.04F, 0.13F, -0.1F, infoY, -3.0F, 1179652, 0,
                    GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) bitmap.target), GameRenderer.noLightShader), true, false);
            if (itemRow == 0) {
                firstItem = lastItem;
            }
            float buttonY = itemRowY - 0.05F;
            NumberFormat numFmt = numberFormat;
            if (item.visible) {
                // Control ids encode the row: 9300 + row opens details, 9000 + row sends to the
                // arsenal, 9100 + row to the store and 9200 + row buys with gems, matching the
                // 100-wide ranges in dispatchAction.
                addAnimatedSprite(0.09F, 0.09F, -0.66F, itemRowY, -3.0F, 131076, itemRow + 9300, arrowTexture, false, false);
                // The price label uses layout 2, the coin amount, with no back image.
                addAnimatedSprite(0.28F, 0.07F, 0.22F, buttonY, -3.0F, 131076, 0, renderButtonTexture(null, null, numFmt.format(item.price), 60, 2), true, false);
                addAnimatedSprite(0.3F, 0.075F, -0.1F, buttonY, -3.0F, 131076, itemRow + 9000, sendToArsenalButton, false, false);
                if ((item.levelA + item.levelB + item.levelC + item.levelD) >= GameFlow.storeMinLevel) {
                    if (sendToStoreButton == null) {
                        sendToStoreButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.send_to_store), 38, 1);
                    }
                    addAnimatedSprite(0.3F, 0.075F, -0.42F, buttonY, -3.0F, 131076, itemRow + 9100, sendToStoreButton, false, false);
                }
            } else {
                // Unavailable items get count 1 on the preview unit before it is spawned.
                weapon.count = 1;
                addAnimatedSprite(0.3F, 0.075F, 0.22F, buttonY, -3.0F, 131076, 0,
                        renderTextTexture(null, null, Engine.activity.getString(com.novinsheed.mpa3.R.string.buy_now), 256, 64, -16724992, 44, Paint.Align.CENTER), true, false);
                // For unavailable rows the gem price button in layout 3 is the 9200 control, next
                // to a plain buy-now text label.
                addAnimatedSprite(0.3F, 0.075F, -0.1F, buttonY, -3.0F, 131076, itemRow + 9200,
                        renderButtonTexture(null, backgroundPainter, numFmt.format(item.price), 60, 3), true, false);
            }
            // The divider's visibility argument is false only for the last row, so no line follows
            // it.
            addAnimatedSprite(1.0F, 0.01F, -0.1F, itemRowY, -3.0F, 131076, 0, divider, itemRow != rowCount - 1, false);
            // The preview unit stands 0.12 below the row line.
            GameEngine.spawnEntity(true, 0.59999996F, 0.0F, GameEngine.current.state.id, 0, weapon).applyTypeSettings(itemRowY - 0.12F, 1.0F);
            itemRowY -= 0.45F;
        }
    }

    /**
     * Loads the shared UI images and textures and builds the common button labels.
     */
    public static void loadTextures() {
        // Sets up the coin, gem and light icons that renderButtonTexture layouts 2 to 5 and 7 to 9
        // draw, so this must run before any such button is rendered; the buttons built here use
        // layout 1, which needs none of them.
        coinIcon = loadImage(com.novinsheed.mpa3.R.raw.img_coin);
        gemIcon = loadImage(com.novinsheed.mpa3.R.raw.img_gem);
        cupTexture = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_cup, true), GameRenderer.noLightShader);
        energyIcon = loadImage(com.novinsheed.mpa3.R.raw.img_energy);
        arrowImage = loadImage(com.novinsheed.mpa3.R.raw.img_arrow);
        resourceBackground = loadImage(com.novinsheed.mpa3.R.raw.img_bg_resource);
        mineCardBackground = loadRawImage(com.novinsheed.mpa3.R.raw.tex_bg_512_128);
        tournamentBackground = loadRawImage(com.novinsheed.mpa3.R.raw.tex_tournament_bg);
        badgeFrame = loadImage(com.novinsheed.mpa3.R.raw.img_bg_level);
        switchImage = loadImage(com.novinsheed.mpa3.R.raw.img_switch_bg);
        ribbonImage = loadImage(com.novinsheed.mpa3.R.raw.img_ribbon);
        lightIcon = loadImage(com.novinsheed.mpa3.R.raw.img_btn_light);
        // The unit card background is decoded from a raw resource stream into a bitmap rather than
        // through loadImage.
        InputStream in = Engine.activity.getResources().openRawResource(com.novinsheed.mpa3.R.raw.tex_bg_battle_unit);
        unitCardBackground = Texture.decodeBitmap(in);
        lastFrameTime = ServerProtocol.currentClock();
        upgradeButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.upgrade), 50, 1);
        arrowTexture = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_upgrade_arrow, false), GameRenderer.noLightShader);
        toBattleButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.goto_battle), 44, 1);
        rewardsButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.rewards), 48, 1);
        openButton = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.open_2), 48, 1);
        // drawRankResult paints onto this 1024 x 1024 canvas, and the infoCard texture is created
        // from its bitmap.
        canvas = new Painter(2);
        canvas.createBitmap(1024, 1024);
        infoCard = GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) canvas.target), GameRenderer.noLightShader);
        exclamationMark = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_excl, false), GameRenderer.noLightShader);
        // Eight flag slots exist; only 0 to 4 get images, and 5 to 7 are set to null explicitly.
        flagImages = new Painter[8];
        flagImages[0] = loadImage(com.novinsheed.mpa3.R.raw.img_flag_margin);
        flagImages[1] = loadImage(com.novinsheed.mpa3.R.raw.img_flag_full);
        flagImages[2] = loadImage(com.novinsheed.mpa3.R.raw.img_flag_3p);
        flagImages[3] = loadImage(com.novinsheed.mpa3.R.raw.img_flag_mul);
        flagImages[4] = loadImage(com.novinsheed.mpa3.R.raw.img_flag_tri);
        for (int i = 5; i < 8; i++) {
            flagImages[i] = null;
        }
    }

    /**
     * Opens {@code url} with an ACTION_VIEW intent; returns false if that fails.
     */
    public static boolean openUrl(String url, boolean useUriConstructor) {
        // Any exception from parsing or from startActivity, such as no activity handling the URI,
        // turns the result into false; action 1055 uses that to fall back to a second link.
        try {
            // Both branches build the same ACTION_VIEW intent, once through the constructor and
            // once through setData.
            if (useUriConstructor) {
                Uri uri = Uri.parse(url);
                Intent i = new Intent("android.intent.action.VIEW", uri);
                Engine.activity.startActivity(i);
            } else {
                Intent i = new Intent("android.intent.action.VIEW");
                i.setData(Uri.parse(url));
                Engine.activity.startActivity(i);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

  // Handles the action bound to a touched control; returns 0 when the action is ignored.
  public static int dispatchAction(int id) {
    // While the tutorial runs, only the highlighted id, id 72 and ids 500 to 999 get through;
    // every other tap is ignored. Results are 0 for ignored, 1 for handled, and 2 only from action
    // 504.
    if (GameFlow.isTutorialActive()
        && id != GameFlow.getHighlight()
        && id != 72
        && (id < 500 || id >= 1000))
    {
      return 0;
    }

    // Ids 101 to 121 choose firstLevel 1 to 21 (e.g. 105 gives 5) and move the marker onto the
    // tapped control.
    if (id > 100 && id <= 121) {
      alignMarkerWith(id);
      GameEngine.current.state.firstLevel = id - 100;
      updateCapacityButtons();
      return 1;
    }

    // Ids 1101 to 1135 give a value 1 to 35 that goes into the level slot chosen by levelIndex,
    // which actions 6, 7, 8 and 69 set to 1 to 4; any other levelIndex changes nothing, but the
    // label and slots are still redrawn.
    if (id > 1100 && id < 1136) {
      switch (levelIndex) {
        case 1:
          GameEngine.current.state.secondLevel = id - 1100;
          break;
        case 2:
          GameEngine.current.state.thirdLevel = id - 1100;
          break;
        case 3:
          GameEngine.current.state.fourthLevel = id - 1100;
          break;
        case 4:
          GameEngine.current.state.fifthLevel = id - 1100;
          break;
      }
      createColorLabel(levelIndex);
      refreshStyleSlots();
      updateCapacityButtons();
      return 1;
    }

    // Ids 1200 to 1399 select emblem 0 to 199.
    if (id >= 1200 && id < 1400) {
      GameEngine.current.state.emblem = id - 1200;
      drawShapeCard();
      updateCapacityButtons();
      return 1;
    }

    // Tapping another player's entry pans the camera only when the sprite sits above y = -0.29.
    // The own entry and lower sprites just record selectedPlayer. The result is 1 in every case after
    // the busy check.
    if (id >= 4000 && id < 5000) {
      if (ServerProtocol.busy) return 0;
      Sprite s = findActorByType(id);
      if (s != null) {
        selectedPlayer = listedPlayerAt(id);
        if (selectedPlayer != null) {
          if (selectedPlayer.id != GameEngine.current.state.id) {
            Vec3 pos = s.position;
            if (pos.y > -0.29F) {
              drawPopupMenu(pos.x - 0.15F, pos.y + 0.02F);
              return 1;
            }
          }
        }
      }
      return 1;
    } else if (id >= 6000 && id < 6500) {
      // A touch on actor -7 blocks the arsenal, battle and store card actions.
      if (isTouched(findActorByType(-7))) return 0;
      int slotIndex = id - 6000;
      // The slot index is checked against the shown cards, not against the arsenal list itself.
      if (slotIndex >= arsenalCards.size()) return 0;
      Effect p = (Effect) arsenalCards.get(slotIndex);
      // The unit fits only when current hits cover the battle load plus its level: hits 20, load
      // 15 and level 6 give 20 < 21, so the label shows and nothing moves.
      if (GameEngine.current.hits < GameEngine.usedCapacity(GameEngine.battleUnitList) + p.item.level) {
        addOrUpdateLabel(5, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_bt), -43691);
        return 0;
      }
      // Reads p.sprite before processEffectHit changes the slot lists.
      addQueueItem(p.item);
      processEffectHit(slotIndex, 1, GameEngine.arsenalList, arsenalCards);
      refreshCapacityLabel(1);
      // The tutorial only moves on once the battle total passes 9 after the highlighted move. Bit
      // 0x10 of mode is then set and saved, so the step persists.
      if (GameFlow.getHighlight() == id
          && GameEngine.usedCapacity(GameEngine.battleUnitList) > 9) {
        GameFlow.startTutorial(7);
        GameFlow.advanceTutorial();
        ProfileData profile = GameEngine.current;
        profile.mode |= 0x10;
        profile.saveProfile();
      }
      return 1;
    } else if (id >= 6500 && id < 7000) {
      if (isTouched(findActorByType(-7))) return 0;
      int slotIndex = id - 6500;
      if (slotIndex >= arsenalCards.size()) return 0;
      Effect coinEffect = (Effect) arsenalCards.get(slotIndex);
      // Selling pays price x sellRate cut to a whole number, e.g. 300 x 0.5 = 150 gold; the card
      // is removed through processEffectHit and the sale logged as kind 1.
      GameEngine.current.gold += (long) (coinEffect.item.price * GameFlow.sellRate);
      refreshMineLabels(false, true);
      processEffectHit(slotIndex, 1, GameEngine.arsenalList, arsenalCards);
      refreshCapacityLabel(1);
      recordChange(coinEffect.item, 1, 1);
      return 1;
    } else if (id >= 7000 && id < 7500) {
      // Moving a unit out of the battle row is refused while gameState is 5.
      if (GameRenderer.gameState == 5) return 0;
      if (isTouched(findActorByType(-7))) {
        return 0;
      }
      int slotIndex = id - 7000;
      // resetSpriteAt runs before the bounds check, so the tapped control fades even when the
      // index is past the end.
      resetSpriteAt(id);
      if (slotIndex >= activeItems.size()) {
        return 0;
      }
      Effect fx = (Effect) activeItems.get(slotIndex);
      // The battle unit is taken out and one copy goes back into the arsenal through addItemCount,
      // which merges it by name.
      applyEffectDamage(fx, false, 1);
      addItemCount(fx.item, 1);
      refreshCapacityLabel(1);
      return 1;
    } else if (id >= 7500 && id < 8000) {
      if (isTouched(findActorByType(-7))) {
        return 0;
      }
      int idx = id - 7500;
      if (idx >= storeCards.size()) {
        return 0;
      }
      Effect target = (Effect) storeCards.get(idx);
      // The two low flag bits cycle 3 -> 1 -> 2 -> 3, and 0 also goes to 3. The masks 0xFD and
      // 0xFC keep only the low byte, so flag bits above bit 7 are cleared on every step.
      if ((target.item.flags & 0x3) == 0x3) {
        target.item.flags = target.item.flags & 0xFD;
      } else if ((target.item.flags & 0x1) > 0) {
        target.item.flags = (target.item.flags & 0xFC | 0x2);
      } else {
        target.item.flags = (target.item.flags & 0xFC | 0x3);
      }
      // The card's status label is swapped for the cached texture of the new state, and the change
      // is logged as kind 4, whose count recordChange overwrites instead of adding.
      target.marker.shader = getStatusLabel(target.item.flags);
      recordChange(target.item, 4, target.item.flags & 0x3);
      return 1;
    } else if (id >= 8000 && id < 8500) {
      if (isTouched(findActorByType(-7))) {
        return 0;
      }
      int itemIdx = id - 8000;
      if (itemIdx >= storeCards.size()) {
        return 0;
      }
      Effect soldCard = (Effect) storeCards.get(itemIdx);
      // Store sales pay the same price x sellRate, remove the card from storeUnitList and
      // storeCards, and log kind 5.
      GameEngine.current.gold += (long) (soldCard.item.price * GameFlow.sellRate);
      refreshMineLabels(false, true);
      processEffectHit(itemIdx, 2, GameEngine.storeUnitList, storeCards);
      refreshCapacityLabel(3);
      recordChange(soldCard.item, 5, 1);
      return 1;
    } else if (id >= 8500 && id < 9000) {
      if (ServerProtocol.busy) {
        return 0;
      }
      int idx = id - 8500;
      // Actor 46 present means the friends page is shown, so the friends' store list is the
      // source; otherwise the following store list is.
      Sprite frontPage = findActorByType(46);
      boolean onFrontPage;
      ArrayList source;
      if (frontPage != null) {
        onFrontPage = true;
        source = GameEngine.friendStoreList;
      } else {
        onFrontPage = false;
        source = GameEngine.followingStoreList;
      }
      // onlineCards is assumed index-aligned with the chosen source list. Only onlineCards is
      // bounds-checked.
      if (idx >= onlineCards.size()) {
        return 0;
      }
      Effect onlineCard = (Effect) onlineCards.get(idx);
      // A purchase needs enough gold and arsenal room: used arsenal capacity plus the unit's level
      // must not exceed current.stage.
      if (GameEngine.current.gold < onlineCard.item.price) {
        String caption = Engine.activity.getString(R.string.error);
        String message = Engine.activity.getString(R.string.not_enough_coins);
        removeFlagged(8192);
        drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
        return 1;
      }
      if (GameEngine.usedCapacity(GameEngine.arsenalList) + onlineCard.item.level > GameEngine.current.stage) {
        addOrUpdateLabel(12, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_arsenal), -3407872);
        return 1;
      }
      GameEngine.current.gold -= (long) onlineCard.item.price;
      refreshMineLabels(false, true);
      // The arsenal gets its own copy of the listed unit with count 1, added straight to the list
      // without merging by name.
      app.render.Sprite blank = new app.render.Sprite();
      blank.copyFrom((app.render.Sprite) source.get(idx));
      blank.count = 1;
      GameEngine.arsenalList.add(blank);
      processEffectHit(idx, 3, source, onlineCards);
      setProgressOffset(true, 0.0F, -0.33F);
      // The log source is 2 for the friends page and 1 for the following page.
      logPurchase(onlineCard.item.name, onlineCard.item.flags, onFrontPage ? 2 : 1);
      return 1;
    } else if (id >= 9000 && id < 9100) {
      if (ServerProtocol.busy) return 0;
      int idx = id - 9000;
      resetSpriteAt(id);
      // The row index is checked against cachedItems only after the tapped control has been faded.
      if (idx >= GameEngine.cachedItems.size()) return 0;
      app.render.Sprite item = new app.render.Sprite();
      SpriteTemplate row = (SpriteTemplate) GameEngine.cachedItems.get(idx);
      if (GameEngine.current.gold < row.price) {
        String caption = Engine.activity.getString(R.string.error);
        String message = Engine.activity.getString(R.string.not_enough_coins);
        removeFlagged(8192);
        drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
        return 1;
      }
      // Arsenal room is checked with the row's size against current.stage.
      if (GameEngine.usedCapacity(GameEngine.arsenalList) + row.size > GameEngine.current.stage) {
        addOrUpdateLabel(12, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_arsenal), -3407872);
        return 1;
      }
      GameEngine.current.gold -= (long) row.price;
      refreshMineLabels(false, true);
      // classFilter is zeroed before addItemCount, so a new item gets no arsenal card there, since
      // its flags can share no bit with 0; an existing item still has its count raised.
      classFilter = 0;
      row.fillItem(item);
      addItemCount(item, 1);
      Sprite shopButton = findActorByType(id);
      // Timed labels of kinds 200 and 201 are cleared only when a different shop button than the
      // last one is tapped, so repeated taps on one button keep them; lastCode is updated at the
      // end of the branch.
      if (lastCode != id) {
        clearFinishedEffects();
      }
      if (shopButton != null) {
        // The progress effect starts 0.1 below the tapped button.
        setProgressOffset(true, shopButton.position.x, shopButton.position.y - 0.1F);
      }
      recordChange(item, 9, 1);
      // The tutorial moves on when the highlighted buy leaves more than 9 capacity in use in the
      // arsenal.
      if (GameFlow.getHighlight() == id) {
        if (GameEngine.usedCapacity(GameEngine.arsenalList) > 9) {
          releaseActive(false);
          GameFlow.startTutorial(4);
          GameFlow.advanceTutorial();
        }
      }
      lastCode = id;
      return 1;
    } else if (id >= 9100 && id < 9200) {
      if (ServerProtocol.busy) return 0;
      int idx = id - 9100;
      resetSpriteAt(id);
      if (idx >= GameEngine.cachedItems.size()) return 0;
      app.render.Sprite item = new app.render.Sprite();
      SpriteTemplate row = (SpriteTemplate) GameEngine.cachedItems.get(idx);
      if (GameEngine.current.gold < row.price) {
        String caption = Engine.activity.getString(R.string.error);
        String message = Engine.activity.getString(R.string.not_enough_coins);
        removeFlagged(8192);
        drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
        return 1;
      }
      // The store's room limit is current.brightness, checked with the row's size.
      if (GameEngine.usedCapacity(GameEngine.storeUnitList) + row.size > GameEngine.current.brightness) {
        addOrUpdateLabel(12, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_store), -3407872);
        return 1;
      }
      GameEngine.current.gold -= (long) row.price;
      refreshMineLabels(false, true);
      row.fillItem(item);
      // Store purchases append a new entry each time rather than merging by name, and log kind 10.
      GameEngine.storeUnitList.add(item);
      Sprite shopButton = findActorByType(id);
      if (lastCode != id) {
        clearFinishedEffects();
      }
      if (shopButton != null) {
        setProgressOffset(false, shopButton.position.x, shopButton.position.y - 0.1F);
      }
      recordChange(item, 10, 1);
      lastCode = id;
      return 1;
    } else if (id >= 9200 && id < 9300) {
      if (ServerProtocol.busy) return 0;
      resetSpriteAt(id);
      // selectedIndex is stored before the bounds check; action 510 of the confirm dialog later
      // reads it to pick the item.
      selectedIndex = id - 9200;
      if (selectedIndex >= GameEngine.cachedItems.size()) return 0;
      int price = ((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).price;
      if (GameEngine.current.gems < price) {
        String caption = Engine.activity.getString(R.string.error);
        String message = Engine.activity.getString(R.string.not_enough_gems);
        removeFlagged(8192);
        drawPurchaseDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
        return 1;
      }
      String caption = Engine.activity.getString(R.string.confirm);
      String message = Engine.activity.getString(R.string.buy_now_alert);
      removeFlagged(8192);
      // With enough gems only a confirm dialog opens, carrying the price; the purchase request
      // itself is sent by action 510.
      drawPurchaseDialog(caption, message, 1.0F, 90, price, actionButton, 510, cancelButton, 501, null, 0);
      return 1;
    } else if (id >= 9300 && id < 9400) {
      if (ServerProtocol.busy) {
        return 0;
      }
      // A touch on actor 50 blocks opening the details menu.
      if (isTouched(findActorByType(50))) {
        return 0;
      }
      selectedIndex = id - 9300;
      if (selectedIndex < GameEngine.cachedItems.size()) {
        resetScene(128);
        buildMenu(128);
        return 1;
      }
      return 0;
    } else if (id == 1060) {
      ServerProtocol.requestWithCooldown(40);
      showScreen(18);
      return 1;
    }

    switch (id) {
      case 48:
      case 1061:
        if (ServerProtocol.busy) {
          return 0;
        }
        ServerProtocol.requestWithCooldown(17);
        showScreen(17);
        return 1;
      case 1:
        if (ServerProtocol.busy) return 0;
        // The search time is recorded before request 11 is queued.
        lastSearchTime = ServerProtocol.currentClock();
        ServerProtocol.requestWithCooldown(11);
        return 1;
      case 2:
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(12);
        return 1;
      case 3:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        showScreen(1);
        return 1;
      case 4:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        showScreen(2);
        return 1;
      case 5: {
        if (ServerProtocol.busy) return 0;
        BackgroundState state = GameEngine.current.state;
        // The current appearance is saved so action 507 can copy it back.
        savedAppearance.copyFrom(state, false);
        buildMenu(2);
        return 1;
      }
      case 6:
        resetSpriteAt(id);
        // Actions 6, 7, 8 and 69 set levelIndex 1 to 4 before opening screen 3, so 1101 to 1135
        // taps there edit the second to fifth level.
        levelIndex = 1;
        showScreen(3);
        return 1;
      case 7:
        resetSpriteAt(id);
        levelIndex = 2;
        showScreen(3);
        return 1;
      case 8:
        resetSpriteAt(id);
        levelIndex = 3;
        showScreen(3);
        return 1;
      case 9: {
        resetSpriteAt(id);
        // Without any ids in ServerProtocol.idList an error dialog opens instead; otherwise
        // layoutMode 1, 2 or 3 opens screen 4, 5 or 37, and other values open nothing.
        if (ServerProtocol.idList.isEmpty()) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.no_symbol);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 1.0F, 90, 0, actionButton, 501, null, 0, null, 0);
          return 1;
        }
        switch (layoutMode) {
          case 1:
            showScreen(4);
            break;
          case 2:
            showScreen(5);
            break;
          case 3:
            showScreen(37);
            break;
        }
        return 1;
      }
      case 10:
        // With unsaved appearance changes the tap is taken but the menu stays.
        if (isStateChanged()) return 1;
        buildMenu(1);
        return 1;
      case 11:
        resetSpriteAt(id);
        // All five level slots are randomized, the four colour labels redrawn, and the marker
        // moved to the control of the new firstLevel (id firstLevel + 100).
        GameEngine.current.state.secondLevel = pickRandomId();
        GameEngine.current.state.thirdLevel = pickRandomId();
        GameEngine.current.state.fourthLevel = pickRandomId();
        GameEngine.current.state.fifthLevel = pickRandomId();
        GameEngine.current.state.firstLevel = GameEngine.randomInRange(1, 21);
        createColorLabel(1);
        createColorLabel(2);
        createColorLabel(3);
        createColorLabel(4);
        refreshStyleSlots();
        updateCapacityButtons();
        alignMarkerWith(GameEngine.current.state.firstLevel + 100);
        return 1;
      case 12: {
        // Unchanged appearance leaves at once. A first flag change, while masks[2] is 0, only
        // needs confirmation; later ones cost GameFlow.flagChangePrice gems while masks[2] is
        // positive. Both confirmations lead to action 509.
        if (!isStateChanged()) {
          buildMenu(1);
          return 1;
        }
        if (GameEngine.current.state.masks[2] == 0) {
          String caption = Engine.activity.getString(R.string.confirm);
          String message = Engine.activity.getString(R.string.confirm_apply_first_flag_change);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 509, null, 0);
          return 1;
        }
        if (((isStateChanged() && GameEngine.current.state.masks[2] > 0) ? GameFlow.flagChangePrice : 0) > GameEngine.current.gems) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_gems);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 0;
        }
        String caption = Engine.activity.getString(R.string.confirm);
        String message = Engine.activity.getString(R.string.confirm_apply_flag_change);
        removeFlagged(8192);
        drawPurchaseDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 509, null, 0);
        return 1;
      }
      case 13:
        if (ServerProtocol.busy) return 0;
        cameraOffsetY = 0.1F;
        buildMenu(4);
        return 1;
      case 14:
        if (ServerProtocol.busy) return 0;
        compact = false;
        // Same class value as cases 58 and 62. compact tells those paths apart.
        classFilter = 248;
        buildMenu(8);
        return 1;
      case 15:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        // Actions 15, 19, 39 and 66 each set upgradeType 1 to 4 and the matching current level
        // before opening their upgrade screen.
        ServerProtocol.upgradeType = 1;
        ServerProtocol.level = GameEngine.current.misses;
        showScreen(6);
        return 1;
      case 16: {
        if (ServerProtocol.busy) return 0;
        Sprite s = findActorByType(16);
        if (s == null) return 0;
        // A toggle in state 1 gets bit 0x10 and switches the arsenal to amount labels (mode 2);
        // state 2 gets bit 0x20 and switches back to row markers. Other states change nothing.
        if (s.stateWord == 1) {
          s.stateWord |= 0x10;
          layoutArsenalRows(2);
          if (showRecycleHint) {
            showRecycleHint = false;
            addOrUpdateLabel(7, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_2), -3355648);
            addOrUpdateLabel(6, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_1), -3355648);
          }
          return 1;
        } else if (s.stateWord == 2) {
          s.stateWord |= 0x20;
          layoutArsenalRows(1);
          return 1;
        }
        return 1;
      }
      case 17:
        // The class filter is copied into flags for screen 7, and action 1006 applies flags back
        // to classFilter.
        flags = classFilter;
        showScreen(7);
        return 1;
      case 18:
      case 50:
      case 73:
        if (ServerProtocol.busy) {
          return 0;
        }
        resetScene(1);
        buildMenu(1);
        return 1;
      case 19:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = 2;
        ServerProtocol.level = GameEngine.current.speed;
        showScreen(8);
        return 1;
      case 20: {
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        // Without bit 8 in the profile flags a name has to be entered first, so the name dialog
        // opens instead of screen 10.
        if ((GameEngine.current.flags & 8) == 0) {
          GameActivity activity = Engine.activity;
          StringBuilder builder = new StringBuilder();
          TextUtils.appendResource(Engine.activity, R.string.enter_name, builder, " ");
          activity.showInputDialog(0, EventType.EVENT_CHANGE_NAME,
              TextUtils.resourceToString(Engine.activity, R.string.enter_name_alert1, builder), 20, true);
          return 1;
        }
        ServerProtocol.requestWithCooldown(19);
        showScreen(10);
        return 1;
      }
      case 21:
        if (ServerProtocol.busy) return 0;
        if (GameEngine.current.state.level >= 3) {
          buildMenu(16);
          return 1;
        }
        return 0;
      case 22:
        buildMenu(1);
        return 1;
      case 23:
        resetSpriteAt(id);
        showScreen(9);
        return 1;
      case 24:
        if (selectedPlayer == null) return 0;
        showScreen(35);
        buildAchievementButtons(selectedPlayer, -1, -1, false);
        return 1;
      case 25: {
        if (ServerProtocol.busy) return 0;
        if (selectedPlayer == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        String message;
        // count >> 4 equal to 2 asks for a follow request instead of a direct follow.
        if (selectedPlayer.count >> 4 == 2) {
          StringBuilder builder = new StringBuilder();
          TextUtils.appendResource(Engine.activity, R.string.confirm_follow_request, builder, " ");
          message = builder.append(selectedPlayer.name).toString();
        } else {
          StringBuilder builder = new StringBuilder();
          TextUtils.appendResource(Engine.activity, R.string.confirm_follow, builder, " ");
          message = builder.append(selectedPlayer.name).toString();
        }
        removeFlagged(8192);
        // The price's sign follows bit 0x8 of GameFlow.featureFlags, the same bit that actions 520
        // and 521 use to charge gems rather than gold.
        drawPurchaseDialog(caption, message, 0.95F, 90, (GameFlow.featureFlags & 0x8) > 0 ? GameFlow.followPrice : -GameFlow.followPrice, backButtonWidget, 501, actionButton, 520, null, 0);
        return 1;
      }
      case 26: {
        if (ServerProtocol.busy) return 0;
        if (selectedPlayer == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        StringBuilder builder = new StringBuilder();
        TextUtils.appendResource(Engine.activity, R.string.confirm_friend_request, builder, " ");
        String message = builder.append(selectedPlayer.name).toString();
        removeFlagged(8192);
        drawPurchaseDialog(caption, message, 0.95F, 90, (GameFlow.featureFlags & 0x8) > 0 ? GameFlow.friendPrice : -GameFlow.friendPrice, backButtonWidget, 501, actionButton, 521, null, 0);
        return 1;
      }
      case 27: {
        resetSpriteAt(id);
        // Bit 8 of the profile flags only changes the prompt text, from alert1 to alert2.
        if ((GameEngine.current.flags & 8) == 0) {
          GameActivity activity = Engine.activity;
          StringBuilder builder = new StringBuilder();
          TextUtils.appendResource(Engine.activity, R.string.enter_name, builder, " ");
          activity.showInputDialog(0, EventType.EVENT_CHANGE_NAME,
              TextUtils.resourceToString(Engine.activity, R.string.enter_name_alert1, builder), 20, true);
          return 1;
        }
        GameActivity activity = Engine.activity;
        StringBuilder builder = new StringBuilder();
        TextUtils.appendResource(Engine.activity, R.string.enter_name, builder, " ");
        activity.showInputDialog(0, EventType.EVENT_CHANGE_NAME,
            TextUtils.resourceToString(Engine.activity, R.string.enter_name_alert2, builder), 20, true);
        return 1;
      }
      case 28:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(23);
        showScreen(12);
        return 1;
      case 29: {
        if (ServerProtocol.busy) return 0;
        if (selectedPlayer == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        StringBuilder builder = new StringBuilder();
        TextUtils.appendResource(Engine.activity, R.string.confirm_remove, builder, " ");
        String message = builder.append(selectedPlayer.name).toString();
        removeFlagged(8192);
        drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 524, null, 0);
        return 1;
      }
      case 30:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(25);
        showScreen(13);
        return 1;
      case 31:
        if (ServerProtocol.busy) return 0;
        if (selectedPlayer == null) {
          return 0;
        }
        ServerProtocol.upgradeType = 2;
        // Actions 31 and 33 are the accept buttons of the phase 15 and 14 popups; both send
        // request 27 for the selected player, with upgradeType 2 and 1.
        ServerProtocol.currentType = selectedPlayer.id;
        ServerProtocol.requestWithCooldown(27);
        return 1;
      case 32:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(24);
        showScreen(14);
        return 1;
      case 33:
        if (ServerProtocol.busy) return 0;
        if (selectedPlayer == null) return 0;
        ServerProtocol.upgradeType = 1;
        ServerProtocol.currentType = selectedPlayer.id;
        ServerProtocol.requestWithCooldown(27);
        return 1;
      case 34: {
        if (ServerProtocol.busy) return 0;
        if (selectedPlayer == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        StringBuilder builder = new StringBuilder();
        TextUtils.appendResource(Engine.activity, R.string.confirm_remove_request, builder, " ");
        String message = builder.append(selectedPlayer.name).toString();
        removeFlagged(8192);
        drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 524, null, 0);
        return 1;
      }
      case 35:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(23);
        showScreen(16);
        return 1;
      case 36:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(24);
        showScreen(15);
        return 1;
      case 37:
        resetSpriteAt(id);
        showScreen(21);
        return 1;
      case 38:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(5);
        return 1;
      case 39:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = 3;
        ServerProtocol.level = GameEngine.current.ownStoreLevel;
        showScreen(22);
        return 1;
      case 40: {
        Sprite s = findActorByType(40);
        if (s != null) {
          // Toggle 40 records its state as kind 6, value 1 from state 1 and 2 from state 2;
          // recordChange keeps only the latest kind 6 record.
          if (s.stateWord == 1) {
            s.stateWord |= 0x10;
            recordChange(null, 6, 1);
            return 1;
          }
          if (s.stateWord == 2) {
            s.stateWord |= 0x20;
            recordChange(null, 6, 2);
            return 1;
          }
          return 1;
        }
        return 0;
      }
      case 41:
      case 42: {
        // Action 41 uses stepper actor -20 and records kind 8, action 42 uses actor -21 and kind
        // 7. Taps right of the actor's centre raise the low nibble up to 5 and taps left lower it
        // down to 1; e.g. value 3 tapped on the right records 4 and sets bit 32.
        Sprite s = findActorByType(id == 41 ? -20 : -21);
        if (s != null) {
          if (touchX > s.position.x && (s.stateWord & 0xF) < 5) {
            s.stateWord |= 32;
            recordChange(null, id == 41 ? 8 : 7, (s.stateWord & 0xF) + 1);
            return 1;
          }
          if (touchX < s.position.x && (s.stateWord & 0xF) > 1) {
            s.stateWord |= 16;
            recordChange(null, id == 41 ? 8 : 7, (s.stateWord & 0xF) - 1);
            return 1;
          }
          return 1;
        }
        return 0;
      }
      case 43: {
        Sprite s = findActorByType(43);
        if (s == null) return 0;
        // Same toggle logic as action 16, but the item states are updated through updateItemStates
        // instead of the arsenal layout.
        if (s.stateWord == 1) {
          s.stateWord |= 0x10;
          updateItemStates(2);
          if (showRecycleHint) {
            showRecycleHint = false;
            addOrUpdateLabel(7, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_2), -3355648);
            addOrUpdateLabel(6, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_1), -3355648);
          }
          return 1;
        } else if (s.stateWord == 2) {
          s.stateWord |= 0x20;
          updateItemStates(1);
          return 1;
        }
        return 1;
      }
      case 44:
        if (ServerProtocol.busy) return 0;
        // The online store needs at least one following or friend entry.
        if (ServerProtocol.followingList.isEmpty() && ServerProtocol.friendsList.isEmpty()) {
          return 0;
        }
        resetScene(64);
        ServerProtocol.resetStoresTime();
        buildMenu(64);
        return 1;
      case 45:
        if (ServerProtocol.busy) return 0;
        if (!eventEntries.isEmpty()) {
          resetScene(8);
          return 1;
        }
        recycleBitmaps(onlineCards);
        buildMenu(8);
        return 1;
      case 46:
        if (ServerProtocol.busy) return 0;
        // The two ids swap: tapping 46 puts a friends button with id 47 in its place, and 47 puts
        // back a followings button with id 46, each with its store's label.
        addAnimatedSprite(0.32F, 0.08F, 0.2F, -0.42F, -3.0F, 64, 47, renderButtonTexture(null, buttonPainter, Engine.activity.getString(R.string.friends), 40, 1), true, false);
        syncOnlineList();
        addOrUpdateLabel(11, 2.0F, Engine.activity.getString(R.string.followings_store), -16724992);
        return 1;
      case 47:
        if (ServerProtocol.busy) return 0;
        addAnimatedSprite(0.32F, 0.08F, 0.2F, -0.42F, -3.0F, 64, 46, renderButtonTexture(null, buttonPainter, Engine.activity.getString(R.string.followings), 40, 1), true, false);
        syncOnlineList();
        addOrUpdateLabel(10, 2.0F, Engine.activity.getString(R.string.friends_store), -16724992);
        return 1;
      case 49:
        if (ServerProtocol.busy) return 0;
        // A battle needs at least one unit in the battle list.
        if (GameEngine.battleUnitList.isEmpty()) return 0;
        GameFlow.resetTutorial();
        resetScene(0);
        // Menu 0: the reply to the 16 that resetScene may have sent starts the battle (31).
        currentMenu = 0;
        // A dirty profile sends request 31 and a clean one request 1; while ServerProtocol is busy
        // nothing is queued.
        if (!ServerProtocol.busy) {
          if (GameEngine.current.dirty) {
            ServerProtocol.requestWithCooldown(31);
            return 1;
          }
          ServerProtocol.requestWithCooldown(1);
          return 1;
        }
        return 1;
      case 51:
        if (ServerProtocol.busy) {
          return 0;
        }
        resetScene(4);
        buildMenu(4);
        return 1;
      case 52:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        // Actions 52 to 55 ask for upgrade levels 1 to 4 of the item at selectedIndex, whose kind
        // gives the category; selectedIndex must still index cachedItems, or get throws.
        ServerProtocol.upgradeType = SwitchMaps.categoryOf(((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).kind);
        ServerProtocol.level = 1;
        showScreen(25);
        if (GameFlow.getHighlight() == 52) {
          GameFlow.startTutorial(11);
          GameFlow.advanceTutorial();
        }
        return 1;
      case 53:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = SwitchMaps.categoryOf(((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).kind);
        ServerProtocol.level = 2;
        showScreen(26);
        if (GameFlow.getHighlight() == 53) {
          GameFlow.startTutorial(13);
          GameFlow.advanceTutorial();
        }
        return 1;
      case 54:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = SwitchMaps.categoryOf(((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).kind);
        ServerProtocol.level = 3;
        showScreen(27);
        return 1;
      case 55:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = SwitchMaps.categoryOf(((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).kind);
        ServerProtocol.level = 4;
        showScreen(28);
        return 1;
      case 56:
      case 65:
        showScreen(30);
        return 1;
      case 57:
      case 63:
        showScreen(29);
        return 1;
      case 58:
      case 62:
        if (ServerProtocol.busy) {
          return 0;
        }
        // Entry to the event needs a name (bit 8 of the profile flags) and a current event;
        // without an event the tap is ignored.
        if ((GameEngine.current.flags & 8) == 0) {
          resetSpriteAt(id);
          GameActivity activity = Engine.activity;
          StringBuilder builder = new StringBuilder();
          TextUtils.appendResource(Engine.activity, R.string.enter_name, builder, " ");
          activity.showInputDialog(0, EventType.EVENT_CHANGE_NAME,
              TextUtils.resourceToString(Engine.activity, R.string.enter_name_alert1, builder), 20, true);
          return 1;
        }
        if (GameEngine.currentEvent() != null) {
          compact = true;
          classFilter = 248;
          buildMenu(8);
          return 1;
        }
        return 0;
      case 59:
        // Menu 256 opens only when allAccepted holds and the battle list is not empty.
        if (allAccepted() && !GameEngine.battleUnitList.isEmpty()) {
          resetScene(256);
          buildMenu(256);
          return 1;
        }
        return 0;
      case 60:
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        ServerProtocol.requestWithCooldown(37);
        return 1;
      case 61:
        if (ServerProtocol.busy) {
          return 0;
        }
        resetSpriteAt(id);
        ServerProtocol.requestWithCooldown(39);
        showScreen(19);
        return 1;
      case 64:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        return 1;
      case 66:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = 4;
        ServerProtocol.level = GameEngine.current.volume;
        // At GameFlow.maxLevel the max-level screen 33 opens instead of the upgrade screen 32.
        if (GameEngine.current.volume == GameFlow.maxLevel) {
          showScreen(33);
          return 1;
        }
        showScreen(32);
        return 1;
      case 67: {
        resetSpriteAt(id);
        showScreen(34);
        ProfileData profile = GameEngine.current;
        buildAchievementButtons(profile.state, profile.claimMaskA, profile.alpha, true);
        return 1;
      }
      case 68:
        resetSpriteAt(id);
        showScreen(36);
        return 1;
      case 69:
        resetSpriteAt(id);
        levelIndex = 4;
        showScreen(3);
        return 1;
      case 70:
        resetSpriteAt(id);
        showScreen(38);
        return 1;
      case 71:
        if (ServerProtocol.busy) return 0;
        buildMenu(512);
        return 1;
      case 72:
      case 512: {
        GameActivity activity = Engine.activity;
        // The last argument is true only when the dialog comes from id 72.
        activity.showInputDialog(1, EventType.EVENT_LOAD_BY_UID, activity.getString(R.string.enter_uid), 15, id == 72);
        return 1;
      }
      case 74: {
        resetSpriteAt(id);
        // Only a non-empty battle row asks for confirmation, whose action 527 clears the
        // selection.
        if (!activeItems.isEmpty()) {
          String caption = Engine.activity.getString(R.string.caution);
          String message = Engine.activity.getString(R.string.empty_bu);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 527, null, 0);
          return 1;
        }
        return 1;
      }
      // Actions 80 to 84 each start the platform purchase for one fixed product string.
      case 80:
        resetSpriteAt(id);
        GameFlow.launchPurchase("mpa3_gem200");
        return 1;
      case 81:
        resetSpriteAt(id);
        GameFlow.launchPurchase("mpa3_gem480");
        return 1;
      case 82:
        resetSpriteAt(id);
        GameFlow.launchPurchase("mpa3_gem1000");
        return 1;
      case 83:
        resetSpriteAt(id);
        GameFlow.launchPurchase("mpa3_gem2600");
        return 1;
      case 84:
        resetSpriteAt(id);
        GameFlow.launchPurchase("mpa3_gem5600");
        return 1;
      case 85:
      case 86: {
        resetSpriteAt(id);
        if (ServerProtocol.busy) return 0;
        int gems = GameEngine.current.gems;
        // Exchange 85 needs 200 gems and 86 needs 1000: with 500 gems, 85 passes but 86 fails,
        // since gems >= 1000 is false and id is 86.
        if (gems >= 200 && (gems >= 1000 || id != 86)) {
          ServerProtocol.upgradeType = id == 85 ? 1 : 2;
          ServerProtocol.requestWithCooldown(7);
          return 1;
        }
        String caption = Engine.activity.getString(R.string.error);
        String message = Engine.activity.getString(R.string.not_enough_gems_2);
        removeFlagged(8192);
        drawPurchaseDialog(caption, message, 0.95F, 90, 0, actionButton, 501, null, 0, null, 0);
        return 0;
      }
      case 500:
        Engine.activity.finish();
        return 1;
      case 501:
        return 1;
      case 502:
        if (GameEngine.current.dirty) {
          ServerProtocol.requestWithCooldown(2);
          return 1;
        }
        return 1;
      case 503:
        if (ServerProtocol.busy) {
          return 0;
        }
        // Resends whichever request type ServerProtocol sent last.
        ServerProtocol.requestWithCooldown(ServerProtocol.lastRequestType);
        return 1;
      case 504:
        // The only action that returns 2: the game is reset, gameState set to 2 and request 2
        // queued.
        GameEngine.resetGame();
        GameRenderer.gameState = 2;
        ServerProtocol.requestWithCooldown(2);
        return 2;
      case 505:
        // The stored profile is deleted before the reset, and request 6 follows.
        GameEngine.current.deleteProfile();
        GameEngine.resetGame();
        GameRenderer.gameState = 2;
        ServerProtocol.requestWithCooldown(6);
        return 1;
      case 506:
        resetScene(512);
        // Sprites carrying the current menu's flag are removed before menu 512 is rebuilt.
        removeFlagged(currentMenu);
        buildMenu(512);
        return 1;
      case 507:
        GameEngine.current.state.copyFrom(savedAppearance, false);
        buildMenu(1);
        return 1;
      case 508: {
        // All four light colour components of the back button are set to 1.
        float[] color = backButtonWidget.lightColor;
        color[0] = 1.0F;
        color[1] = 1.0F;
        color[2] = 1.0F;
        color[3] = 1.0F;
        return 1;
      }
      case 509:
        ServerProtocol.requestWithCooldown(14);
        return 1;
      case 510:
        // Confirms the gem purchase started by a 9200 action, using the selectedIndex stored
        // there.
        ServerProtocol.upgradeType = SwitchMaps.categoryOf(((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).kind);
        ServerProtocol.requestWithCooldown(35);
        return 1;
      case 511:
        removeFlagged(256);
        buildMenu(1);
        return 1;
      case 513:
        openUrl("https://www.studio.example/mpa3_agreement.html", true);
        return 1;
      case 514:
        sendFeedbackEmail();
        return 1;
      case 515:
        removeFlagged(8192);
        resetHighlight();
        return 1;
      case 517:
        removeFlagged(8192);
        hideTimer = 1000;
        return 1;
      case 518: {
        // The store link is opened and the activity finishes whether or not that succeeded.
        openUrl("myket://download/com.example.game", false);
        Engine.activity.finish();
        return 1;
      }
      case 519:
        // A dirty profile is sent as request 2; a clean one sends request 6.
        if (GameEngine.current.dirty) {
          ServerProtocol.requestWithCooldown(2);
          return 1;
        }
        ServerProtocol.requestWithCooldown(6);
        return 1;
      case 520:
      case 521: {
        if (selectedPlayer == null) {
          return 0;
        }
        ServerProtocol.currentType = selectedPlayer.id;
        int price;
        if (id == 521) {
          ServerProtocol.upgradeType = 3;
          price = GameFlow.friendPrice;
        } else {
          // 521 is a friendship request (type 3, friendPrice); 520 is a follow of type 1 when
          // count >> 4 is 1, else type 2, at followPrice. Bit 0x8 of featureFlags makes the price
          // payable in gems, otherwise in gold.
          if (selectedPlayer.count >> 4 == 1) {
            ServerProtocol.upgradeType = 1;
          } else {
            ServerProtocol.upgradeType = 2;
          }
          price = GameFlow.followPrice;
        }
        if ((GameFlow.featureFlags & 0x8) > 0) {
          if (GameEngine.current.gems < price) {
            String caption = Engine.activity.getString(R.string.error);
            String message = Engine.activity.getString(R.string.not_enough_gems);
            removeFlagged(8192);
            drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
            return 0;
          }
        } else if (GameEngine.current.gold < price) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_coins);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 1;
        }
        ServerProtocol.requestWithCooldown(21);
        return 1;
      }
      case 524:
        // selectedPlayer is read without a null check; the confirm dialogs of actions 29 and 34
        // that lead here open only when it is set.
        ServerProtocol.currentType = selectedPlayer.id;
        ServerProtocol.requestWithCooldown(26);
        return 1;
      case 525:
        flushUnmatched();
        return 1;
      case 526:
        // Succeeds only if ServerProtocol accepts the pending resign entry; otherwise the tap
        // counts as ignored.
        if (ServerProtocol.tryStorePending("resign", 0.0F, 0.0F, 0L)) {
          return 1;
        }
        return 0;
      case 527:
        resetSelection();
        return 1;
      case 528:
        // pendingNotice's name is opened as a URL and the notice cleared, so the same notice is
        // not opened again.
        openUrl(pendingNotice.name, true);
        pendingNotice = null;
        return 1;
      case 1000:
        releaseItems();
        return 1;
      case 1001: {
        if (ServerProtocol.busy) {
          return 0;
        }
        // The gem cost is squareWithOffset(xp + 1) times GameFlow.upgradePrice, compared before
        // request 13 is queued.
        if (GameEngine.squareWithOffset(GameEngine.current.xp + 1) * GameFlow.upgradePrice > GameEngine.current.gems) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_gems);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 0;
        }
        ServerProtocol.requestWithCooldown(13);
        return 1;
      }
      case 1002:
        GameFlow.launchLevelPurchase();
        return 1;
      case 1003:
        showScreen(5);
        return 1;
      case 1004:
        showScreen(4);
        return 1;
      case 1005:
      case 1007:
      case 1025: {
        if (ServerProtocol.busy) return 0;
        // ServerProtocol.quotedCost holds the quoted cost checked against gems. Ids 1005, 1007 and
        // 1025 map to types 1, 2 and 3.
        if (ServerProtocol.quotedCost > GameEngine.current.gems) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_gems);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 0;
        }
        if (id == 1005) {
          ServerProtocol.upgradeType = 1;
        } else if (id == 1007) {
          ServerProtocol.upgradeType = 2;
        } else if (id == 1025) {
          ServerProtocol.upgradeType = 3;
        }
        ServerProtocol.requestWithCooldown(15);
        return 1;
      }
      case 1006: {
        // flags holds the choice made on screen 7; it is applied only when non-zero and different.
        // classFilter changes before actor 17 is looked up, so when that actor is missing the
        // filter is already updated, the list is not refreshed and 0 is returned.
        if (classFilter != flags && flags != 0) {
          classFilter = flags;
          Sprite s = findActorByType(17);
          if (s == null) {
            return 0;
          }
          Renderer label = s.shader;
          StringBuilder builder = new StringBuilder();
          TextUtils.appendResource(Engine.activity, R.string.class_, builder, " : ");
          drawLabelCard(label, builder.append(UnitView.describeFlags(classFilter)).toString(), 512, 128, -1466559, 50, Paint.Align.RIGHT);
          refreshArsenalList();
          return 1;
        }
        return 1;
      }
      case 1008:
        ServerProtocol.requestWithCooldown(19);
        showScreen(11);
        return 1;
      case 1009:
        ServerProtocol.requestWithCooldown(19);
        showScreen(10);
        return 1;
      case 1010:
        // Actions 1010 to 1014 pass the bits 16, 128, 32, 64 and 8 to toggleFlag together with
        // their own id.
        toggleFlag(1010, 16);
        return 1;
      case 1011:
        toggleFlag(1011, 128);
        return 1;
      case 1012:
        toggleFlag(1012, 32);
        return 1;
      case 1013:
        toggleFlag(1013, 64);
        return 1;
      case 1014:
        toggleFlag(1014, 8);
        return 1;
      case 1020:
        // The edited slot value is sent with request 20 only when it differs from the stored
        // count.
        if (currentSlotValue != GameEngine.current.state.count) {
          ServerProtocol.currentType = currentSlotValue;
          ServerProtocol.requestWithCooldown(20);
          return 1;
        }
        return 1;
      case 1021: {
        // currentSlotValue packs two settings: 1021 and 1022 step the part above the low nibble
        // (value >> 4), allowed only at 2 or below and at 2 or above; 1023 and 1024 step the low
        // nibble, refused at 3 and at 2. Example: 0x12 allows 1021 and 1023 but not 1022 or 1024.
        // Actors -8 and -9 show the two labels.
        if (currentSlotValue >> 4 > 2) {
          return 0;
        }
        resetSpriteAt(1021);
        currentSlotValue = GameEngine.adjustLevelPacked(currentSlotValue, false, true);
        Sprite s = findActorByType(-8);
        if (s != null) {
          createAccessLabel(s.shader, currentSlotValue, false);
          return 1;
        }
        return 1;
      }
      case 1022: {
        if (currentSlotValue >> 4 < 2) {
          return 0;
        }
        resetSpriteAt(1022);
        currentSlotValue = GameEngine.adjustLevelPacked(currentSlotValue, false, false);
        Sprite s = findActorByType(-8);
        if (s != null) {
          createAccessLabel(s.shader, currentSlotValue, false);
          return 1;
        }
        return 1;
      }
      case 1023: {
        if ((currentSlotValue & 0xF) == 3) {
          return 0;
        }
        resetSpriteAt(1023);
        currentSlotValue = GameEngine.adjustLevelPacked(currentSlotValue, true, true);
        Sprite s = findActorByType(-9);
        if (s != null) {
          createAccessLabel(s.shader, currentSlotValue, true);
          return 1;
        }
        return 1;
      }
      case 1024: {
        if ((currentSlotValue & 0xF) == 2) {
          return 0;
        }
        resetSpriteAt(1024);
        currentSlotValue = GameEngine.adjustLevelPacked(currentSlotValue, true, false);
        Sprite s = findActorByType(-9);
        if (s != null) {
          createAccessLabel(s.shader, currentSlotValue, true);
          return 1;
        }
        return 1;
      }
      case 1026:
        // Each visit to screen 24 reveals its rows again from the first step.
        GameEngine.playerState.reload = 0;
        showScreen(24);
        return 1;
      case 1027:
        GameEngine.shutdown();
        return 1;
      case 1028:
      case 1029:
      case 1030:
      case 1031: {
        if (ServerProtocol.busy) {
          return 0;
        }
        // Costs quoted by ServerProtocol are checked against gems; a highlighted 1028 or 1029 also
        // advances the tutorial before request 34.
        if (GameEngine.current.gems < ServerProtocol.quotedCost) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_gems);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 1;
        }
        if (id == 1028 && GameFlow.getHighlight() == 1028) {
          GameFlow.startTutorial(12);
          GameFlow.advanceTutorial();
        } else if (id == 1029 && GameFlow.getHighlight() == 1029) {
          GameFlow.startTutorial(14);
          GameFlow.advanceTutorial();
        }
        ServerProtocol.requestWithCooldown(34);
        return 1;
      }
      case 1032:
        ServerProtocol.requestWithCooldown(39);
        showScreen(20);
        return 1;
      case 1033:
        ServerProtocol.requestWithCooldown(39);
        showScreen(19);
        return 1;
      case 1034: {
        if (ServerProtocol.busy) return 0;
        // Same flow as 1005, but the quoted cost is paid in gold.
        if (ServerProtocol.quotedCost > GameEngine.current.gold) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_coins);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 0;
        }
        ServerProtocol.requestWithCooldown(15);
        return 1;
      }
      case 1035: {
        String caption = Engine.activity.getString(R.string.caution);
        String message = Engine.activity.getString(R.string.confirm_resign);
        removeFlagged(8192);
        // Confirming leads to action 526.
        drawPurchaseDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 526, null, 0);
        return 1;
      }
      case 1036: {
        resetSpriteAt(1036);
        Sprite s = findActorByType(1036);
        if (s == null) {
          return 0;
        }
        // Sound off loads the sounds, sound on turns it off; the old icon texture is released
        // before the new toggle icon replaces it, and the profile is saved only when dirty.
        if (!GameFlow.soundEnabled) {
          GameFlow.loadSounds();
        } else {
          GameFlow.soundEnabled = false;
        }
        TextureLoader.release(s.shader.getFirst());
        s.shader = createSoundToggle();
        ProfileData profile = GameEngine.current;
        if (profile.dirty) {
          profile.saveProfile();
          return 1;
        }
        return 1;
      }
      case 1037: {
        resetSpriteAt(1037);
        Sprite s = findActorByType(1037);
        if (s == null) {
          return 0;
        }
        // Music on is stopped and disabled, music off is just enabled; the icon is rebuilt from
        // the new state by getMusicIcon.
        if (GameFlow.musicEnabled) {
          GameFlow.stopMusic();
          GameFlow.musicEnabled = false;
        } else {
          GameFlow.musicEnabled = true;
        }
        TextureLoader.release(s.shader.getFirst());
        s.shader = getMusicIcon();
        ProfileData profile = GameEngine.current;
        if (profile.dirty) {
          profile.saveProfile();
          return 1;
        }
        return 1;
      }
      case 1038:
        showScreen(lastMode);
        handleState(menuSelection);
        // Restores the previous screen and selection, then scrolls back by the distance from
        // firstItem to cameraOffsetY. firstItem must be set at this point.
        moveDraggables(0.0F, cameraOffsetY - firstItem.position.y);
        return 1;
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
        if (ServerProtocol.busy) {
          return 0;
        }
        resetSpriteAt(id);
        // Receive buttons 1040 to 1049 from buildAchievementButtons map to upgradeType 1 to 10,
        // e.g. 1043 gives 4, and queue request 10.
        ServerProtocol.upgradeType = id - 1039;
        ServerProtocol.requestWithCooldown(10);
        return 1;
      case 1050:
        showScreen(37);
        return 1;
      case 1051:
        openUrl("https://www.studio.example/mpa3_agreement.html", true);
        return 1;
      case 1052:
        sendFeedbackEmail();
        return 1;
      case 1053:
        shareApp();
        return 1;
      case 1054:
        showScreen(39);
        return 1;
      case 1055: {
        ProfileData profile = GameEngine.current;
        // Bit 2 of mode is set and saved before opening, so it sticks even if the store
        // link fails. When the app link cannot be opened, the web link is tried instead.
        profile.mode |= 2;
        profile.saveProfile();
        if (!openUrl("myket://comment?id=com.example.game", false)) {
          openUrl("http://myket.ir/app/com.example.game", true);
          return 1;
        }
        return 1;
      }
      case 1056: {
        GameActivity activity = Engine.activity;
        activity.showInputDialog(0, EventType.EVENT_ADD_GIFT, activity.getString(R.string.gift_code_comment), 10, true);
        return 1;
      }
      default:
        // Unknown ids are ignored.
        return 0;
    }
  }

 	/**
 	 * Opens an email app addressed to the fixed support address, with the app name as subject. A
 	 * dirty profile adds a body with the username and level lines; if no app can handle the mailto
 	 * intent, nothing happens.
 	 */
 	public static void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Engine.activity.getString(R.string.app_name));
        if (GameEngine.current.dirty) { 
        	StringBuilder sb = new StringBuilder(); 
        	TextUtils.appendResource(Engine.activity, R.string.username, sb, ": "); 
        	sb.append(GameEngine.current.state.name);sb.append("\n");
        	TextUtils.appendResource(Engine.activity, R.string.level, sb, ": ");
        	sb.append(GameEngine.current.state.level);sb.append("\n");
        	emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        }
        if (emailIntent.resolveActivity(Engine.activity.getPackageManager()) != null) Engine.activity.startActivity(emailIntent);
	}
 	
 	/**
 	 * Shares the promo text, two newlines and the store link as plain text through the system
 	 * chooser titled with the promo_choose string.
 	 */
 	public static void shareApp() {
 		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
 	    shareIntent.setType("text/plain");
 	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, Engine.activity.getString(R.string.app_name));
 	    StringBuilder shareBody = new StringBuilder();
 	    String promo = TextUtils.resourceToStringWith(Engine.activity, R.string.promo_text, shareBody, "\n\n");
 	    
 	    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, promo + "https://myket.ir/app/com.example.mpa3");
 	    Engine.activity.startActivity(Intent.createChooser(shareIntent, Engine.activity.getString(R.string.promo_choose)));
	}
	
	/**
	 * Reveals the result screen one row at a time: smoothedDelta builds up in playerState.scale,
	 * and each time it passes 0.2 the overflow is kept, reload rises by one (up to 4), screen 24
	 * is redrawn and sound 4 plays. With a delta of 0.016 a step takes about 13 calls. Action 1026
	 * sets reload to 0, and drawRankResult draws more rows as reload passes 0, 1 and 2.
	 */
	public static void advanceLevel(){
		if (GameEngine.playerState.reload < 4) {
			GameEngine.playerState.scale += Engine.smoothedDelta;
			if (GameEngine.playerState.scale > 0.2f) {
				GameEngine.playerState.scale-=0.2f;
				GameEngine.playerState.reload++;
				drawScreen(24);
				GameFlow.playSoundIndex(4);
			}
		}
	}
	
		
	/**
	 * Maps the two low reaction bits to a cached label: 3 gives both, 1 followers, 2 friends, 0
	 * null. Each texture is built on first use and reused afterwards.
	 */
	public static Renderer getStatusLabel (int reaction) {
		if ((reaction & 3) == 3) {
			if (bothLabel == null) bothLabel = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.both_fr_fo), 40, 1);
			return bothLabel;
		} if ((reaction & 1) > 0) {
			if (followersLabel == null) followersLabel = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.followers), 40, 1);
			return followersLabel;
		} else if ((reaction & 2) > 0) {
			if (friendsLabel == null) friendsLabel = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.friends), 40, 1);
			return friendsLabel;
		} else return null;
	}

	// Joins the pending records into one "#"-separated string and sends it.
	public static void flushRecords() {
		ArrayList records = changeRecords;
		// Nothing happens for an empty list. Example: a kind 2 move of 3 units named Tank followed
		// by a toggle of kind 6 with value 1 gives Tank#<packed state>#2#3#-#0#6#1.
		if(!records.isEmpty()) {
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
					// Records with kind equal to 9 or 10 send the sprite's formatted id; all others
					// send the packed sprite state.
					if(record.kind != 9 && record.kind != 10) {
						builder.append(GameEngine.packState(record.sprite));
					}
					else {
						builder.append(String.valueOf(record.sprite.id));
					}
				}
				else {
					// A record without a sprite still gives two fields, so every record has
					// exactly four: name, value, kind, count.
					builder.append("-#0");
				}

				builder.append("#");
				builder.append(record.kind);
				builder.append("#");
				builder.append(record.count);
			}

			// The string is handed to ServerProtocol and the list cleared before request 16 is
			// queued, so records added later start a new batch.
			ServerProtocol.pendingChanges = builder.toString();
			records.clear();
			ServerProtocol.requestWithCooldown(16);
		}
	}

	// Moves the marker actor (-3) to the x/y position of the given actor.
	public static void alignMarkerWith(int id) {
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

	/**
	 * Types 1 to 11 map to the ServerProtocol lists; any other type gives null.
	 */
	public static ArrayList getListForType(int type) {
		switch (type) {
			case 1: {
				return ServerProtocol.rankList;
			}
			case 2: {
				return ServerProtocol.topPlayerList;
			}
			case 3: {
				return ServerProtocol.followingList;
			}
			case 4: {
				return ServerProtocol.followerList;
			}
			case 5: {
				return ServerProtocol.followRequestList;
			}
			case 6: {
				return ServerProtocol.friendRequestList;
			}
			case 7: {
				return ServerProtocol.friendsList;
			}
			case 8: {
				return ServerProtocol.topSellerList;
			}
			case 9: {
				return ServerProtocol.tournamentRankList;
			}
			case 10: {
				return ServerProtocol.tournamentTopList;
			}
			case 11: {
				return ServerProtocol.topBuyerList;
			}
		}

		return null;
	}

	public static void resetSpriteAt(int id) {
		Sprite sprite = findActorByType(id);
		if(sprite == null) {
			return;
		}

		// Bit 16384 is set along with an alpha of 0. Actors that are not found are ignored.
		sprite.flagBits |= 16384;
		sprite.alpha = 0f;
	}

	/**
	 * Builds ten achievement panels from y 0.33 downward in steps of 0.195, with ids -30 to -39.
	 * Each gets a 5-bit claimed field: claimedMask supplies bits 0-4, 5-9, 10-14, 15-19, 20-24 and
	 * 25-29 for the first six, claimedMask2 bits 0-4 up to 15-19 for the last four. Passing -1
	 * makes every field 31, as action 24 does for another player's stats.
	 */
	public static void buildAchievementButtons(BackgroundState stats, int claimedMask, int claimedMask2, boolean wide) {
		// buildResultPanel writes highlight[0]; it is read right after each call, and when set a
		// receive button with id 1040 + panel index is drawn at that panel's y.
		boolean[] highlight = new boolean[1];
		int flags = 139264;
		// wide picks the larger flag value; action 67 passes true for the own profile, action 24
		// passes false.
		if(wide) {
			flags = 1187840;
		}

		if(UiRenderer.leaderboardBackground == null) {
			UiRenderer.leaderboardBackground = UiRenderer.loadImage(R.raw.img_bg_lb);
		}

		// firstItem and lastItem mark the top and bottom panels. The first panel counts
		// stats.level - 1 against the thresholds 10, 50, 100, 200 and 300.
		UiRenderer.firstItem = UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, 0.33F, -5f, flags, -30,
				buildResultPanel(null, Engine.activity.getString(R.string.sp),
				Engine.activity.getString(R.string.ach01), stats.level - 1, 10, 50, 100, 200, 300, claimedMask & 31, highlight),
				true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(0.33F, 1040);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, 0.13500002F, -5f, flags, -31,
				buildResultPanel(null, Engine.activity.getString(R.string.trn_participation),
				Engine.activity.getString(R.string.ach02), stats.tournamentsPlayed, 3, 10, 30, 100, 300, (claimedMask & 992) >> 5,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(0.13500002F, 1041);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.059999973F, -5f, flags, -32,
				buildResultPanel(null, Engine.activity.getString(R.string.trn_wins),
				Engine.activity.getString(R.string.ach03), stats.tournamentsWon, 10, 50, 200, 1000, 5000,
				(claimedMask & 0x7C00) >> 10, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.059999973F, 1042);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.25499997F, -5f, flags, -33,
				buildResultPanel(null, Engine.activity.getString(R.string.make_forces),
				Engine.activity.getString(R.string.ach04), stats.madeForces, 100, 1000, 10000, 100000, 1000000,
					(claimedMask & 0xF8000) >> 15, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.25499997F, 1043);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.44999996F, -5f, flags, -34,
				buildResultPanel(null, Engine.activity.getString(R.string.destroying_enemy),
				Engine.activity.getString(R.string.ach05), stats.destroyedEnemies, 100, 1000, 10000, 100000, 1000000,
				(claimedMask & 0x1F00000) >> 20, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.44999996F, 1044);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.645F, -5f, flags, -35,
				buildResultPanel(null, Engine.activity.getString(R.string.wall_info),
				Engine.activity.getString(R.string.ach06), stats.wallLevelReached, 5, 10, 20, 40, 80, (claimedMask & 0x3E000000) >> 25,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.645F, 1045);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.84F, -5f, flags, -36,
				buildResultPanel(null, Engine.activity.getString(R.string.arsenal_capacity),
				Engine.activity.getString(R.string.ach07), stats.arsenalCapacityReached, 5, 10, 20, 30, 40, claimedMask2 & 0x1F,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.84F, 1046);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -1.035F, -5f, flags, -37,
				buildResultPanel(null, Engine.activity.getString(R.string.bu_capacity),
				Engine.activity.getString(R.string.ach08), stats.battleCapacityReached, 5, 10, 15, 20, 25, (claimedMask2 & 992) >> 5,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-1.035F, 1047);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -1.23F, -5f, flags, -38,
				buildResultPanel(null, Engine.activity.getString(R.string.upgrade_forces),
				Engine.activity.getString(R.string.ach09), stats.upgradedForces, 10, 30, 100, 300, 500,
				(claimedMask2 & 0x7C00) >> 10, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-1.23F, 1048);
		}

		UiRenderer.lastItem = UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -1.425F, -5f, flags, -39,
				buildResultPanel(null, Engine.activity.getString(R.string.sell_forces),
				Engine.activity.getString(R.string.ach10), stats.soldForces, 10, 100, 1000, 10000, 100000,
				(claimedMask2 & 0xF8000) >> 15, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-1.425F, 1049);
		}
	}

	// Mode 1 shows the shared row marker under each card, mode 2 a text label with the scaled amount.
	public static void layoutArsenalRows(int mode) {
		Effect slot;
		int id;
		ArrayList slots = arsenalCards;
		int count = slots.size();
		int index = 0;
		while (index < count) {
			slot = (Effect) slots.get(index);
			Sprite marker = slot.marker;
			if (marker != null) {
				// Markers of the other mode are dismissed first: ids from 6500 are amount labels,
				// ids below are row markers.
				if (mode == 1 && marker.actorId >= 6500 || mode == 2 && marker.actorId < 6500) {
					slot.marker.fadeState = 2;
					slot.marker = null;
				}
			}

			if(mode == 1) {
				marker = slot.marker;
				if(marker == null) {
					// Kept markers are renumbered to 6000 + index or 6500 + index, so after cards
					// are removed the ids still match each card's position in arsenalCards, which
					// dispatchAction uses as the slot index.
					id = index + 6000;
					// Row markers share the toBattleButton texture and sit 0.25 below their card.
					slot.marker = UiRenderer.addAnimatedSprite(0.23f, 0.0575f, slot.sprite.position.x, slot.sprite.position.y - 0.25f, -2f, 8, id, toBattleButton, false,
							true);
				}
				else {
					marker.actorId = index + 6000;
				}
			}
			else {
				marker = slot.marker;
				if(marker == null) {
					// The amount shown is price x sellRate cast to int, the same value the 6500
					// action pays, e.g. 150 for 300 at 0.5; the label uses the outlined layout 7.
					String amountText = String.valueOf(((int)(slot.item.price * GameFlow.sellRate)));
					Sprite card = slot.sprite;
					id = index + 6500;
					slot.marker = UiRenderer.addAnimatedSprite(0.23f, 0.0575f, card.position.x, card.position.y - 0.25f, -2f, 8, id, renderButtonTexture(null,
							backgroundPainter, amountText, 60, 7), true, true);
				}
				else {
					marker.actorId = index + 6500;
				}
			}

			++index;
		}

		return;
	}

	/**
	 * Loads a new texture for the current music state on each call; action 1037 releases the old
	 * one before replacing it.
	 */
	public static Renderer getMusicIcon() {
		int resId;
		if(!GameFlow.musicEnabled) {
			resId = R.raw.tex_music_off;
		}
		else {
			resId = R.raw.tex_music_on;
		}

		return GameRenderer.createSprite(TextureLoader.loadFromResource(resId, false), GameRenderer.noLightShader);
	}

	// Lowers the text size by step until the text is narrower than maxWidth.
	public static int drawFittedText(Painter painter, String text, boolean bold, int size, int step, Paint.Align align,
			float maxWidth) {
		// The style is set before each measurement, so the size returned is also the style left
		// active for the next draw. Example: fontSize 44, step 4 and a title 250 px wide at 44
		// with maxWidth 216 measure about 227 at 40 and 205 at 36, which returns 36.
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
		ArrayList slots = arsenalCards;
		// Cards whose item shares no flag bit with classFilter are faded and removed, walking
		// backwards so removals skip no entries; each such card is expected to have a marker.
		for(int i = slots.size() - 1; i >= 0; --i) {
			Effect slot = (Effect) slots.get(i);
			if((slot.item.flags & classFilter) == 0) {
				slot.sprite.fadeState = 2;
				slot.marker.fadeState = 2;
				slots.remove(i);
			}
		}

		int spareCount = GameEngine.arsenalList.size();
		// An empty arsenal shows the empty label only for a dirty profile, and no cards are added
		// then.
		if(spareCount == 0 && GameEngine.current.dirty) {
			UiRenderer.addOrUpdateLabel(8, 4f, Engine.activity.getString(R.string.arsenal_is_empty), -43691);
		}
		else {
			int slotCount = slots.size();
			float startX;
			// New cards continue 0.45 after the last kept card; with none kept the row starts at
			// -count x 0.45 - 0.2, e.g. three items start at -1.55 and go on at -1.1 and -0.65.
			// One item or none sits at 0.
			if(slotCount == 0) {
				startX = -spareCount * 0.45000002F - 0.2F;
			}
			else {
				startX = ((Effect) slots.get(slotCount - 1)).sprite.position.x + 0.3F + 0.15F;
			}

			float cardX = spareCount < 2 ? 0.0F : startX;
			for(int i = 0; i < spareCount; ++i) {
				app.render.Sprite building = (app.render.Sprite) GameEngine.arsenalList.get(i);
				if((building.flags & classFilter) != 0) {
					// Items already shown, matched by name, are skipped.
					if(UiRenderer.findUnitByName(slots, building.name, 0) == null) {
						Effect slot = new Effect();
						slot.item = building;
						slot.sprite = UiRenderer.addAnimatedSprite(0.3f, 0.6f, cardX, 0.055f, -1f, 8, 0, UiRenderer.drawBuildingCard(null, building), true,
								true);
						slot.marker = null;
						slots.add(slot);
						cardX += 0.45000002F;
					}
				}
			}

			Sprite actor = UiRenderer.findActorByType(16);
			if(actor != null) {
				// A low nibble of 2 in actor 16's stateWord selects the amount labels, any other
				// value the row markers.
				UiRenderer.layoutArsenalRows((actor.stateWord & 15) == 2 ? 2 : 1);
			}
		}
	}

	public static BackgroundState listedPlayerAt(int id) {
		// id 4000 + n is the n-th entry of the list for the current phase; phases outside 10 to 20
		// and indexes past the end give null.
		int index = id - 4000;
		ArrayList list;
		// Phases 18 to 20 map to top buyers, tournament rank and tournament top, which is not the order getListForType
		// uses for types 9 to 11.
		switch (UiRenderer.phase) {
			case 10: {
				list = ServerProtocol.rankList;
				break;
			}
			case 11: {
				list = ServerProtocol.topPlayerList;
				break;
			}
			case 12: {
				list = ServerProtocol.followingList;
				break;
			}
			case 13: {
				list = ServerProtocol.followerList;
				break;
			}
			case 14: {
				list = ServerProtocol.followRequestList;
				break;
			}
			case 15: {
				list = ServerProtocol.friendRequestList;
				break;
			}
			case 16: {
				list = ServerProtocol.friendsList;
				break;
			}
			case 17: {
				list = ServerProtocol.topSellerList;
				break;
			}
			case 18: {
				list = ServerProtocol.topBuyerList;
				break;
			}
			case 19: {
				list = ServerProtocol.tournamentRankList;
				break;
			}
			case 20: {
				list = ServerProtocol.tournamentTopList;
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

    /**
     * Adds countDelta of srcItem to the arsenal by name: an existing entry just grows and its card
     * is redrawn in place; otherwise a copy with count countDelta is appended and, if it passes
     * classFilter, gets a card 0.45 right of the last one (or at 0), after which the markers are
     * laid out again.
     */
    public static void addItemCount(app.render.Sprite srcItem, int countDelta) {
        ArrayList cardList = arsenalCards;
        ArrayList itemList = GameEngine.arsenalList;
        Effect card;
        // The lookup is by name only; a card is redrawn only if one for that name is currently
        // shown.
        app.render.Sprite item = GameEngine.findByName(itemList, srcItem.name, 0);
        if(item != null) {
            item.count += countDelta;
            card = findUnitByName(cardList, srcItem.name, 0);
            if(card != null) {
                drawBuildingCard(card.sprite.shader, card.item);
            }

            return;
        }

        item = new app.render.Sprite(0);
        item.copyFrom(srcItem);
        item.count = countDelta;
        itemList.add(item);
        // A card is added only when the item flags share a bit with classFilter.
        if((item.flags & classFilter) > 0) {
            float localX;
            if(cardList.size() > 0) {
                card = (Effect) cardList.get(cardList.size() - 1);
                localX = card.sprite.position.x + 0.3f + 0.15f;
            } else {
                localX = 0.0f;
            }

            card = new Effect();
            card.item = item;
            card.sprite = addAnimatedSprite(0.3f, 0.6f, localX, 0.055f, -1.0f, 8, 0, drawBuildingCard(null, item), true, true);
            card.marker = null;
            cardList.add(card);
            Sprite arsenal = findActorByType(16);
            if(arsenal != null) {
                layoutArsenalRows((arsenal.stateWord & 0xF) == 2 ? 2 : 1);
            }
        }
    }

    /**
     * Draws up to three rows of the result screen onto canvas, each gated by playerState.reload.
     * Row one shows a rank-up with its gem reward when range > 0, else the rank badge, single when
     * combo is 0 and current plus next otherwise. resultY then moves to 460 or 560 for row two,
     * which shows ammo as the tournament reward in gameState 4 or as the destroyed count. Row
     * three shows rank points as text when combo is 0, otherwise it adds progress sprite -24.
     */
    public static void drawRankResult() {
        float resultY = 160;
        UnitStats ps = GameEngine.playerState;
        if (ps.reload > 0) {
            if (ps.range > 0) {
                canvas.setTextStyle(60, false, 0f, Align.RIGHT);
                canvas.setColor(0xFFFFFFFF);
                canvas.drawFilledText(
                    TextUtils.resourceToStringWith(Engine.activity, R.string.rank_up, new StringBuilder(), " :"),
                    940, 220);
                canvas.setTextStyle(64, true, 0f, Align.LEFT);
                canvas.setGrayColor();
                canvas.drawFilledText(GameEngine.getRankName(GameEngine.current.state.level), 400, 220);
                canvas.setTextStyle(64, true, -0.3f, Align.RIGHT);
                canvas.setColor(0xFF00DC00);
                canvas.drawFilledText(
                    TextUtils.resourceToStringWith(Engine.activity, R.string.reward, new StringBuilder(), " :"),
                    940, 340);
                canvas.setTextStyle(64, false, 0f, Align.LEFT);
                canvas.setGreenColor();
                canvas.drawScaledBitmap((Bitmap) gemIcon.target, 402, 298, 48, 48);
                resultY = 460;
                canvas.drawFilledText(String.valueOf(ps.range), 460, 340);
            }
            else {
                canvas.setTextStyle(60, false, 0f, Align.CENTER);
                canvas.setGrayColor();
                if (GameEngine.current.combo == 0) {
                    // A single badge is centred at x 512 (455 + 114/2); two badges sit at 257 and
                    // 787 with the arrow between them.
                    drawBadge(canvas, GameEngine.current.state.level, 455, 160, 114, 240);
                    canvas.drawFilledText(GameEngine.getRankName(GameEngine.current.state.level), 512, 440);
                } else {
                    drawBadge(canvas, GameEngine.current.state.level, 200, 160, 114, 240);
                    canvas.drawFilledText(GameEngine.getRankName(GameEngine.current.state.level), 257, 440);
                    drawBadge(canvas, GameEngine.current.state.level + 1, 730, 160, 114, 240);
                    canvas.drawFilledText(GameEngine.getRankName(GameEngine.current.state.level + 1), 787, 440);
                    canvas.drawScaledBitmap((Bitmap) arrowImage.target, 432, 280, 160, 40);
                    canvas.setColor(0xFFCCCCCC);
                    canvas.drawFilledText(Engine.activity.getString(R.string.next), 512, 250);
                }
                resultY = 560;
            }
        }
        if (ps.reload > 1) {
            String label;
            if (GameRenderer.gameState == 4) {
                label = TextUtils.resourceToStringWith(Engine.activity, R.string.trn_reward, new StringBuilder(), " :");
            } else {
                label = TextUtils.resourceToStringWith(Engine.activity, R.string.num_destroyed, new StringBuilder(), " :");
            }
            canvas.setTextStyle(60, false, 0f, Align.RIGHT);
            canvas.setColor(0xFFFFFFFF);
            canvas.drawFilledText(label, 940, resultY);
            canvas.setTextStyle(64, false, 0f, Align.LEFT);
            canvas.setColor(0xFFE87800);
            canvas.drawFilledText(String.valueOf(ps.ammo), 120, resultY);
            resultY += 120;
        }
        if (ps.reload > 2) {
            if (GameEngine.current.combo == 0) {
                canvas.setTextStyle(60, false, 0f, Align.RIGHT);
                canvas.setColor(0xFFFFFFFF);
                canvas.drawFilledText(
                    TextUtils.resourceToStringWith(Engine.activity, R.string.rank_points, new StringBuilder(), " :"),
                    940, resultY);
                canvas.setTextStyle(64, false, 0f, Align.LEFT);
                canvas.setGrayColor();
                canvas.drawFilledText(numberFormat.format(GameEngine.current.state.score), 120, resultY);
                return;
            }
            // The progress bar is added once; later calls find actor -24 and skip it. Its goal is
            // bonus after a rank-up and combo otherwise, and its label shows the ammo gained.
            if (findActorByType(-24) == null) {
                int pointsGoal;
                if (ps.range > 0) {
                    pointsGoal = ps.bonus;
                } else {
                    pointsGoal = GameEngine.current.combo;
                }
                StringBuilder builder = new StringBuilder();
                TextUtils.appendResource(Engine.activity, R.string.rank_points, builder, ": ");
                addAnimatedSprite(0.58f, 0.0725f, 0.0f, -0.15f, -7.0f, 1056768, -24,
                    renderProgressTexture(null, builder.append(ps.ammo).append("+ ").toString(), GameEngine.current.state.score, pointsGoal, 0xFF00FF00), true, false);
            }
        }
    }

    public static void showItemActions(Sprite sprite) {
        String labelA, labelB;
        int labelSize;
        // actorId selects the label pair and text size, and stateWord 1 or 2 selects the inactive
        // or active look. Any other value draws nothing.
        switch (sprite.actorId) {
            case 16:
                labelA = Engine.activity.getString(R.string.recycle);
                labelB = Engine.activity.getString(R.string.battle);
                labelSize = 52;
                break;
            case 40:
                labelA = Engine.activity.getString(R.string.closed);
                labelB = Engine.activity.getString(R.string.open_2);
                labelSize = 54;
                break;
            case 43:
                labelA = Engine.activity.getString(R.string.recycle);
                labelB = Engine.activity.getString(R.string.store_target);
                labelSize = 48;
                break;
            default:
                return;
        }
        boolean active = true;
        switch (sprite.stateWord) {
            case 1:
                active = false;
                break;
            case 2:
                active = true;
                break;
            default:
                return;
        }
        // The two labels are drawn into the parent sprite's texture, so sprite.parent has to be
        // set.
        renderDualLabel(sprite.parent.shader, switchImage, labelSize, labelA, labelB, active);
    }

    /**
     * Folds a move into changeRecords by looking back from the newest record for one on the same
     * unit (same name and packed state). Kinds 2 and 3 cancel: a kind 3 record of 5 met by kind 2
     * of 2 keeps 3, met by 5 is removed, and a record of 2 met by 5 is removed and a new kind 2
     * record of 3 added. The same kind adds counts, except kind 4, which overwrites. Without a
     * unit, kinds 6 to 8 overwrite the latest record of that kind; anything else gets a new
     * record.
     */
    public static void recordChange(app.render.Sprite target, int changeType, int unitCount) {
        long refState = 0;
        if (target != null) {
            refState = GameEngine.packState(target);
        }
        ArrayList list = changeRecords;
        int i = list.size() - 1;
        while (i >= 0) {
            Checkpoint pc = (Checkpoint) list.get(i);
            // A record matches by unit only when both sprites are present; a null target or a
            // record without a sprite falls to the kinds 6 to 8 test.
            if (target != null && pc.sprite != null) {
                if (pc.sprite.name.equals(target.name) && refState == GameEngine.packState(pc.sprite)) {
                    if ((changeType == 2 && pc.kind == 3) || (changeType == 3 && pc.kind == 2)) {
                        if (pc.count < unitCount) {
                            unitCount -= pc.count;
                            list.remove(i);
                            // The break ends the search, so the remainder is always added as a new
                            // record of the incoming kind.
                            break;
                        }
                        pc.count -= unitCount;
                        if (pc.count == 0) {
                            list.remove(i);
                        }
                        return;
                    }
                    if (changeType == pc.kind) {
                        if (changeType == 4) {
                            pc.count = unitCount;
                            return;
                        }
                        pc.count += unitCount;
                        return;
                    }
                }
            } else if (changeType >= 6 && changeType <= 8) {
                if (pc.kind == changeType) {
                    pc.count = unitCount;
                    return;
                }
            }
            i--;
        }
        Checkpoint pc = new Checkpoint();
        pc.sprite = target;
        pc.count = unitCount;
        pc.kind = changeType;
        list.add(pc);
    }

    /**
     * Copies badge slot 1 to 21 from a sheet of 7 columns and 3 rows whose cells are 73 x 150 with
     * a 2 px inset, scaled into the target rect; other slots draw nothing. Example: slot 9 is
     * index 8, column 1, row 1, source 75,152 and size 70 x 146. The sheet is decoded on first use
     * and kept.
     */
    public static void drawBadge(Painter canvas, int slot, int destX, int destY, int destW, int destH) {
        if (slot > 21 || slot < 1) {
            return;
        }
        if (badgeSheet == null) {
            badgeSheet = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_badges));
        }
        int s = slot - 1;
        canvas.drawBitmapRegion(badgeSheet, ((s % 7) * 73) + 2, ((s / 7) * 150) + 2, 70, 146, destX, destY, destW, destH);
    }
}
