package app.render;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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
import app.graphics.TrackChannel;
import app.graphics.Texture;
import app.graphics.TextureLoader;
import app.graphics.Vec3;
import com.novinsheed.mpa3.GameActivity;
import com.novinsheed.mpa3.R;
import graphics.PlatformData;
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
    public static Renderer achievementInfo;
    public static Renderer armyRankCard;
    public static Renderer areaCard;
    public static Sprite levelGroup = null;
	public static Renderer friendsLabel = null;
    public static Sprite campSprite;
    // The right-hand energy bar of a battle; campSprite is the left one (GameEngine.startRound).
    public static Sprite altCampSprite;
    public static Sprite frameSprite = null;
    public static Sprite hintSprite = null;
    public static Painter cornerFrame = null;
    public static Painter backgroundTexture = null;
    public static Painter overlayImage = null;
    public static Bitmap cachedBitmap = null;
    public static Renderer costText = null;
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
   * Static, so the recycle hint appears once per process, whichever of the arsenal or store
   * toggles shows it first.
   */
  public static boolean showRecycleHint = true;
  public static float scrollOffset = 0.0F;
  public static int pendingFlags = 0;
  public static int hideTimer = 0;
  public static long lastUpdateTime = 0L;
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
	public static float cameraAngle = 0.0f;
	public static SpriteBatch sceneLayer;
	public static Painter leaderboardBackground = null;
	public static Painter medalImage = null;


    public static void spreadItems(int pass) {
        // Half the viewport width, less one item width and the gap, caps how far left the first
        // item starts. With viewportWidth 2.0 that cap is (2.0 - 0.21) * 0.5 = 0.895.
        float bFrags = (GameRenderer.aspectRatio - 0.19F - 0.02F) * 0.5F;
        int sz = GameEngine.sparkList.size();
        // Three items give 3 * 0.19 + 0.02 = 0.59, so they start at -0.59 and step by 0.21 to
        // -0.38 and -0.17.
        float exFrag = (sz * 0.19F) + 0.02F;
        float offset = -(exFrag < bFrags ? exFrag : bFrags);
        // A single item, or none, stays at 0.
        if (sz < 2) {
            offset = 0.0F;
        }
        for (int i = 0; i < sz; i++) {
            addEffect((app.render.Sprite) GameEngine.sparkList.get(i), offset, pass);
            offset += 0.21F;
        }
        // Ids are assigned only after every item has been added.
        assignItemIds();
    }

    public static void clearFinishedEffects() {
        ArrayList pool = capacityPanels;
        // The loop walks backwards so removing an entry does not shift the ones still to be
        // visited.
        for (int i = pool.size() - 1; i >= 0; i--) {
            Marker ms = (Marker) pool.get(i);
            int id = ms.kind;
            // Only kinds 200 and 201 are finished here: they get frame 2 and leave the list, while
            // all other kinds stay.
            if (id != 200) {
                if (id != 201) {
                    continue;
                }
            }
            ms.sprite.frameIndex = 2;
            pool.remove(i);
        }
    }

    public static void showHandCursor(Sprite obj, int N) {
        if (obj != null) {
            // Any earlier cursor is released first, so at most one exists. Since this runs before
            // the switch, an N of 2 or an unknown value only removes the old cursor.
            if (backgroundSprite != null) {
                clearHandCursor();
            }
            Vec3 v = obj.position;
            switch (N) {
                case 1:
                    float x1 = v.x;
                    float x2 = v.y + 0.07F;
                    // The cursor sits one z unit in front of the target.
                    backgroundSprite = addStaticSprite(0.17F, 0.17F, x1, x2, v.z - 1.0F,
                            GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_hand_click, false), GameRenderer.noLightShader));
                    // The bounds span 0.07 to 0.27 above the target for N 1, and 0.07 to 0.4 for N
                    // 3. With N 3 the sprite starts 0.2 above the target instead of at the lower
                    // bound.
                    backgroundSprite.vMin = v.y + 0.07F;
                    backgroundSprite.vMax = x2 + 0.2F;
                    backgroundSprite.zOrder = N;
                    return;
                case 2:
                    return;
                case 3:
                    float x3 = v.x;
                    float x4 = v.y + 0.2F;
                    backgroundSprite = addStaticSprite(0.17F, 0.17F, x3, x4, v.z - 1.0F,
                            GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_hand_click, false), GameRenderer.noLightShader));
                    backgroundSprite.vMin = v.y + 0.07F;
                    backgroundSprite.vMax = x4 + 0.2F;
                    backgroundSprite.zOrder = N;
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
    public static Renderer renderButtonTexture(Renderer existingTex, Painter tabIcon, String title, int fontSize, int layout_id) {
        Painter p = new Painter(2);
        // A reused texture keeps its own bitmap; the 256x64 or 256x128 size applies only to new
        // ones.
        if (existingTex == null) {
            if (layout_id == 6) {
                p.createBitmap(256, 128);
            } else {
                p.createBitmap(256, 64);
            }
        } else {
            p.setBitmap(existingTex.getFirst().getBitmap());
        }
        // Clearing matters on reuse, so the previous label does not show through.
        p.clearBitmap();
        if (tabIcon != null) {
            if (layout_id == 6) {
                p.drawBitmap2((Bitmap) tabIcon.target, 0, 0, 256, 128);
            } else {
                p.drawBitmap2((Bitmap) tabIcon.target, 0, 0, 256, 64);
            }
        }
        switch (layout_id) {
            case 1:
                // Plain centred title.
                Painter.paint.setColor(-12439518);
                drawFittedText(p, title, true, fontSize, 2, Paint.Align.CENTER, 216.0F);
                p.drawText2(title, 128.0F, 40.0F);
                break;
            case 2:
            case 3:
            case 7:
                // Amount with a coin icon (layouts 2 and 7) or a gem icon (layout 3); layout 7 is outlined.
                int textSize = drawFittedText(p, title, false, fontSize, 4, Paint.Align.CENTER, 216.0F);
                // W is measured with the paint state left by drawFittedText.
                float W = Painter.paint.measureText(title);
                if (layout_id == 2 || layout_id == 7) {
                    // The coin shrinks to 40 px once the text is wider than 200 px. It sits left
                    // of the text, so a W of 100 puts it at x 56.
                    int iconSize = (W > 200.0F) ? 40 : 44;
                    Painter.setDefaultColor();
                    p.drawBitmap2((Bitmap) coinIcon.target, 106 - (int) (W * 0.5F), 10, iconSize, iconSize);
                } else {
                    Painter.setGreenColor();
                    // The gem always has 44 px and is placed 10 px further left than the coin.
                    p.drawBitmap2((Bitmap) coinIcon2.target, 96 - (int) (W * 0.5F), 10, 44, 44);
                }
                // Baseline depends on the fitted text size.
                float ydF = (textSize < 44) ? 42.0F : ((textSize < 52) ? 45.0F : 48.0F);
                if (layout_id == 7) {
                    p.drawOutlinedText(title, 145.0F, ydF, 2.0F, -16777216, Painter.paletteColor(16));
                } else {
                    p.drawText2(title, 145.0F, ydF);
                }
                break;
            case 4:
            case 5:
                // "Cost :" label followed by the amount and a coin (4) or gem (5) icon.
                Painter.setTextStyle(fontSize, false, 0.0F, Paint.Align.RIGHT);
                Painter.paint.setColor(-1466559);
                StringBuilder sb_cost = new StringBuilder();
                p.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.cost, sb_cost, " :"), 250.0F, 50.0F);
                drawFittedText(p, title, false, fontSize, 4, Paint.Align.LEFT, 140.0F);
                if (layout_id == 4) {
                    Painter.setDefaultColor();
                    p.drawBitmap2((Bitmap) coinIcon.target, 6, 10, 44, 44);
                } else {
                    Painter.setGreenColor();
                    p.drawBitmap2((Bitmap) coinIcon2.target, 6, 10, 44, 44);
                }
                p.drawText2(title, 54.0F, 50.0F);
                break;
            case 6:
                Painter.setTextStyle(fontSize, true, -0.3F, Paint.Align.CENTER);
                Painter.paint.setColor(-12439518);
                p.drawText2(title, 104.0F, 76.0F);
                break;
            case 8:
            case 9:
                // Tinted light icon: green for layout 8, grey for layout 9.
                int color = (layout_id == 8) ? -16711936 : -6250336;
                p.drawTintedBitmap((Bitmap) iconFrame.target, 24, 18, 28, 28, color);
                Painter.paint.setColor(-12439518);
                drawFittedText(p, title, true, fontSize, 4, Paint.Align.CENTER, 170.0F);
                p.drawText2(title, 140.0F, 40.0F);
                break;
            default:
                // Below 100: a square in palette colour (layout - 10); from 100 on: flag mark (layout - 100).
                drawFittedText(p, title, false, fontSize, 4, Paint.Align.LEFT, 210.0F);
                Painter.setRedColor();
                p.drawText2(title, 70.0F, 50.0F);
                if (layout_id < 100) {
                    // Layout 12 uses palette colour 2; layout 103 draws flag mark 3.
                    Painter.setColor(Painter.paletteColor(layout_id - 10));
                    p.drawRoundRect2(12.0F, 10.0F, 40.0F, 40.0F, 10.0F, 10.0F);
                } else {
                    drawFlagMark(p, layout_id - 100, 0, 0, 64, 64);
                }
                break;
        }
        if (existingTex == null) {
            return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) p.target), GameRenderer.noLightShader);
        }
        // The reused texture is re-uploaded from its bitmap and returned as the same object.
        existingTex.getFirst().refreshTexture();
        return existingTex;
    }

    /**
     * Releases the hand-click hint sprite's texture and clears the field.
     */
    public static void clearHandCursor() {
        Sprite mo = backgroundSprite;
        if (mo == null) {
            return;
        }
        // After the texture is released, the field is cleared so the next showHandCursor creates a
        // fresh sprite.
        TextureLoader.release(mo.shader.getFirst());
        backgroundSprite = null;
    }

    /**
     * Shows the narrator portrait ({@code mood} 1: tex_nar01, else tex_nar02) on the given
     * {@code side} (1 or 2; other values show nothing) and stores it in {@code activeItem}.
     */
    public static void showNarrator(int mood, int side) {
        float x;
        switch (side) {
            // Side 1 sits 0.2 in from the left viewport edge, while side 2 stays at a fixed -0.2.
            case 1:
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
        Renderer spr = GameRenderer.createSprite(TextureLoader.loadFromResource(texType, false), GameRenderer.noLightShader);
        activeItem = addAnimatedSprite(0.4F, 0.4F, x, -0.3F, -11.0F, 0, 0, spr, true, false);
    }

    /**
     * Adds a small exclamation sprite next to {@code parent}, offset by the given amounts.
     */
    public static void addBadgeSprite(Sprite parent, float x_off, float y_off, int flags) {
        // parent must not be null. The badge sits 0.5 in front of it and takes its frameWidth.
        Vec3 v = parent.position;
        float x = v.x + x_off;
        float y = v.y + y_off;
        float z = v.z - 0.5F;
        int mini = parent.frameWidth;
        addAnimatedSprite(0.015F, 0.06F, x, y, z, mini, flags, achievementInfo, false, false);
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
        String line = name + " (" + delta + " / " + total + ")";
        drawFittedText(p, line, false, 42, 2, Paint.Align.CENTER, 500.0F);
        p.drawText2(line, 256.0F, 32.0F);
        // The ratio is capped at 1 so the fill never exceeds the 504 px track; a ratio of 0.5
        // fills 252 px.
        float pct = (float) total / delta;
        if (pct > 1.0F) {
            pct = 1.0F;
        }
        if (tag == 0) {
            track = -16711936;
            if (!(pct < 0.6F)) {
                if (pct < 0.8F) {
                    // From 0.6 to 0.8, red is added on the green base: a ratio of 0.7 adds red
                    // 127.
                    track = -16711936 + ((int) ((pct - 0.6F) * 5.0F * 255.0F) << 16);
                } else {
                    // From 0.8 on, green falls from 255 on a red base: a ratio of 0.9 leaves green
                    // 128.
                    track = (255 - (int) ((pct - 0.8F) * 5.0F * 255.0F) << 8) - 65536;
                }
            }
        } else {
            track = tag;
        }
        Painter.setColor(-10461088);
        // The track is 508 px wide, and the fill sits 2 px inside it.
        p.drawRoundRect2(2.0F, 54.0F, 508.0F, 8.0F, 2.0F, 2.0F);
        Painter.setColor(track);
        p.drawRoundRect2(4.0F, 56.0F, 504.0F * pct, 4.0F, 2.0F, 2.0F);
        if (existingTex == null) {
            return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) p.target), GameRenderer.noLightShader);
        }
        existingTex.getFirst().refreshTexture();
        return existingTex;
    }

    /**
     * Builds the popup for the current {@code phase}: a background button plus, depending on the phase,
     * one or two action buttons, and sets {@code debugMode}.
     */
    public static void drawPopupMenu(float rx, float ry) {
        Painter bitmapOfLevel = backgroundPainter;
        String langToUse = Engine.activity.getString(com.novinsheed.mpa3.R.string.background);
        Renderer mBtnTex2 = null;
        Renderer mBtnTex = renderButtonTexture(null, bitmapOfLevel, langToUse, 44, 1);
        int i1 = phase;
        int unk = 34;
        Renderer mBtnTex3;
        int str_creater;
        // The values given to str_creater and unk are the ids of the second and third buttons. The
        // background button always uses 24, and unk keeps its initial 34 for the decline button.
        switch (i1) {
            case 10:
            case 11:
            case 17:
            case 18:
            case 19:
            case 20: {
                // Friendship and follow buttons for another player.
                int level = GameEngine.current.state.level;
                str_creater = 25;
                unk = 26;
                // Buttons for another player appear only when the own profile level is at least 4,
                // bit 4 of the feature flags is set and the other player's level is above 5.
                // Otherwise both extra textures end as null and only the background button is
                // shown.
                if (level >= 4 && (GameFlow.featureFlags & 4) > 0) {
                    BackgroundState state = background2;
                    if (state.level > 5) {
                        // The friendship button needs a low nibble of 2 in the player's flags and
                        // the player's id absent from the shop list.
                        mBtnTex3 = (state.count & 0xf) == 2 && GameEngine.indexOfById(state.id, ServerProtocol.shopList) == -1
                                ? renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.request_friendship), 44,
                                1) : null;
                        if (GameEngine.indexOfById(background2.id, ServerProtocol.rewardList) == -1
                                && GameEngine.indexOfById(background2.id, ServerProtocol.shopList) == -1) {
                            // The upper bits pick the follow button: 1 gives "follow", 2 gives
                            // "request follow", any other value gives none. Either button needs
                            // the id absent from both the reward and the shop list.
                            int followMode = background2.count >> 4;
                            if (followMode == 1) {
                                mBtnTex2 = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.follow), 44, 1);
                            } else if (followMode == 2) {
                                mBtnTex2 = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.request_follow),
                                        44, 1);
                            }
                        }
                        // Breaking here keeps the textures just built; falling through to the
                        // lines below would set both back to null.
                        break;
                    }
                }
                mBtnTex2 = null;
                mBtnTex3 = null;
                break;
            }
            case 12:
                ServerProtocol.upgradeType = 1;
                mBtnTex2 = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.remove), 44, 1);
                mBtnTex3 = null;
                str_creater = 29;
                unk = 0;
                break;
            case 13:
                ServerProtocol.upgradeType = 2;
                mBtnTex2 = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.remove), 44, 1);
                mBtnTex3 = null;
                str_creater = 29;
                unk = 0;
                break;
            case 14:
                ServerProtocol.upgradeType = 4;
                mBtnTex2 = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.accept_2), 44, 1);
                mBtnTex3 = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.decline), 44, 1);
                str_creater = 33;
                break;
            case 15:
                ServerProtocol.upgradeType = 5;
                mBtnTex2 = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.accept_2), 44, 1);
                mBtnTex3 = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.decline), 44, 1);
                str_creater = 31;
                break;
            case 16:
                ServerProtocol.upgradeType = 3;
                mBtnTex2 = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.remove), 44, 1);
                mBtnTex3 = null;
                str_creater = 29;
                unk = 0;
                break;
            default:
                return;
        }
        float innerX = rx - 0.1F;
        float innerY = ry - 0.085F;
        // The popup background is loaded once and kept in cardCache for later popups.
        if (cardCache == null) {
            cardCache = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_popup_bg, false), GameRenderer.noLightShader);
        }
        float z;
        if (mBtnTex2 != null) {
            z = 0.23F;
        } else {
            z = 0.15F;
        }
        // Panel height grows by 0.08 per extra button: 0.15 for the background button alone, 0.23
        // with two, 0.31 with three.
        float height = mBtnTex3 != null ? z + 0.08F : z;
        float panelX = innerX + 0.18F;
        // The centre lies half a height below ry, so the panel's top edge stays at ry whatever its
        // height.
        addAnimatedSprite(0.36F, height, panelX, ry - 0.5F * height, -8.0F, 65536, 0, cardCache, false, false);
        float buttonX = panelX - 0.015F;
        addAnimatedSprite(0.28F, 0.07F, buttonX, innerY, -9.0F, 65536, 24, mBtnTex, true, false);
        if (mBtnTex2 != null) {
            innerY -= 0.08F;
            addAnimatedSprite(0.28F, 0.07F, buttonX, innerY, -9.0F, 65536, str_creater, mBtnTex2, true, false);
        }
        if (mBtnTex3 != null) {
            // When only the third texture exists, innerY was never lowered, so this button takes
            // the second row and the 0.23 panel still fits it.
            addAnimatedSprite(0.28F, 0.07F, buttonX, innerY - 0.08F, -9.0F, 65536, unk, mBtnTex3, true, false);
        }
        // Reached only when a popup was built; phases outside 10 to 20 return earlier and leave it
        // unchanged.
        debugMode = true;
    }

    /**
     * Builds one row per cached item: an info line (model, class, total level and housing space, or the
     * required level when the item is not available yet) with its price and action buttons.
     */
    public static void buildItemRows() {
        Renderer divider = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_line, false), GameRenderer.noLightShader);
        app.render.Sprite weapon = new app.render.Sprite(0);
        GameEngine.leftSide.copyFrom(GameEngine.current.state, false);
        // Shared label textures like this one are built once and reused by every row and by later
        // calls.
        if (badgeImage == null) {
            badgeImage = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.send_to_arsenal), 38, 1);
        }
        float gY = cameraOffsetY;
        Vec3 camDir = GameRenderer.lightJoint.rotation;
        // This changes the shared bounds vector of burstParticles in place; its x is kept and the
        // result is normalised.
        camDir.y = -1.0F;
        camDir.z = 1.0F;
        camDir.normalize();
        int listSzPick = GameEngine.cachedItems.size();
        for (int listSz0 = 0; listSz0 < listSzPick; listSz0++) {
            SpriteTemplate item = (SpriteTemplate) GameEngine.cachedItems.get(listSz0);
            item.copyTo(weapon);
            float gYMore = gY + 0.06F;
            Painter bitmap = new Painter(2);
            bitmap.createBitmap(512, 64);
            bitmap.clearBitmap();
            StringBuilder sb;
            if (item.visible) {
                // Labels are right-aligned and step leftwards from x 510, each followed by its
                // green value further left.
                Painter.setTextStyle(23.0F, false, 0.0F, Paint.Align.RIGHT);
                Painter.setColor(-3355444);
                sb = new StringBuilder();
                bitmap.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.model, sb, ":"), 510.0F, 50.0F);
                Painter.setColor(-16711936);
                bitmap.drawText2(item.name, 470.0F, 50.0F);
                Painter.setColor(-3355444);
                sb = new StringBuilder();
                bitmap.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.class_, sb, ":"), 370.0F, 50.0F);
                Painter.setColor(-16711936);
                bitmap.drawText2(UnitView.describeFlags(item.flags), 336.0F, 50.0F);
                Painter.setColor(-3355444);
                sb = new StringBuilder();
                bitmap.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.total_level, sb, ":"), 200.0F, 50.0F);
                Painter.setColor(-16711936);
                bitmap.drawText2(String.valueOf((item.levelA + item.levelB + item.levelC + item.levelD)), 140.0F, 50.0F);
                Painter.setColor(-3355444);
                sb = new StringBuilder();
                bitmap.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.housing_space, sb, ":"), 86.0F, 50.0F);
                Painter.setColor(-16711936);
                bitmap.drawText2(String.valueOf(item.size), 20.0F, 50.0F);
            } else {
                // Not yet available: show the required level.
                Painter.setTextStyle(30.0F, false, 0.0F, Paint.Align.CENTER);
                Painter.setColor(-3355648);
                sb = new StringBuilder();
                TextUtils.appendResource(Engine.activity, com.novinsheed.mpa3.R.string.level, sb, " ");
                StringBuilder sb2 = sb.append(item.requiredLevel).append(" ");
                bitmap.drawText2(TextUtils.resourceToString(Engine.activity, com.novinsheed.mpa3.R.string.is_required, sb2), 256.0F, 50.0F);
            }
            lastItem = addAnimatedSprite(1.04F, 0.13F, -0.1F, gYMore, -3.0F, 1179652, 0,
                    GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) bitmap.target), GameRenderer.noLightShader), true, false);
            // firstItem keeps row 0, while lastItem ends on the final row.
            if (listSz0 == 0) {
                firstItem = lastItem;
            }
            float gY3 = gY - 0.05F;
            NumberFormat numFmt = numberFormat;
            if (item.visible) {
                // Button ids are the row index plus a base per action: 9000 arsenal, 9100 store,
                // 9200 buy, 9300 arrow. The ranges stay apart only while there are fewer than 100
                // rows.
                addAnimatedSprite(0.09F, 0.09F, -0.66F, gY, -3.0F, 131076, listSz0 + 9300, arrowTexture, false, false);
                addAnimatedSprite(0.28F, 0.07F, 0.22F, gY3, -3.0F, 131076, 0, renderButtonTexture(null, null, numFmt.format(item.price), 60, 2), true, false);
                addAnimatedSprite(0.3F, 0.075F, -0.1F, gY3, -3.0F, 131076, listSz0 + 9000, badgeImage, false, false);
                if ((item.levelA + item.levelB + item.levelC + item.levelD) >= GameFlow.storeMinLevel) {
                    if (cityCard == null) {
                        cityCard = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.send_to_store), 38, 1);
                    }
                    addAnimatedSprite(0.3F, 0.075F, -0.42F, gY3, -3.0F, 131076, listSz0 + 9100, cityCard, false, false);
                }
            } else {
                // Unavailable items get count 1 on the preview unit before it is spawned.
                weapon.count = 1;
                addAnimatedSprite(0.3F, 0.075F, 0.22F, gY3, -3.0F, 131076, 0,
                        drawBackedLabelCard(null, null, Engine.activity.getString(com.novinsheed.mpa3.R.string.buy_now), 256, 64, -16724992, 44, Paint.Align.CENTER), true, false);
                addAnimatedSprite(0.3F, 0.075F, -0.1F, gY3, -3.0F, 131076, listSz0 + 9200,
                        renderButtonTexture(null, backgroundPainter, numFmt.format(item.price), 60, 3), true, false);
            }
            // The last flag is false only for the final row's divider.
            addAnimatedSprite(1.0F, 0.01F, -0.1F, gY, -3.0F, 131076, 0, divider, listSz0 != listSzPick - 1, false);
            GameEngine.spawnEntity(true, 0.59999996F, 0.0F, GameEngine.current.state.id, 0, weapon).applyTypeSettings(gY - 0.12F, 1.0F);
            // Rows are 0.45 apart. The info line sits 0.06 above the row's y, the buttons 0.05
            // below it, and the preview unit 0.12 below it.
            gY -= 0.45F;
        }
    }

    /**
     * Loads the shared UI images and textures and builds the common button labels.
     */
    public static void loadTextures() {
        coinIcon = loadImage(com.novinsheed.mpa3.R.raw.img_coin);
        coinIcon2 = loadImage(com.novinsheed.mpa3.R.raw.img_gem);
        emptyCard = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_cup, true), GameRenderer.noLightShader);
        goldIcon = loadImage(com.novinsheed.mpa3.R.raw.img_energy);
        coinIcon3 = loadImage(com.novinsheed.mpa3.R.raw.img_arrow);
        titleFont = loadImage(com.novinsheed.mpa3.R.raw.img_bg_resource);
        bannerFont = loadRawImage(com.novinsheed.mpa3.R.raw.tex_bg_512_128);
        backgroundDrawer = loadRawImage(com.novinsheed.mpa3.R.raw.tex_tournament_bg);
        badgeFrame = loadImage(com.novinsheed.mpa3.R.raw.img_bg_level);
        bottomCanvas = loadImage(com.novinsheed.mpa3.R.raw.img_switch_bg);
        bottomBarSprite = loadImage(com.novinsheed.mpa3.R.raw.img_ribbon);
        iconFrame = loadImage(com.novinsheed.mpa3.R.raw.img_btn_light);
        InputStream in = Engine.activity.getResources().openRawResource(com.novinsheed.mpa3.R.raw.tex_bg_battle_unit);
        bgBitmapB = Texture.decodeBitmap(in);
        lastFrameTime = ServerProtocol.currentClock();
        flagTexture = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.upgrade), 50, 1);
        arrowTexture = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_upgrade_arrow, false), GameRenderer.noLightShader);
        arsenalRow = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.goto_battle), 44, 1);
        hintText = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.rewards), 48, 1);
        costText = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.open_2), 48, 1);
        // The infoCard texture below is created from this 1024x1024 bitmap.
        canvas = new Painter(2);
        canvas.createBitmap(1024, 1024);
        infoCard = GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) canvas.target), GameRenderer.noLightShader);
        achievementInfo = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_excl, false), GameRenderer.noLightShader);
        // Only slots 0 to 4 hold flag images; slots 5 to 7 are left null.
        canvases = new Painter[8];
        canvases[0] = loadImage(com.novinsheed.mpa3.R.raw.img_flag_margin);
        canvases[1] = loadImage(com.novinsheed.mpa3.R.raw.img_flag_full);
        canvases[2] = loadImage(com.novinsheed.mpa3.R.raw.img_flag_3p);
        canvases[3] = loadImage(com.novinsheed.mpa3.R.raw.img_flag_mul);
        canvases[4] = loadImage(com.novinsheed.mpa3.R.raw.img_flag_tri);
        for (int i = 5; i < 8; i++) {
            canvases[i] = null;
        }
    }

    /**
     * Opens {@code url} with an ACTION_VIEW intent; returns false if that fails.
     */
    public static boolean openUrl(String url, boolean useUriConstructor) {
        try {
            // Both branches build the same view intent: one passes the URI to the constructor, the
            // other sets it as data.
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
    // While a tutorial runs, only the highlighted control, id 72 and the dialog results 500–999
    // get through. Every other id is ignored.
    if (GameFlow.isTutorialActive()
        && id != GameFlow.getHighlight()
        && id != 72
        && (id < 500 || id >= 1000))
    {
      return 0;
    }

    // Ids 101–121 select symbols 1–21. This matches randomInRange(1, 21) in case 11 and the symbol
    // + 100 passed back to syncShadowSprite.
    if (id > 100 && id <= 121) {
      alignMarkerWith(id);
      GameEngine.current.state.firstLevel = id - 100;
      updateCapacityButtons();
      return 1;
    }

    // Ids 1101–1135 give colour 1–35. levelIndex picks which of the four colour fields receives it
    // and is set to 1–4 by cases 6, 7, 8 and 69. With any other levelIndex no field changes, but
    // the slots are still redrawn.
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

    // Ids 1200–1399 select shape 0–199.
    if (id >= 1200 && id < 1400) {
      GameEngine.current.state.emblem = id - 1200;
      drawShapeCard();
      updateCapacityButtons();
      return 1;
    }

    // Tapping another player's entry pans the camera only when the sprite sits above y = -0.29.
    // The own entry and lower sprites just record background2. The result is 1 in every case after
    // the busy check.
    if (id >= 4000 && id < 5000) {
      if (ServerProtocol.busy) return 0;
      Sprite s = findActorByType(id);
      if (s != null) {
        background2 = getAchievementAt(id);
        if (background2 != null) {
          if (background2.id != GameEngine.current.state.id) {
            Vec3 pos = s.position;
            if (pos.y > -0.29F) {
              // Offsets the camera left of the sprite and slightly above it.
              drawPopupMenu(pos.x - 0.15F, pos.y + 0.02F);
              return 1;
            }
          }
        }
      }
      return 1;
    } else if (id >= 6000 && id < 6500) {
      // All list actions from here to 8500 are ignored while the sprite of type -7 is touched.
      if (isTouched(findActorByType(-7))) return 0;
      int slotIndex = id - 6000;
      // Guards against a stale button whose slot no longer exists after an earlier removal.
      if (slotIndex >= animationSlots.size()) return 0;
      SpriteSlot p = (SpriteSlot) animationSlots.get(slotIndex);
      // Rejects the move when it would exceed battle capacity. For example, capacity 20, 15 used
      // and an item of size 6 gives 21 > 20, so it is refused. A move that exactly fills capacity
      // is allowed.
      if (GameEngine.current.hits < GameEngine.totalScore(GameEngine.sparkList) + p.sprite.level) {
        showMessage(5, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_bt), -43691);
        return 0;
      }
      // Reads p.sprite before processEffectHit changes the slot lists.
      addQueueItem(p.sprite);
      processEffectHit(slotIndex, 1, GameEngine.spareList, animationSlots);
      refreshCapacityLabel(1);
      // The tutorial only moves on once the battle total passes 9 after the highlighted move. Bit
      // 0x10 of mode is then set and saved, so the step persists.
      if (GameFlow.getHighlight() == id
          && GameEngine.totalScore(GameEngine.sparkList) > 9) {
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
      if (slotIndex >= animationSlots.size()) return 0;
      SpriteSlot coinEffect = (SpriteSlot) animationSlots.get(slotIndex);
      GameEngine.current.gold += (long) (coinEffect.sprite.price * GameFlow.sellRate);
      refreshMineLabels(false, true);
      processEffectHit(slotIndex, 1, GameEngine.spareList, animationSlots);
      refreshCapacityLabel(1);
      recordChange(coinEffect.sprite, 1, 1);
      return 1;
    } else if (id >= 7000 && id < 7500) {
      // Ignored while gameState is 5.
      if (GameRenderer.gameState == 5) return 0;
      if (isTouched(findActorByType(-7))) {
        return 0;
      }
      int slotIndex = id - 7000;
      // Resets the button sprite before the bounds check, so a stale index still clears its
      // pressed look.
      resetSpriteAt(id);
      if (slotIndex >= activeItems.size()) {
        return 0;
      }
      SpriteSlot fx = (SpriteSlot) activeItems.get(slotIndex);
      applyEffectDamage(fx, false, 1);
      addItemCount(fx.sprite, 1);
      refreshCapacityLabel(1);
      return 1;
    } else if (id >= 7500 && id < 8000) {
      if (isTouched(findActorByType(-7))) {
        return 0;
      }
      int idx = id - 7500;
      if (idx >= pendingItems.size()) {
        return 0;
      }
      SpriteSlot target = (SpriteSlot) pendingItems.get(idx);
      if ((target.sprite.flags & 0x3) == 0x3) {
        target.sprite.flags = target.sprite.flags & 0xFD;
      } else if ((target.sprite.flags & 0x1) > 0) {
        target.sprite.flags = (target.sprite.flags & 0xFC | 0x2);
      } else {
        target.sprite.flags = (target.sprite.flags & 0xFC | 0x3);
      }
      // The status sprite and the recorded change both follow the new low two bits.
      target.left.shader = getStatusLabel(target.sprite.flags);
      recordChange(target.sprite, 4, target.sprite.flags & 0x3);
      return 1;
    } else if (id >= 8000 && id < 8500) {
      if (isTouched(findActorByType(-7))) {
        return 0;
      }
      int itemIdx = id - 8000;
      if (itemIdx >= pendingItems.size()) {
        return 0;
      }
      SpriteSlot worker = (SpriteSlot) pendingItems.get(itemIdx);
      GameEngine.current.gold += (long) (worker.sprite.price * GameFlow.sellRate);
      refreshMineLabels(false, true);
      processEffectHit(itemIdx, 2, GameEngine.debrisList, pendingItems);
      refreshCapacityLabel(3);
      recordChange(worker.sprite, 5, 1);
      return 1;
    } else if (id >= 8500 && id < 9000) {
      if (ServerProtocol.busy) {
        return 0;
      }
      int idx = id - 8500;
      Sprite frontPage = findActorByType(46);
      boolean onFrontPage;
      ArrayList source;
      // Whether the sprite of type 46 exists decides both the source list and the channel passed
      // to reportPurchase: 2 when present, 1 when absent.
      if (frontPage != null) {
        onFrontPage = true;
        source = GameEngine.decalList;
      } else {
        onFrontPage = false;
        source = GameEngine.flashList;
      }
      // activeItems2 is assumed index-aligned with the chosen source list. Only activeItems2 is
      // bounds-checked.
      if (idx >= activeItems2.size()) {
        return 0;
      }
      SpriteSlot e2 = (SpriteSlot) activeItems2.get(idx);
      // Too few coins opens an error dialog whose second button leads to 506, and the tap still
      // counts as handled.
      if (GameEngine.current.gold < e2.sprite.price) {
        String caption = Engine.activity.getString(R.string.error);
        String message = Engine.activity.getString(R.string.not_enough_coins);
        removeFlagged(8192);
        drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
        return 1;
      }
      // Uses the same rule as the battle check: used plus size must not exceed arsenalCapacity,
      // and equality passes.
      if (GameEngine.totalScore(GameEngine.spareList) + e2.sprite.level > GameEngine.current.stage) {
        showMessage(12, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_arsenal), -3407872);
        return 1;
      }
      GameEngine.current.gold -= (long) e2.sprite.price;
      refreshMineLabels(false, true);
      // A fresh item with count 1 is added, so one tap buys one unit. The source entry is read
      // before processEffectHit changes the lists.
      app.render.Sprite blank = new app.render.Sprite();
      blank.copyFrom((app.render.Sprite) source.get(idx));
      blank.count = 1;
      GameEngine.spareList.add(blank);
      processEffectHit(idx, 3, source, activeItems2);
      showCapacityBar(true, 0.0F, -0.33F);
      logPurchase(e2.sprite.name, e2.sprite.flags, onFrontPage ? 2 : 1);
      return 1;
    } else if (id >= 9000 && id < 9100) {
      if (ServerProtocol.busy) return 0;
      int idx = id - 9000;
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
      if (GameEngine.totalScore(GameEngine.spareList) + row.size > GameEngine.current.stage) {
        showMessage(12, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_arsenal), -3407872);
        return 1;
      }
      GameEngine.current.gold -= (long) row.price;
      refreshMineLabels(false, true);
      // Clears the class filter so the bought item is visible in the arsenal list.
      classLevel = 0;
      row.copyTo(item);
      addItemCount(item, 1);
      Sprite s2 = findActorByType(id);
      // Only switching to a different shop button resets the selection. Repeated taps on one
      // button keep it.
      if (lastCode != id) {
        clearFinishedEffects();
      }
      if (s2 != null) {
        showCapacityBar(true, s2.position.x, s2.position.y - 0.1F);
      }
      recordChange(item, 9, 1);
      // The highlighted purchase advances the tutorial only once the spare total exceeds 9.
      if (GameFlow.getHighlight() == id) {
        if (GameEngine.totalScore(GameEngine.spareList) > 9) {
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
      if (GameEngine.totalScore(GameEngine.debrisList) + row.size > GameEngine.current.brightness) {
        showMessage(12, 4.0F, Engine.activity.getString(R.string.not_enough_space_in_store), -3407872);
        return 1;
      }
      GameEngine.current.gold -= (long) row.price;
      refreshMineLabels(false, true);
      row.copyTo(item);
      GameEngine.debrisList.add(item);
      Sprite s2 = findActorByType(id);
      if (lastCode != id) {
        clearFinishedEffects();
      }
      if (s2 != null) {
        showCapacityBar(false, s2.position.x, s2.position.y - 0.1F);
      }
      recordChange(item, 10, 1);
      lastCode = id;
      return 1;
    } else if (id >= 9200 && id < 9300) {
      if (ServerProtocol.busy) return 0;
      resetSpriteAt(id);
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
      // The price is passed to the dialog for display. Cancel maps to 501, which does nothing.
      drawPurchaseDialog(caption, message, 1.0F, 90, price, actionButton, 510, cancelButton, 501, null, 0);
      return 1;
    } else if (id >= 9300 && id < 9400) {
      if (ServerProtocol.busy) {
        return 0;
      }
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
        // Stamps the request time before the search request is sent.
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
        // Snapshot for case 507 before the appearance editor opens.
        buttonManager.copyFrom(state, false);
        buildMenu(2);
        return 1;
      }
      case 6:
        resetSpriteAt(id);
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
        if (ServerProtocol.idList.isEmpty()) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.no_symbol);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 1.0F, 90, 0, actionButton, 501, null, 0, null, 0);
          return 1;
        }
        // Only layoutModes 1–3 open a screen. Any other value returns 1 with no change.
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
        if (isStateChanged()) return 1;
        buildMenu(1);
        return 1;
      case 11:
        resetSpriteAt(id);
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
        // Reached only with a pending change and a non-zero change count. With a positive count
        // the cost is flagChangePrice; the first change (count 0) was confirmed above for free.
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
        // Case 1038 uses this value to scroll the content back to the same place.
        cameraOffsetY = 0.1F;
        buildMenu(4);
        return 1;
      case 14:
        if (ServerProtocol.busy) return 0;
        needToBack = false;
        // Same class value as cases 58 and 62. needToBack tells those paths apart.
        classLevel = 248;
        buildMenu(8);
        return 1;
      case 15:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = 1;
        ServerProtocol.level = GameEngine.current.misses;
        showScreen(6);
        return 1;
      case 16: {
        if (ServerProtocol.busy) return 0;
        Sprite s = findActorByType(16);
        if (s == null) return 0;
        // Bit 0x10 marks the switch from state 1 and bit 0x20 the switch from state 2. A sprite
        // already carrying either bit matches neither branch, so a second tap before it settles is
        // absorbed.
        if (s.zOrder == 1) {
          s.zOrder |= 0x10;
          layoutArsenalRows(2);
          if (showRecycleHint) {
            showRecycleHint = false;
            // Both recycle messages are shown at most once per process.
            showMessage(7, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_2), -3355648);
            showMessage(6, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_1), -3355648);
          }
          return 1;
        } else if (s.zOrder == 2) {
          s.zOrder |= 0x20;
          layoutArsenalRows(1);
          return 1;
        }
        return 1;
      }
      case 17:
        // Case 1006 applies this value only if it has changed and is non-zero.
        flags = classLevel;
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
        if (background2 == null) return 0;
        showScreen(35);
        buildAchievementButtons(background2, -1, -1, false);
        return 1;
      case 25: {
        if (ServerProtocol.busy) return 0;
        if (background2 == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        String message;
        // The upper bits of status pick the message. A value of 2 gets the request wording, and
        // case 520 reads the same field to choose the request type.
        if (background2.count >> 4 == 2) {
          StringBuilder builder = new StringBuilder();
          TextUtils.appendResource(Engine.activity, R.string.confirm_follow_request, builder, " ");
          message = builder.append(background2.name).toString();
        } else {
          StringBuilder builder = new StringBuilder();
          TextUtils.appendResource(Engine.activity, R.string.confirm_follow, builder, " ");
          message = builder.append(background2.name).toString();
        }
        removeFlagged(8192);
        // The sign of the price follows bit 0x8 of featureFlags, the same bit that 520 and 521 use
        // to charge gems instead of coins: positive when the bit is set, negative when it is
        // clear.
        drawPurchaseDialog(caption, message, 0.95F, 90, (GameFlow.featureFlags & 0x8) > 0 ? GameFlow.followPrice : -GameFlow.followPrice, backButtonWidget, 501, actionButton, 520, null, 0);
        return 1;
      }
      case 26: {
        if (ServerProtocol.busy) return 0;
        if (background2 == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        StringBuilder builder = new StringBuilder();
        TextUtils.appendResource(Engine.activity, R.string.confirm_friend_request, builder, " ");
        String message = builder.append(background2.name).toString();
        removeFlagged(8192);
        drawPurchaseDialog(caption, message, 0.95F, 90, (GameFlow.featureFlags & 0x8) > 0 ? GameFlow.friendPrice : -GameFlow.friendPrice, backButtonWidget, 501, actionButton, 521, null, 0);
        return 1;
      }
      case 27: {
        resetSpriteAt(id);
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
        if (background2 == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        StringBuilder builder = new StringBuilder();
        TextUtils.appendResource(Engine.activity, R.string.confirm_remove, builder, " ");
        String message = builder.append(background2.name).toString();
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
        if (background2 == null) {
          return 0;
        }
        ServerProtocol.upgradeType = 2;
        ServerProtocol.currentType = background2.id;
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
        if (background2 == null) return 0;
        ServerProtocol.upgradeType = 1;
        ServerProtocol.currentType = background2.id;
        ServerProtocol.requestWithCooldown(27);
        return 1;
      case 34: {
        if (ServerProtocol.busy) return 0;
        if (background2 == null) return 0;
        String caption = Engine.activity.getString(R.string.caution);
        StringBuilder builder = new StringBuilder();
        TextUtils.appendResource(Engine.activity, R.string.confirm_remove_request, builder, " ");
        String message = builder.append(background2.name).toString();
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
        ServerProtocol.level = GameEngine.current.fps;
        showScreen(22);
        return 1;
      case 40: {
        Sprite s = findActorByType(40);
        if (s != null) {
          if (s.zOrder == 1) {
            s.zOrder |= 0x10;
            recordChange(null, 6, 1);
            return 1;
          }
          if (s.zOrder == 2) {
            s.zOrder |= 0x20;
            recordChange(null, 6, 2);
            return 1;
          }
          return 1;
        }
        return 0;
      }
      case 41:
      case 42: {
        Sprite s = findActorByType(id == 41 ? -20 : -21);
        if (s != null) {
          // Steps the low nibble within 1–5. A tap right of the sprite centre increments and a tap
          // left decrements. At an end, or exactly on the centre, nothing changes but the tap
          // still counts as handled.
          if (touchX > s.position.x && (s.zOrder & 0xF) < 5) {
            s.zOrder |= 32;
            // Id 41 reports kind 8 and id 42 reports kind 7, with the target value rather than the
            // current one.
            recordChange(null, id == 41 ? 8 : 7, (s.zOrder & 0xF) + 1);
            return 1;
          }
          if (touchX < s.position.x && (s.zOrder & 0xF) > 1) {
            s.zOrder |= 16;
            recordChange(null, id == 41 ? 8 : 7, (s.zOrder & 0xF) - 1);
            return 1;
          }
          return 1;
        }
        return 0;
      }
      case 43: {
        Sprite s = findActorByType(43);
        if (s == null) return 0;
        if (s.zOrder == 1) {
          s.zOrder |= 0x10;
          updateItemStates(2);
          if (showRecycleHint) {
            showRecycleHint = false;
            showMessage(7, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_2), -3355648);
            showMessage(6, 6.0F, Engine.activity.getString(R.string.recycle_arsenal_message_1), -3355648);
          }
          return 1;
        } else if (s.zOrder == 2) {
          s.zOrder |= 0x20;
          updateItemStates(1);
          return 1;
        }
        return 1;
      }
      case 44:
        if (ServerProtocol.busy) return 0;
        if (ServerProtocol.rewardList.isEmpty() && ServerProtocol.shopList.isEmpty()) {
          return 0;
        }
        resetScene(64);
        ServerProtocol.resetHealTime();
        buildMenu(64);
        return 1;
      case 45:
        if (ServerProtocol.busy) return 0;
        // With events already listed, only the scene is reset and the menu is not rebuilt.
        if (!eventEntries.isEmpty()) {
          resetScene(8);
          return 1;
        }
        recycleBitmaps(activeItems2);
        buildMenu(8);
        return 1;
      case 46:
        if (ServerProtocol.busy) return 0;
        // Each of 46 and 47 replaces the button with the other one, so repeated taps alternate
        // between friends and followings.
        addAnimatedSprite(0.32F, 0.08F, 0.2F, -0.42F, -3.0F, 64, 47, renderButtonTexture(null, buttonPainter, Engine.activity.getString(R.string.friends), 40, 1), true, false);
        syncOnlineList();
        showMessage(11, 2.0F, Engine.activity.getString(R.string.followings_store), -16724992);
        return 1;
      case 47:
        if (ServerProtocol.busy) return 0;
        addAnimatedSprite(0.32F, 0.08F, 0.2F, -0.42F, -3.0F, 64, 46, renderButtonTexture(null, buttonPainter, Engine.activity.getString(R.string.followings), 40, 1), true, false);
        syncOnlineList();
        showMessage(10, 2.0F, Engine.activity.getString(R.string.friends_store), -16724992);
        return 1;
      case 49:
        if (ServerProtocol.busy) return 0;
        // Starting needs at least one battle unit. The request is 31 when online and 1 when
        // offline.
        if (GameEngine.sparkList.isEmpty()) return 0;
        GameFlow.resetTutorial();
        resetScene(0);
        pendingFlags = 0;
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
        // Cases 52–55 read selectedIndex as set by the 9200 or 9300 range. Levels 1–4 map to
        // screens 25–28.
        ServerProtocol.upgradeType = TrackChannel.categoryOf(((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).kind);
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
        ServerProtocol.upgradeType = TrackChannel.categoryOf(((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).kind);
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
        ServerProtocol.upgradeType = TrackChannel.categoryOf(((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).kind);
        ServerProtocol.level = 3;
        showScreen(27);
        return 1;
      case 55:
        if (ServerProtocol.busy) return 0;
        resetSpriteAt(id);
        ServerProtocol.upgradeType = TrackChannel.categoryOf(((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).kind);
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
          needToBack = true;
          classLevel = 248;
          buildMenu(8);
          return 1;
        }
        return 0;
      case 59:
        if (allAccepted() && !GameEngine.sparkList.isEmpty()) {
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
        buildAchievementButtons(profile.state, profile.tapCount, profile.alpha, true);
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
        // The last argument is true only for id 72, the one id that passes the tutorial gate.
        activity.showInputDialog(1, EventType.EVENT_LOAD_BY_UID, activity.getString(R.string.enter_uid), 15, id == 72);
        return 1;
      }
      case 74: {
        resetSpriteAt(id);
        if (!activeItems.isEmpty()) {
          String caption = Engine.activity.getString(R.string.caution);
          String message = Engine.activity.getString(R.string.empty_bu);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 527, null, 0);
          return 1;
        }
        return 1;
      }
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
        // Id 85 needs at least 200 gems and id 86 needs at least 1000. For example, 500 gems
        // allows 85 but not 86.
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
        // Repeats whatever request was sent last.
        ServerProtocol.requestWithCooldown(ServerProtocol.lastRequestType);
        return 1;
      case 504:
        GameEngine.resetGame();
        GameRenderer.gameState = 2;
        ServerProtocol.requestWithCooldown(2);
        // Alone among the dispatcher results, this returns 2. The game is reset and gameState set
        // to 2 before the request goes out.
        return 2;
      case 505:
        // Clears the profile before resetting the game, unlike 504.
        GameEngine.current.deleteProfile();
        GameEngine.resetGame();
        GameRenderer.gameState = 2;
        ServerProtocol.requestWithCooldown(6);
        return 1;
      case 506:
        resetScene(512);
        removeFlagged(pendingFlags);
        buildMenu(512);
        return 1;
      case 507:
        // Rolls the appearance back to the snapshot taken in case 5.
        GameEngine.current.state.copyFrom(buttonManager, false);
        buildMenu(1);
        return 1;
      case 508: {
        Renderer adapter = backButtonWidget;
        float[] color = adapter.lightColor;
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
        // Recomputes the category from selectedIndex at confirmation time, so that index must not
        // change while the dialog is open.
        ServerProtocol.upgradeType = TrackChannel.categoryOf(((SpriteTemplate) GameEngine.cachedItems.get(selectedIndex)).kind);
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
        resetPage();
        return 1;
      case 517:
        removeFlagged(8192);
        hideTimer = 1000;
        return 1;
      case 518: {
        ProfileData profile = GameEngine.current;
        openUrl("myket://download/com.example.game", false);
        Engine.activity.finish();
        return 1;
      }
      case 519:
        if (GameEngine.current.dirty) {
          ServerProtocol.requestWithCooldown(2);
          return 1;
        }
        ServerProtocol.requestWithCooldown(6);
        return 1;
      case 520:
      case 521: {
        if (background2 == null) {
          return 0;
        }
        ServerProtocol.currentType = background2.id;
        int price;
        if (id == 521) {
          ServerProtocol.upgradeType = 3;
          price = GameFlow.friendPrice;
        } else {
          // An upper-bits status of 1 sends follow type 1. Every other value, including 2 for
          // request-only profiles, sends type 2.
          if (background2.count >> 4 == 1) {
            ServerProtocol.upgradeType = 1;
          } else {
            ServerProtocol.upgradeType = 2;
          }
          price = GameFlow.followPrice;
        }
        // Bit 0x8 of featureFlags switches the cost from coins to gems. Only the gem shortfall
        // returns 0.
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
        ServerProtocol.currentType = background2.id;
        ServerProtocol.requestWithCooldown(26);
        return 1;
      case 525:
        flushUnmatched();
        return 1;
      case 526:
        if (ServerProtocol.tryStorePending("resign", 0.0F, 0.0F, 0L)) {
          return 1;
        }
        return 0;
      case 527:
        flushSelections();
        return 1;
      case 528:
        openUrl(assetLoader.name, true);
        // Cleared after use so the notice link opens only once.
        assetLoader = null;
        return 1;
      case 1000:
        releaseItems();
        return 1;
      case 1001: {
        if (ServerProtocol.busy) {
          return 0;
        }
        // The cost grows with the next upgrade level: squareWithOffset(level + 1) × upgradePrice,
        // compared against gems.
        if (GameEngine.rankThreshold(GameEngine.current.xp + 1) * GameFlow.upgradePrice > GameEngine.current.gems) {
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
        // ServerProtocol.positionZ holds the quoted cost checked against gems. Ids 1005, 1007 and
        // 1025 map to types 1, 2 and 3.
        if (ServerProtocol.positionZ > GameEngine.current.gems) {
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
        // Applies the class chosen on screen 7 only if it has changed. 0 means nothing was chosen.
        if (classLevel != flags && flags != 0) {
          classLevel = flags;
          Sprite s = findActorByType(17);
          if (s == null) {
            return 0;
          }
          Renderer label = s.shader;
          StringBuilder builder = new StringBuilder();
          TextUtils.appendResource(Engine.activity, R.string.class_, builder, " : ");
          drawLabelCard(label, builder.append(UnitView.describeFlags(classLevel)).toString(), 512, 128, -1466559, 50, Paint.Align.RIGHT);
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
        // Sends a request only when the edited value differs from the saved status.
        if (currentSlotValue != GameEngine.current.state.count) {
          ServerProtocol.currentType = currentSlotValue;
          ServerProtocol.requestWithCooldown(20);
          return 1;
        }
        return 1;
      case 1021: {
        // currentSlotValue is packed, with the upper part in bits 4 and up and the lower part in
        // the low nibble; for example 0x21 has upper 2 and lower 1. Id 1021 is refused once the
        // upper part exceeds 2, and 1022 once it falls below 2.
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
        // Id 1023 is refused when the low nibble is 3, and 1024 when it is 2.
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
        if (GameEngine.current.gems < ServerProtocol.positionZ) {
          String caption = Engine.activity.getString(R.string.error);
          String message = Engine.activity.getString(R.string.not_enough_gems);
          removeFlagged(8192);
          drawPurchaseDialog(caption, message, 0.95F, 90, 0, cancelButton, 501, actionButton, 506, null, 0);
          return 1;
        }
        // Only the highlighted button advances the tutorial, with 1028 leading to step 12 and 1029
        // to step 14. The request is sent either way.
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
        if (ServerProtocol.positionZ > GameEngine.current.gold) {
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
        drawPurchaseDialog(caption, message, 1.0F, 90, 0, cancelButton, 501, actionButton, 526, null, 0);
        return 1;
      }
      case 1036: {
        resetSpriteAt(1036);
        Sprite s = findActorByType(1036);
        if (s == null) {
          return 0;
        }
        // Turning sound on goes through loadSounds; turning it off only clears the flag.
        if (!GameFlow.soundEnabled) {
          GameFlow.loadSounds();
        } else {
          GameFlow.soundEnabled = false;
        }
        // Releases the old texture before the renderer is replaced, so it does not stay loaded.
        // The setting is saved only when online.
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
        moveDraggableSprites(0.0F, cameraOffsetY - firstItem.position.y);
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
        // Ids 1040–1049 map to types 1–10.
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
        return 0;
    }
  }

    /**
     * Builds the sprites for one screen. menuType is one of the single-bit values 1, 2, 4, 8, 16,
     * 32, 64, 128, 256 or 512. currentMenu is recorded first, so any other value still changes it
     * but adds nothing.
     */
    public static void buildMenu(int menuType) {
        // Only read by the store branch, as the state passed when the toggle's low four bits equal
        // 2.
        int selectedState = 2;
        currentMenu = menuType;
        // Vertical offset for the arrow column in menu 128; it becomes 0.155 when the top arrow is
        // dropped.
        float arrowShift = 0.04F;
        if (menuType != 1) {
            if (menuType == 2) {
                layoutMode = 1;
                // The 0.45-wide preview is centred 0.225+0.1 in from the left edge, so its left
                // side sits 0.1 inside the screen. For a screen width of 1.6 its x is -0.475.
                addAnimatedSprite(0.45F, 0.45F, -(GameRenderer.aspectRatio * 0.5F) + 0.225F + 0.1F, 0.0F, -3.0F, menuType, -2,
                        renderStyleTexture(null, GameEngine.current.state, 256), true, false);
                float slotX = GameRenderer.aspectRatio * 0.5F - 0.15F;
                float slotY = 0.14F;
                // three rows of seven style slots
                for (int slot = 1; slot <= 21; slot++) {
                    // Slot ids are slot+100, so 101 to 121. selectStyleSlot below is called with
                    // the same +100 offset, so the two must change together.
                    addAnimatedSprite(0.1F, 0.1F, slotX, slotY, -3.0F, menuType, slot + 100, null, true, false);
                    slotX -= 0.15F;
                    // After slots 7 and 14, x returns to the right edge and y drops 0.125, giving
                    // rows at 0.14, 0.015 and -0.11.
                    if (slot == 7 || slot == 14) {
                        slotX = GameRenderer.aspectRatio * 0.5F - 0.15F;
                        slotY -= 0.125F;
                    }
                }
                refreshStyleSlots();
                addAnimatedSprite(0.125F, 0.125F, 0.0F, 0.0F, -4.0F, menuType, -3,
                        GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_selection_frame, false),
                                GameRenderer.noLightShader), true, false);
                alignMarkerWith(GameEngine.current.state.firstLevel + 100);
                // Four colour labels, each 0.3 wide, stepping 0.31 left so that 0.01 separates
                // neighbours.
                float labelX = GameRenderer.aspectRatio * 0.5F - 0.15F;
                addAnimatedSprite(0.3F, 0.075F, labelX, 0.3F, -3.0F, menuType, 6, createColorLabel(1), true, false);
                float labelX2 = labelX - 0.31F;
                addAnimatedSprite(0.3F, 0.075F, labelX2, 0.3F, -3.0F, menuType, 7, createColorLabel(2), true, false);
                float labelX3 = labelX2 - 0.31F;
                addAnimatedSprite(0.3F, 0.075F, labelX3, 0.3F, -3.0F, menuType, 8, createColorLabel(3), true, false);
                addAnimatedSprite(0.3F, 0.075F, labelX3 - 0.31F, 0.3F, -3.0F, menuType, 69, createColorLabel(4), true,
                        false);
                if ((GameFlow.featureFlags & 2) > 0) {
                    addAnimatedSprite(0.4F, 0.1F, GameRenderer.aspectRatio * 0.5F - 0.4F, -0.25F, -3.0F, menuType, 9,
                            drawShapeCard(), true, false);
                }
                // Bottom row of three buttons at x -0.35, 0 and 0.35, y -0.42. The same row layout
                // is used by the profile menu.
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
                        // The label column's right edge sits 0.05 inside the screen's right edge.
                        // Each next widget in a row steps 0.512 left: half of 0.32 plus half of
                        // 0.64 is 0.48, plus a 0.032 gap.
                        float labelX = (GameRenderer.aspectRatio - 0.32F) * 0.5F - 0.05F;
                        StringBuilder builder = new StringBuilder();
                        String usernameLabel = TextUtils.resourceToStringWith(Engine.activity, R.string.username, builder,
                                " : ");
                        Paint.Align align = Paint.Align.LEFT;
                        addAnimatedSprite(0.32F, 0.08F, labelX, 0.33F, -3.0F, menuType, 0,
                                drawBackedLabelCard(null, null, usernameLabel, 256, 64, -740278, 42, align), true, false);
                        float nameX = labelX - 0.512F;
                        ProfileData player = GameEngine.current;
                        // The stored name is shown only when flag bit 8 is set, otherwise the
                        // localized placeholder.
                        String name = (player.flags & 8) > 0 ? player.state.name
                                : Engine.activity.getString(R.string.no_name);
                        Paint.Align centerAlign = Paint.Align.CENTER;
                        addAnimatedSprite(0.64F, 0.08F, nameX, 0.33F, -3.0F, menuType, -11,
                                drawBackedLabelCard(null, null, name, 512, 64, -2236963, 44, centerAlign), true, false);
                        float buttonX = nameX - 0.512F;
                        int flags = GameEngine.current.flags;
                        int hasName = flags & 8;
                        // The set button shows when there is no name, and the change button only
                        // when there is a name and bit 0x10 is clear. With both bits set, no
                        // button is added.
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
                                drawBackedLabelCard(null, null, TextUtils.resourceToStringWith(Engine.activity,
                                        R.string.followings, followingsBuilder, " : "), 256, 64, -740278, 42, align),
                                true, false);
                        // Neighbouring 0.32-wide widgets step 0.352, which is their width plus a
                        // 0.032 gap. The rows sit 0.17 apart, at y 0.33, 0.16, -0.01 and -0.18.
                        float followingsCountX = followingsX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, followingsCountX, 0.16000001F, -3.0F, menuType, -13,
                                drawBackedLabelCard(null, null, String.valueOf(ServerProtocol.rewardList.size()), 256, 64,
                                        -2236963, 50, centerAlign), true, false);
                        // showButton's renderer is reused by the followers and friends "show"
                        // buttons, so this sprite must be created before them.
                        Sprite showButton = addAnimatedSprite(0.32F, 0.08F, followingsCountX - 0.352F, 0.16000001F,
                                -3.0F, menuType, 28, renderButtonTexture(null, backgroundPainter,
                                        Engine.activity.getString(R.string.show), 50, 1), false, false);
                        float followersX = (GameRenderer.aspectRatio - 0.32F) * 0.5F - 0.05F;
                        StringBuilder followersBuilder = new StringBuilder();
                        addAnimatedSprite(0.32F, 0.08F, followersX, -0.00999999F, -3.0F, menuType, 0,
                                drawBackedLabelCard(null, null, TextUtils.resourceToStringWith(Engine.activity,
                                        R.string.followers, followersBuilder, " : "), 256, 64, -740278, 42, align),
                                true, false);
                        float followersCountX = followersX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, followersCountX, -0.00999999F, -3.0F, menuType, -14,
                                drawBackedLabelCard(null, null, String.valueOf(ServerProtocol.offerList.size()), 256, 64,
                                        -2236963, 50, centerAlign), true, false);
                        float followersShowX = followersCountX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, followersShowX, -0.00999999F, -3.0F, menuType, 30,
                                showButton.shader, false, false);
                        // requestsButton's renderer is reused by the friend-requests button, so it
                        // must be created first.
                        Sprite requestsButton = addAnimatedSprite(0.32F, 0.08F, followersShowX - 0.352F,
                                -0.00999999F, -3.0F, menuType, 32, renderButtonTexture(null, backgroundPainter,
                                        Engine.activity.getString(R.string.requests), 44, 1), true, false);
                        // The badge is added only while requests are pending.
                        if (!ServerProtocol.tradeList.isEmpty()) {
                            addBadgeSprite(requestsButton, -0.1424F, 0.038399998F, -17);
                        }
                        float friendsX = (GameRenderer.aspectRatio - 0.32F) * 0.5F - 0.05F;
                        StringBuilder friendsBuilder = new StringBuilder();
                        addAnimatedSprite(0.32F, 0.08F, friendsX, -0.17999999F, -3.0F, menuType, 0,
                                drawBackedLabelCard(null, null, TextUtils.resourceToStringWith(Engine.activity,
                                        R.string.friends, friendsBuilder, " : "), 256, 64, -740278, 42, align),
                                true, false);
                        float friendsCountX = friendsX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, friendsCountX, -0.17999999F, -3.0F, menuType, -15,
                                drawBackedLabelCard(null, null, String.valueOf(ServerProtocol.shopList.size()), 256, 64,
                                        -2236963, 50, centerAlign), true, false);
                        float friendsShowX = friendsCountX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, friendsShowX, -0.17999999F, -3.0F, menuType, 35,
                                showButton.shader, true, false);
                        Sprite friendRequestsButton = addAnimatedSprite(0.32F, 0.08F, friendsShowX - 0.352F,
                                -0.17999999F, -3.0F, menuType, 36, requestsButton.shader, true, false);
                        if (!ServerProtocol.requestList.isEmpty()) {
                            addBadgeSprite(friendRequestsButton, -0.1424F, 0.038399998F, -18);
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
                            showMessage(10, 2.0F, Engine.activity.getString(R.string.friends_store), -16724992);
                            return;
                        }
                        if (menuType == 128) {
                            // selectedIndex must be a valid index into GameEngine.cachedItems before this
                            // menu is built.
                            SpriteTemplate ir = (SpriteTemplate) GameEngine.cachedItems.get(selectedIndex);
                            app.render.Sprite bs = new app.render.Sprite(0);
                            // 1048704 is 128 with bit 0x100000 added, the same bit that menuType |
                            // 0x100000 adds elsewhere.
                            addAnimatedSprite(0.9F, 0.9F, 0.25F, -0.05F, -3.0F, 1048704, -25, drawStatsCard(null, ir),
                                    true, false);
                            // Arrows stack downward from y 0.105 in steps of 0.115. With tier 1,
                            // arrow 52 is dropped and arrowShift 0.155 moves arrow 53 into the top
                            // spot. Example for tier 2: 52 at 0.105, 53 at -0.01, 54 at -0.125, 55
                            // at -0.24.
                            if (ir.tier != 1) {
                                addAnimatedSprite(0.07F, 0.07F, 0.31F, 0.105000004F, -4.0F, 128, 52, arrowTexture,
                                        false, false);
                            } else {
                                arrowShift = 0.155F;
                            }
                            addAnimatedSprite(0.07F, 0.07F, 0.31F, -0.05F + arrowShift, -4.0F, 128, 53, arrowTexture,
                                    false, false);
                            float arrowY = arrowShift - 0.115F;
                            // Arrow 54 is skipped for kind 5, and arrowY only moves down when it
                            // is placed, so arrow 55 takes its spot instead of leaving a gap.
                            if (ir.kind != 5) {
                                addAnimatedSprite(0.07F, 0.07F, 0.31F, arrowY + -0.05F, -4.0F, 128, 54, arrowTexture,
                                        false, false);
                                arrowY -= 0.115F;
                            }
                            if (ir.size > 3) {
                                addAnimatedSprite(0.07F, 0.07F, 0.31F, arrowY + -0.05F, -4.0F, 128, 55, arrowTexture,
                                        false, false);
                            }
                            // bs must be filled from the row before it is handed to spawnEntity.
                            ir.copyTo(bs);
                            GameEngine.spawnEntity(true, -0.5F, 0.0F, GameEngine.current.state.id, 0, bs)
                                    .applyTypeSettings(-0.35F, 2.0F);
                            // The tutorial moves on only when the highlight equals 9300. The
                            // highlight is reset before the next tutorial starts and advances.
                            if (GameFlow.tutorialHighlight == 9300) {
                                clearHandCursor();
                                GameFlow.startTutorial(10);
                                GameFlow.advanceTutorial();
                            }
                            // Half of 0.32 plus 0.16 puts the button's left edge 0.16 inside the
                            // screen's left edge. Menu 4 uses the same placement.
                            addAnimatedSprite(0.32F, 0.08F, 0.32F - GameRenderer.aspectRatio * 0.5F, -0.42F, -4.0F,
                                    menuType, 51, backButtonWidget, false, false);
                            return;
                        }
                        if (menuType == 256) {
                            addAnimatedSprite(0.6F, 0.075F, 0.0F, 0.0F, -3.0F, menuType | 0x100000, -27,
                                    drawBackedLabelCard(null, null, Engine.activity.getString(R.string.finding_opponent),
                                            512, 64, -2236963, 60, Paint.Align.RIGHT), true, false);
                            addAnimatedSprite(0.32F, 0.08F, 0.0F, -0.2F, -3.0F, menuType, 60, backButtonWidget, false,
                                    false);
                            // Both are zeroed so each search starts from a fresh timer and code.
                            lastCode = 0;
                            offsetX = 0.0F;
                            return;
                        }
                        if (menuType == 512) {
                            loadBitmaps();
                            // The first card's left edge sits 0.1 inside the screen's left edge.
                            // Cards step 0.38 right, which is 0.35 wide plus a 0.03 gap. Each buy
                            // button sits 0.29 below its card's centre.
                            float productX = 0.1F - (GameRenderer.aspectRatio - 0.35F) * 0.5F;
                            // One text texture is shared by every buy button in the row.
                            Renderer buyTex = renderButtonTexture(null, backgroundPainter,
                                    Engine.activity.getString(R.string.buy), 50, 1);
                            // 131584 is 512 with bit 0x20000 added.
                            Sprite btn = addAnimatedSprite(0.35F, 0.7F, productX, 0.02F, -1.0F, 131584, 0,
                                    buildProductImage(6), true, false);
                            Vec3 pos = btn.position;
                            addAnimatedSprite(0.28F, 0.07F, pos.x, pos.y - 0.29F, -2.0F, 131584, 85, buyTex, false,
                                    false);
                            // firstItem and lastItem mark the two ends of the row. lastItem moves
                            // to the seventh card when feature bit 0x10 adds it.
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
                        int unitCount = GameEngine.debrisList.size();
                        // An empty store shows only the label and returns before the toggle state
                        // is applied.
                        if (unitCount == 0) {
                            showMessage(8, 4.0F, Engine.activity.getString(R.string.store_is_empty), -43691);
                            return;
                        }
                        // With one card it is centred at 0. With more, the row starts at
                        // -unitCount*0.45-0.2. For example, 3 units start at -1.55, then -1.10 and
                        // -0.65. An empty store has already returned above.
                        float cardX = unitCount < 2 ? 0.0F : -unitCount * 0.45000002F - 0.2F;
                        for (int index = 0; index < unitCount; index++) {
                            app.render.Sprite bs2 = (app.render.Sprite) GameEngine.debrisList.get(index);
                            ArrayList list = activeItems2;
                            // Units whose name already has an entry in activeItems2 get no new
                            // card, and cardX does not advance, so skipped units leave no gap. The
                            // list is not cleared here, so a unit keeps its single card across
                            // rebuilds.
                            if (findUnitByName(list, bs2.name, 0) == null) {
                                SpriteSlot e = new SpriteSlot();
                                e.sprite = bs2;
                                e.left = addAnimatedSprite(0.3F, 0.6F, cardX, 0.055F, -1.0F, 32, 0,
                                        drawBuildingCard(null, bs2), true, true);
                                e.right = null;
                                list.add(e);
                                cardX += 0.45000002F;
                            }
                        }
                        Sprite toggle = findActorByType(43);
                        if (toggle != null) {
                            // Passes 2 when the low four bits of the toggle's zOrder equal 2, and
                            // 1 otherwise.
                            updateItemStates((toggle.zOrder & 0xf) != 2 ? 1 : selectedState);
                            return;
                        }
                    }
                } else {
                    loadBitmaps();
                    buildPanel(menuType);
                    refreshArsenalList();
                    spreadItems(menuType);
                    // Offers the load button when there is no save. Otherwise it continues the
                    // tutorial when the highlight is 14.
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
                        // The two popups chain: at level 30 with neither bit set, the level-20
                        // popup fires first and sets 4, and the next build fires the level-30 one.
                        // Bit 2 suppresses both, and levels above 50 get neither.
                        if (level <= 50) {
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
                    // Picks tutorial 3 while achievement bit 0x10 is clear, and 9 once it is set.
                    GameFlow.startTutorial((GameEngine.current.mode & 0x10) == 0 ? 3 : 9);
                    GameFlow.advanceTutorial();
                    return;
                }
                if (highlight == 51) {
                    clearHandCursor();
                    GameFlow.startTutorial(15);
                    GameFlow.advanceTutorial();
                    ProfileData playerState = GameEngine.current;
                    // Setting 0x20 here stops the main menu from starting tutorial 8 again.
                    playerState.mode |= 0x20;
                    playerState.saveProfile();
                    return;
                }
            }
        } else {
            // bannerSprite must already exist when the main menu is built.
            bannerSprite.visible = true;
            // The gem box's right edge sits 0.02 inside the screen's right edge. The gold box sits
            // one width plus 0.02 further left.
            float gemX = (GameRenderer.aspectRatio - 0.28F) * 0.5F - 0.02F;
            Sprite gold = goldGroup;
            NumberFormat format = numberFormat;
            // The gold, gem and level sprites are built only while null, so they persist across
            // rebuilds of this menu. The values drawn here are not refreshed.
            if (gold == null) {
                goldGroup = addAnimatedSprite(0.28F, 0.07F, gemX - 0.28F - 0.02F, 0.45F, -3.0F, 0, 0,
                        renderButtonTexture(null, titleFont, format.format(GameEngine.current.gold), 60, 2), true, false);
            }
            if (gemGroup == null) {
                gemGroup = addAnimatedSprite(0.28F, 0.07F, gemX, 0.45F, -3.0F, 0, 0,
                        renderButtonTexture(null, titleFont, format.format(GameEngine.current.gems), 60, 3), true, false);
            }
            if (levelGroup == null) {
                float levelX = (0.44F - GameRenderer.aspectRatio) * 0.5F + 0.05F;
                Painter label = new Painter(2);
                label.createBitmap(256, 64);
                Painter bar = loadImage(R.raw.img_level_bar);
                label.clearBitmap();
                ProfileData player = GameEngine.current;
                // The fill width is scaled to the 188-pixel bar. For example, health 50 of 200
                // gives 47 pixels.
                float progress = (float) player.health / player.lives * 188.0F;
                label.drawTintedBitmap(GameRenderer.barTexture.getBitmap(), 62, 5, (int) progress, 38, -16716288);
                label.drawBitmap2((Bitmap) bar.target, 62, 4, 194, 44);
                label.drawBitmap2((Bitmap) badgeFrame.target, 0, 0, 64, 64);
                String level = String.valueOf(GameEngine.current.rank);
                drawFittedText(label, level, false, 34, 2, Paint.Align.CENTER, 50.0F);
                Painter.setColor(-1);
                label.drawText2(level, 32.0F, 40.0F);
                // Recycled only after its bitmap has been drawn into the label.
                bar.recycleBitmap();
                levelGroup = addAnimatedSprite(0.44F, 0.11F, levelX, 0.44F, -3.0F, 0, 0,
                        GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) label.target),
                                GameRenderer.noLightShader), true, false);
            }
            float scaledWidth = GameRenderer.aspectRatio * 0.23F;
            // Column offset is 23% of screen width, but never below 0.413. For example, width 1.6
            // gives 0.368, which is raised to 0.413, while width 2.0 gives 0.46.
            float columnX = scaledWidth < 0.413F ? 0.413F : scaledWidth;
            Painter bgBar = loadRawImage(R.raw.tex_bg_512_256);
            addAnimatedSprite(0.1F, 0.1F, -0.065F, 0.44F, -3.0F, menuType, 70,
                    GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_menu, false), GameRenderer.noLightShader),
                    true, false);
            addAnimatedSprite(0.1F, 0.1F, 0.065F, 0.44F, -3.0F, menuType, 71,
                    GameRenderer.createSprite(TextureLoader.loadFromResource(R.raw.tex_gstore, false), GameRenderer.noLightShader),
                    true, false);
            float leftX = -columnX;
            Sprite bar4 = addAnimatedSprite(0.82F, 0.41F, leftX, 0.19F, -3.0F, menuType | 0x100000, -12,
                    drawProfileCard(null, bgBar), true, false);
            // Recycled only after drawProfileCard has used it.
            bgBar.recycleBitmap();
            Vec3 cardPos = bar4.position;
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
            friendActor = addAnimatedSprite(0.82F, 0.21319999F, columnX, 0.25F, -3.0F, menuType, 0,
                    drawMineCard(null, bannerFont, false, null), true, false);
            if (GameEngine.current.xp < GameFlow.ratingLimit) {
                addAnimatedSprite(0.09F, 0.09F, columnX, friendActor.position.y - 0.015F, -4.0F, menuType, 3,
                        arrowTexture, false, false);
            }
            followerActor = addAnimatedSprite(0.82F, 0.21319999F, columnX, 0.0F, -3.0F, menuType, 0,
                    drawMineCard(null, bannerFont, true, null), true, false);
            if (GameEngine.current.level < GameFlow.starLimit) {
                addAnimatedSprite(0.09F, 0.09F, columnX, followerActor.position.y - 0.015F, -4.0F, menuType, 4,
                        arrowTexture, false, false);
            }
            Bitmap sidebarBitmap = Texture.decodeBitmap(
                    Engine.activity.getResources().openRawResource(R.raw.tex_bg_sp));
            Bitmap sidebarTarget = Bitmap.createBitmap(512, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sidebarTarget);
            // Cleared to transparent so that, if decoding fails, only the text is drawn on a blank
            // image.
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
            // Past the last level, the finished text is centred at x 256. Otherwise the label sits
            // at x 130, leaving the right side for the battle button.
            if (GameEngine.current.state.level > GameFlow.levelCount) {
                String text = Engine.activity.getString(R.string.finished);
                Painter.paint.setStyle(Paint.Style.FILL);
                canvas.drawText(text, 256.0F, 130.0F, Painter.paint);
            } else {
                String text2 = Engine.activity.getString(R.string.sp);
                Painter.paint.setStyle(Paint.Style.FILL);
                canvas.drawText(text2, 130.0F, 130.0F, Painter.paint);
            }
            Sprite bar7 = addAnimatedSprite(0.82F, 0.41F, columnX, -0.3F, -3.0F, menuType, 0,
                    GameRenderer.createSprite(TextureLoader.createFromBitmap(sidebarTarget), GameRenderer.noLightShader), true,
                    false);
            // The battle button is added only while a level remains. Its text is the battle label
            // followed by the current level.
            if (GameEngine.current.state.level <= GameFlow.levelCount) {
                Painter spButton = loadImage(R.raw.img_sp_button);
                Vec3 pos = bar7.position;
                float x8 = 0.17F + pos.x;
                float y2 = pos.y;
                StringBuilder sb = new StringBuilder();
                TextUtils.appendResource(Engine.activity, R.string.battle, sb, " ");
                addAnimatedSprite(0.32F, 0.16F, x8, y2, -4.0F, menuType, 14,
                        renderButtonTexture(null, spButton, sb.append(GameEngine.current.state.level).toString(), 60, 6), true,
                        false);
                // Recycled after buildTextTexture has drawn from it.
                spButton.recycleBitmap();
            }
            Sprite bar8 = addAnimatedSprite(0.82F, 0.41F, leftX, -0.24F, -3.0F, menuType, -26, null, true, false);
            // The sprite is created first because renderTournamentImage takes the sprite itself.
            bar8.shader = renderTournamentImage(null, bar8);
            ProfileData playerState = GameEngine.current;
            int achievements = playerState.mode;
            int tutorialDone = achievements & 0x10;
            // Tutorial 2, or 5 at highlight 50, runs until bit 0x10 is set while below level 3.
            // After that, tutorial 8 runs until bit 0x20 is set while below level 4.
            if (tutorialDone == 0 && playerState.state.level < 3) {
                GameFlow.startTutorial(GameFlow.tutorialHighlight == 50 ? 5 : 2);
                GameFlow.advanceTutorial();
            } else if (tutorialDone > 0 && (achievements & 0x20) == 0 && playerState.state.level < 4) {
                GameFlow.startTutorial(8);
                GameFlow.advanceTutorial();
            }
            ProfileData current = GameEngine.current;
            int flags = current.flags;
            // Only when bit 1 is clear and bit 2 is set; bit 2 is cleared first, so screen 31
            // opens once.
            if ((flags & 1) == 0 && (flags & 2) > 0) {
                current.flags = flags & ~2;
                showScreen(31);
            }
        }
    }

 	public static void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Engine.activity.getString(R.string.app_name));
        // Player details go into the body only when the current game is dirty.
        if (GameEngine.current.dirty) { 
        	StringBuilder sb = new StringBuilder(); 
        	TextUtils.appendResource(Engine.activity, R.string.username, sb, ": "); 
        	sb.append(GameEngine.current.state.name);sb.append("\n");
        	TextUtils.appendResource(Engine.activity, R.string.level, sb, ": ");
        	sb.append(GameEngine.current.state.level);sb.append("\n");
        	emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        }
        // Checking for a handler first avoids an exception when no email app is installed.
        if (emailIntent.resolveActivity(Engine.activity.getPackageManager()) != null) Engine.activity.startActivity(emailIntent);
	}
 	
 	public static void shareApp() {
 		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
 	    shareIntent.setType("text/plain");
 	    shareIntent.putExtra(Intent.EXTRA_SUBJECT, Engine.activity.getString(R.string.app_name));
 	    StringBuilder shareBody = new StringBuilder();
 	    String promo = TextUtils.resourceToStringWith(Engine.activity, R.string.promo_text, shareBody, "\n\n");
 	    
 	    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, promo + "https://myket.ir/app/com.example.mpa3");
 	    Engine.activity.startActivity(Intent.createChooser(shareIntent, Engine.activity.getString(R.string.promo_choose)));
	}
	
	public static void advanceLevel(){
		// Steps reload once per 0.2 s up to 4. Subtracting 0.2 carries the leftover time into the
		// next step.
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
	
		
	public static void update () {
		int i, j;
		// Walks backwards so that a sprite removed during this pass does not cause the next one to
		// be skipped.
		for (i=spriteList.size()-1;i>-1;i--) {
			final Sprite current = (Sprite) spriteList.get(i);
			
			// Bit 0x4000 of frameWidth marks a one-shot pulse. alpha serves as the sine phase and
			// runs from 0 to about pi, so the scale swells to 1.15 times the end size and comes
			// back. For example, phase pi/2 gives endX * 1.15.
			if ((current.frameWidth & 0x4000)>0) { // pulse animation
				current.alpha+= Engine.smoothedDelta*20.0f;
				if (current.alpha>3.1416f) {
					current.frameWidth = current.frameWidth & (~0x4000);
					current.alpha=0.0f; 
				}
				float doubleSize = (float)Math.sin(current.alpha);
				current.scaleX=current.uMax+current.uMax*doubleSize*0.15f;
				current.scaleY=current.vMax+current.vMax*doubleSize*0.15f;
				current.updateTransform();
				// Once the pulse ends, a sprite that is still in a fade state gets alpha reset to
				// 1, which means fully shown, because alpha was borrowed as the phase.
				if (((current.frameWidth & 0x4000) == 0) && current.frameIndex > 0)
					current.alpha = 1;
			} else if (current.frameIndex > 0) {
				// frameIndex 1 fades in, 2 fades out and 3 is settled. Both fades run at 9 alpha
				// per unit of smoothedDelta.
				final int state = current.frameIndex;
				if (state == 1) {
					current.alpha+=Engine.smoothedDelta*9.0f;
				} else if (state == 2 && (current.alpha-=Engine.smoothedDelta*9.0f) < 0.0f) {
					// this ends the pass over the sprite list
					if (dragDelta> 0 && dragDelta== current.frameHeight && dispatchAction(current.frameHeight) == 2)
						break;
					// The colour is restored to full before removal unless the sprite is dirty.
					if (!current.dirty) current.shader.lightColor[0]=current.shader.lightColor[1]=current.shader.lightColor[2]=current.shader.lightColor[3]=1.0f;
					removeSprite (current);
					continue;
				}
				if (state == 1 || state == 2) {
					// Clamping at 1 and switching to state 3 stops the fade. Scale is then
					// interpolated from start to end by alpha.
					if (current.alpha>1.0f) { 
						current.alpha=1.0f; 
						current.frameIndex = 3;
					}
					if (current.shader!=backgroundRenderer) {
						current.shader.lightColor[0]=current.alpha;
					}
					else current.shader.lightColor[0]=1.0f;
					current.scaleX = current.uMin + (current.uMax - current.uMin) * current.alpha;
					current.scaleY = current.vMin + (current.vMax - current.vMin) * current.alpha;
					current.updateTransform();
				}
			}

			// Floating text drifts up. Here alpha holds the y limit past which it fades at 3 per
			// unit delta, and the sprite is removed once the colour drops below 0.
			if (current.frameHeight==-10) {
				current.position.y += 0.1f * Engine.smoothedDelta;
				current.updateTransform();
				if (current.position.y> current.alpha) current.shader.lightColor[0]-=Engine.smoothedDelta*3;
				if (current.shader.lightColor[0]<0) removeSprite (current);
			} else if (current.frameHeight == -23) {
				// Shrinks at 2.4 per unit delta down to endY, keeping the width-to-height ratio.
				// Brightness is 1 + (endY - scaleY) * endX. For example, endX 2, endY 0.1 and
				// scaleY 0.3 give 0.6, rising to 1 on arrival.
				float mmmmmm= current.scaleX/current.scaleY;
				current.scaleY -= Engine.smoothedDelta*2.4f;
				
				if (current.scaleY<current.vMax) current.scaleY=current.vMax;
				
				current.scaleX=mmmmmm*current.scaleY;
				current.updateTransform();
				current.shader.lightColor[0]= 1.0f + (current.vMax-current.scaleY)*current.uMax;
			}
			
			// horizontal slide: 0x20 moves right, 0x40 moves to the next slot
			if ((current.zOrder & 0x30) > 0) {
				// The low nibble of zOrder is the slot index. Only bits 0x10 and 0x20 start
				// motion, and without 0x20 the sprite moves left.
				j=current.zOrder & 0x0f;
				final float newVelX ;
				if ((current.zOrder & 0x40) > 0) {
					if ((current.zOrder & 0x20) > 0) j++; else j--;
					newVelX=getSlotOffset(j); 
				} else if ((current.zOrder & 0x20) > 0) newVelX=0.025f;
				else newVelX=-0.025f;
				
				// Moves at 0.7 per unit delta and snaps exactly onto parent x plus the target
				// offset.
				if ((current.zOrder & 0x20) > 0) {
					current.position.x += Engine.smoothedDelta * 0.7f;
					if (current.position.x>current.parent.position.x+newVelX) {
						current.position.x = current.parent.position.x+newVelX;
						if ((current.zOrder & 0x40) > 0) {
							// Clearing 0x30 here stops further motion. The new slot is kept in the
							// low nibble with 0x40.
							current.zOrder = j | 0x40;
							drawPriceIncrease(current, j);
						} else {
							// In non-slot mode, 1 or 2 records which side the slide ended on.
							current.zOrder = 1;
							drawLabelAt(current);
						}
					}
				} else { //left 
					current.position.x -= Engine.smoothedDelta * 0.7f;
					if (current.position.x<current.parent.position.x+newVelX)
					{
						current.position.x = current.parent.position.x+newVelX;
						if ((current.zOrder & 0x40) > 0) {
							current.zOrder = j | 0x40;
							drawPriceIncrease(current, j);
						} else {
							current.zOrder = 2;
							drawLabelAt(current);
						}
					}
				}
				
				current.updateTransform();
			}
		}
		
		// scaleX is reused as elapsed time and scaleY as the duration. When the time is up, the
		// sprite starts fading out and the panel leaves the list. Walking backwards keeps
		// remove(i) safe.
		for (i=capacityPanels.size()-1;i>=0;i--) {
			final Marker panel = (Marker) capacityPanels.get(i);
			panel.scaleX+=Engine.deltaTime;
			if (panel.scaleX> panel.scaleY) {
				panel.sprite.frameIndex = 2;
				capacityPanels.remove(i);
			}
		}
		
		if (backgroundSprite!=null) { // hand hint moving up and down
			// States 1 and 2 bob between startY and endY. States 3 and 4 alternate the click and
			// drag textures, and the old texture is deleted before the new one is loaded.
			switch (backgroundSprite.zOrder) {
			case 1:
				backgroundSprite.position.y +=Engine.smoothedDelta*0.5f;
				if (backgroundSprite.position.y> backgroundSprite.vMax) backgroundSprite.zOrder=2;
				break;
			case 2:
				backgroundSprite.position.y -=Engine.smoothedDelta*0.5f;
				if (backgroundSprite.position.y< backgroundSprite.vMin) 
					backgroundSprite.zOrder=1;
				break;
			case 3:
				backgroundSprite.position.y -=Engine.smoothedDelta*0.5f;
				if (backgroundSprite.position.y< backgroundSprite.vMin) {
					TextureLoader.release(backgroundSprite.shader.getFirst());
					backgroundSprite.shader.replace(0, TextureLoader.loadFromResource(R.raw.tex_hand_drag, false));
					backgroundSprite.zOrder=4;
				}
				break;
			case 4:
				backgroundSprite.position.y +=Engine.smoothedDelta*0.3f;
				if (backgroundSprite.position.y> backgroundSprite.vMax) {
					TextureLoader.release(backgroundSprite.shader.getFirst());
					backgroundSprite.shader.replace(0, TextureLoader.loadFromResource(R.raw.tex_hand_click, false));
					backgroundSprite.zOrder=3;
				}
				break;
			}	
			backgroundSprite.updateTransform();
		}
		final int maxCount = spriteList.size();
		// While any sprite is still fading out, no menu or phase logic runs this frame.
		for (i=0;i<maxCount;i++) if (((Sprite) spriteList.get(i)).frameIndex == 2) return;
		if (GameEngine.current.dirty) {
	  		if (GameRenderer.gameState == 5) {
	    		j=activeItems.size();
	    		for (i=0;i<j;i++) {
	    			final SpriteSlot slot = (SpriteSlot)activeItems.get(i);
	    			if (GameEngine.playerDistance<slot.sprite.cost) {
	    				// The card is redrawn only when the slot crosses the distance threshold,
	    				// not on every frame.
	    				if (!slot.active) {drawUnitCard(slot.left.shader, slot, true); slot.active = true;}
	    			} else {
	    				if (slot.active) { 
	    					drawUnitCard(slot.left.shader, slot, false);
	    					slot.active = false;
	    				}
	    				if (GameEngine.current.state.level==1 && backgroundSprite==null && slot.sprite.count>2 && GameEngine.playerEntity == null && GameEngine.playerState.kind <= 0)
	    					showHandCursor(slot.left, 3);
	    			} 
	    		}				
				if (compact) {
					// Remaining milliseconds in the round, floored at 0. For example, a 60 s round
					// started 45 s ago gives 15000, which is below the 20000 at which the timer
					// card is shown.
					long remaining = GameFlow.roundSeconds * 1000L + ServerProtocol.mapInfo.tick - ServerProtocol.currentClock();
					if (remaining<0) remaining=0;
					if (remaining<20000 && phase==0) {
						offsetY+=Engine.smoothedDelta;
						// offsetY is a half-second tick shared across menus. Subtracting 0.5
						// instead of zeroing keeps the cadence steady.
						if (offsetY>0.5f) {
							offsetY=offsetY-0.5f;
							if (activeCard==null) activeCard = addAnimatedSprite (0.28f, 0.14f, 0f, 0.25f, 0f, 32768, 0, drawTimerCard(null, remaining), true, false);
							else drawTimerCard(activeCard.shader, remaining);
						}
					} else if (activeCard!=null) {
						activeCard.frameIndex = 2;
						activeCard = null;
					}
				}
				switch (phase) {
				case 23: 
					// reload climbs one step every 0.2 s up to 9. The early return lets each step
					// draw and play its sound on its own.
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
		  			// The phase-to-argument mapping is not sequential: 18 maps to 11, 19 to 9 and
		  			// 20 to 10.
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
						// drawMineCard reports a count through a[0]. The same array is reused for
						// the second card.
						final int[] a = new int[1];
						offsetY-=0.5f;
						drawMineCard(friendActor.shader, bannerFont, false, a);
						if (a[0]>0) {
							// A receive button is added only if none with the same type is already
							// showing.
							if (findActorByType(1)==null) {
								if (!ServerProtocol.busy && ServerProtocol.currentClock() - lastSearchTime > 15000L) {
									final Renderer textRenderer = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.receive), 50, 1);
									addAnimatedSprite (0.22f, 0.055f, friendActor.position.x-0.25f, friendActor.position.y-0.045f, -4.0f, 1, 1, textRenderer, true, true);
								}
							}
						}
						drawMineCard(followerActor.shader, bannerFont, true, a);
						if (a[0]>0) {
							if (findActorByType(2)==null) {
								if (!ServerProtocol.busy) {
									final Renderer textRenderer = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(R.string.receive), 50, 1);
									addAnimatedSprite (0.22f, 0.055f, followerActor.position.x-0.25f, followerActor.position.y-0.045f, -4.0f, 1, 2, textRenderer, true, true);
								}
							}
						}
						if (phase==0 && !Engine.activity.paused) {
							// Request 4 goes out at most every 20 s. Otherwise request 24 is sent
							// when the level is above 5.
							if (ServerProtocol.currentClock()-lastFrameTime>20000 && !ServerProtocol.busy) {
								ServerProtocol.requestWithCooldown(4);
								lastFrameTime = ServerProtocol.currentClock();
							} else if (!ServerProtocol.busy && GameEngine.current.state.level>5) {
								ServerProtocol.requestWithCooldown(24);
							}
							final ArrayList events = ServerProtocol.eventList;
							if (!events.isEmpty()) {
								// Only one queued event is shown per half-second tick.
								final PlayerInfo info = (PlayerInfo) events.remove(0);
								j=capacityPanels.size()+50;
								switch (info.score) {
								case 1: showMessage(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.bought, new StringBuilder().append(info.uid).append(" ")), 0xff00ff00); break;
								case 2: showMessage(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.accepted_follow, new StringBuilder().append(info.uid).append(" ")), 0xff00ff00); break;
								case 3: showMessage(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.accepted_friendship, new StringBuilder().append(info.uid).append(" ")), 0xff00ff00); break;
								case 4: showMessage(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.rejected_follow, new StringBuilder().append(info.uid).append(" ")), 0xffff0000); break;
								case 5: showMessage(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.rejected_friendship, new StringBuilder().append(info.uid).append(" ")), 0xffff0000); break;
								case 6: showMessage(j, 5f, TextUtils.resourceToString(Engine.activity, R.string.broke_friendship, new StringBuilder().append(info.uid).append(" ")), 0xffff0000); break;
								case 7: drawPurchaseDialog(Engine.activity.getString(R.string.new_message), info.uid, 1.2f, 0x3c, 0x0, actionButton, 501, null, 0x0, null, 0x0); break;
								case 8: 
									assetLoader = info;
									drawPurchaseDialog(Engine.activity.getString(R.string.new_message), info.uid, 1.2f, 0x3c, 0x0, actionButton, 501, costText, 0x210, null, 0x0);break;
								}
							}
						}
						final Sprite c = findActorByType(-26);
						if (c!=null) 
							renderTournamentImage(c.shader, c);
					}
					break;
				case 4: 
					if (GameRenderer.firstSpareFlag && GameRenderer.secondSpareFlag && phase == 0) {
						
						// The drag is taken as a fraction of screen height, zeroed inside the dead
						// zone and scaled by 1.4. It is clamped so the first item stays at or
						// above 0.16 and the last at or below -0.25.
						float dy = (-GameRenderer.secondPair[0] + GameRenderer.fourthPair[0])/GameRenderer.screenHeight;
						if (dy<GameRenderer.scrollSpeed && dy>-GameRenderer.scrollSpeed) dy=0;
						else dy=dy*1.4f;
	
						if (firstItem.position.y+dy<0.16f) dy=0.16f-firstItem.position.y;
						if (lastItem.position.y+dy>-0.25f) dy=-0.25f-lastItem.position.y;
						moveDraggableSprites(0f, dy);
						final ArrayList entities = GameEngine.entities;
						j=entities.size();
						// Entities shift by the same amount so they stay aligned with the
						// draggable items.
						for (i=0;i<j;i++)
							((UnitView) entities.get(i)).position.y+=dy;
					}
					GameEngine.updateEntities();
					break;
				case 8:
					adjustScroll(animationSlots, 0.45000002f);
					layoutCarousel(animationSlots);
					adjustScroll(activeItems, 0.21f);
					break;
				case 32: 
	  				final ArrayList sl = pendingItems;
	  				adjustScroll(sl, 0.45000002f);
	  				layoutCarousel(sl);
					break;
				case 64: 
					final ArrayList items = activeItems2;
					adjustScroll(items, 0.45000002f);
					layoutCarousel(items);
					offsetY+=Engine.smoothedDelta; 
					if (offsetY>0.5f) {
						offsetY=offsetY-0.5f;
						// Sent only when idle, with no buys pending and no phase running.
						if (!ServerProtocol.busy && buyLog.isEmpty() && phase==0) {
							final ArrayList shops = ServerProtocol.shopList;
							// At most 50 ids are sent, joined by "#", and an empty list is sent as
							// "0". For example, ids 7 and 9 give "&fr_ids=7#9". The follower list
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
			
							final ArrayList fl = ServerProtocol.rewardList;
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
					// cameraAngle works here as a 4 s timer for saving the queue.
					if ((cameraAngle +=Engine.smoothedDelta) > 4.0f) {
						cameraAngle =0;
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
						if (offsetX > GameFlow.dotInterval) {
							StringBuilder m = new StringBuilder(Engine.activity.getString(R.string.finding_opponent));
							offsetX-=GameFlow.dotInterval;
							// Cycles 0 to 4. Case 4 falls through to 3, so request 36 fires once
							// per cycle while "..." is shown. Case 0 shows no dots.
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
								drawBackedLabelCard(c.shader, null, m.toString(), 512, 64, 0xffdddddd, 60, Paint.Align.RIGHT);
						}
					}
					break;
				case 512:
					if (GameRenderer.firstSpareFlag && GameRenderer.secondSpareFlag) {
						// The bound depends on the cursor. For example, cursorPosition 0.35 gives
						// 0.1, so the first item's x cannot exceed 0.1 and the last's cannot go
						// below -0.1.
						final float maxy= 0.1f - (GameRenderer.aspectRatio-0.35f)*0.5f;
						float dx=(GameRenderer.firstPair[0]-GameRenderer.thirdPair[0])/GameRenderer.screenWidth;
						if (dx<GameRenderer.scrollSpeed && dx>-GameRenderer.scrollSpeed) dx=0; else dx=dx*2;
		
						if (firstItem.position.x+dx>maxy) dx=maxy-firstItem.position.x;
						if (lastItem.position.x+dx<-maxy) dx=-maxy-lastItem.position.x;
						moveDraggableSprites(dx, 0f);
					}
					break;
		  		}
	  		}
		}
	}

	/**
	 * Returns the match with the highest index, or null if none matches.
	 */
	public static Sprite findActorByType(int n) {
		final int maxi = spriteList.size()-1;
		int i;
		Sprite current;
		for (i=maxi;i>=0;i--) {
			current = (Sprite) spriteList.get(i);
			if (current.frameHeight==n) return current;
		}
		return null;
	}
	
	public static Renderer getStatusLabel (int reaction) {
		// Bit 1 and bit 2 together take priority. Each label texture is created once and then
		// cached. Neither bit set returns null.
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
						builder.append(String.valueOf(record.sprite.id));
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
		painter.setBitmap(Texture.decodeBitmap(Engine.activity.getResources().openRawResource(resId)));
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
		sprite.uMax = targetScaleX;
		sprite.vMax = targetScaleY;
		// Sprites start at 10% of their target scale, e.g. a target of 0.94 starts at 0.094.
		sprite.scaleX = sprite.uMin = targetScaleX * 0.1F;
		sprite.scaleY = sprite.vMin = targetScaleY * 0.1F;
		sprite.alpha = 0.0F;
		sprite.position.set(x, y, z);
		sprite.visible = true;
		sprite.updateTransform();
		sprite.shader = renderer;
		sprite.frameWidth = frameWidth;
		sprite.frameHeight = frameHeight;
		sprite.frameIndex = 1;
		if(renderer != null) {
			renderer.lightColor[0] = 0.0F;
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

	public static void resetSpriteAt(int id) {
		Sprite sprite = findActorByType(id);
		if(sprite == null) {
			return;
		}

		// Bit 16384 is set along with zero opacity. Actors that are not found are ignored.
		sprite.frameWidth |= 16384;
		sprite.alpha = 0f;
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
				Engine.activity.getString(R.string.ach02), stats.wins, 3, 10, 30, 100, 300, (claimedMask & 992) >> 5,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(0.13500002F, 1041);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.059999973F, -5f, flags, -32,
				buildResultPanel(null, Engine.activity.getString(R.string.trn_wins),
				Engine.activity.getString(R.string.ach03), stats.losses, 10, 50, 200, 1000, 5000,
				(claimedMask & 0x7C00) >> 10, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.059999973F, 1042);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.25499997F, -5f, flags, -33,
				buildResultPanel(null, Engine.activity.getString(R.string.make_forces),
				Engine.activity.getString(R.string.ach04), stats.draws, 100, 1000, 10000, 100000, 1000000,
					(claimedMask & 0xF8000) >> 15, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.25499997F, 1043);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.44999996F, -5f, flags, -34,
				buildResultPanel(null, Engine.activity.getString(R.string.destroying_enemy),
				Engine.activity.getString(R.string.ach05), stats.kills, 100, 1000, 10000, 100000, 1000000,
				(claimedMask & 0x1F00000) >> 20, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.44999996F, 1044);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.645F, -5f, flags, -35,
				buildResultPanel(null, Engine.activity.getString(R.string.wall_info),
				Engine.activity.getString(R.string.ach06), stats.deaths, 5, 10, 20, 40, 80, (claimedMask & 0x3E000000) >> 25,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.645F, 1045);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -0.84F, -5f, flags, -36,
				buildResultPanel(null, Engine.activity.getString(R.string.arsenal_capacity),
				Engine.activity.getString(R.string.ach07), stats.assists, 5, 10, 20, 30, 40, claimedMask2 & 0x1F,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-0.84F, 1046);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -1.035F, -5f, flags, -37,
				buildResultPanel(null, Engine.activity.getString(R.string.bu_capacity),
				Engine.activity.getString(R.string.ach08), stats.streak, 5, 10, 15, 20, 25, (claimedMask2 & 992) >> 5,
				highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-1.035F, 1047);
		}

		UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -1.23F, -5f, flags, -38,
				buildResultPanel(null, Engine.activity.getString(R.string.upgrade_forces),
				Engine.activity.getString(R.string.ach09), stats.gems, 10, 30, 100, 300, 500,
				(claimedMask2 & 0x7C00) >> 10, highlight), true, false);
		if(highlight[0]) {
			UiRenderer.drawReceiveButton(-1.23F, 1048);
		}

		UiRenderer.lastItem = UiRenderer.addAnimatedSprite(0.94F, 0.235F, 0f, -1.425F, -5f, flags, -39,
				buildResultPanel(null, Engine.activity.getString(R.string.sell_forces),
				Engine.activity.getString(R.string.ach10), stats.gold, 10, 100, 1000, 10000, 100000,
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
		sprite.alpha = 0f;
		return;
	}

	// Mode 1 shows the shared row marker under each card, mode 2 a text label with the scaled amount.
	public static void layoutArsenalRows(int mode) {
		SpriteSlot slot;
		int id;
		ArrayList slots = animationSlots;
		int count = slots.size();
		int index = 0;
		while (index < count) {
			slot = (SpriteSlot) slots.get(index);
			Sprite marker = slot.right;
			if (marker != null) {
				// Marker ids from 6500 mark text labels and lower ids mark row markers, so a
				// marker of the wrong kind is retired and rebuilt. With 500 or more slots, mode-1
				// ids reach 6500 and would be taken for labels.
				if (mode == 1 && marker.frameHeight >= 6500 || mode == 2 && marker.frameHeight < 6500) {
					slot.right.frameIndex = 2;
					slot.right = null;
				}
			}

			// Any mode other than 1 is handled as mode 2.
			if(mode == 1) {
				marker = slot.right;
				if(marker == null) {
					id = index + 6000;
					slot.right = UiRenderer.addAnimatedSprite(0.23f, 0.0575f, slot.left.position.x, slot.left.position.y - 0.25f, -2f, 8, id, arsenalRow, false,
							true);
				}
				else {
					// Existing markers are renumbered to index + 6000, so ids follow slot
					// positions after earlier removals.
					marker.frameHeight = index + 6000;
				}
			}
			else {
				marker = slot.right;
				if(marker == null) {
					// The scaled amount is truncated toward zero by the int cast.
					String amountText = String.valueOf(((int)(slot.sprite.price * GameFlow.sellRate)));
					Sprite card = slot.left;
					id = index + 6500;
					slot.right = UiRenderer.addAnimatedSprite(0.23f, 0.0575f, card.position.x, card.position.y - 0.25f, -2f, 8, id, renderButtonTexture(null,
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

		// A new texture is created on every call.
		return GameRenderer.createSprite(TextureLoader.loadFromResource(resId, false), GameRenderer.noLightShader);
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
			SpriteSlot slot = (SpriteSlot) slots.get(i);
			if((slot.sprite.flags & classLevel) == 0) {
				slot.left.frameIndex = 2;
				slot.right.frameIndex = 2;
				slots.remove(i);
			}
		}

		int spareCount = GameEngine.spareList.size();
		if(spareCount == 0 && GameEngine.current.dirty) {
			UiRenderer.showMessage(8, 4f, Engine.activity.getString(R.string.arsenal_is_empty), -43691);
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
				startX = ((SpriteSlot) slots.get(slotCount - 1)).left.position.x + 0.3F + 0.15F;
			}

			// A single spare building is centred at x = 0.
			float cardX = spareCount < 2 ? 0.0F : startX;
			for(int i = 0; i < spareCount; ++i) {
				app.render.Sprite building = (app.render.Sprite) GameEngine.spareList.get(i);
				if((building.flags & classLevel) != 0) {
					// Buildings that already have a card are skipped, so repeated refreshes add no
					// duplicates.
					if(UiRenderer.findUnitByName(slots, building.name, 0) == null) {
						SpriteSlot slot = new SpriteSlot();
						slot.sprite = building;
						slot.left = UiRenderer.addAnimatedSprite(0.3f, 0.6f, cardX, 0.055f, -1f, 8, 0, UiRenderer.drawBuildingCard(null, building), true,
								true);
						slot.right = null;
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

    /**
     * Draws into the bitmap of text when given, otherwise into a new 1024x256 bitmap. A new sprite
     * is returned only in the second case; otherwise the texture of text is refreshed and text
     * itself is returned. flag must have at least one element, and it is always reset first.
     */
    public static Renderer buildResultPanel(Renderer text, String desc, String countdown, int nextRank, int rank4, int rank3, int rank2, int rank1, int unitGoal, int needCount, boolean[] flag) {
        Painter p = new Painter(2);
        if (text == null) {
            p.createBitmap(1024, 256);
        } else {
            p.setBitmap(text.getFirst().getBitmap());
        }
        p.clearBitmap();
        p.drawBitmap2((Bitmap) leaderboardBackground.target, 0, 0, 1024, 256);
        drawFittedText(p, desc, true, 70, 4, Align.RIGHT, 340.0f);
        Painter.setColor(0xFFAAAAAA);
        p.drawText2(desc, 980, 100);
        int divLevel = 1, unitCount;
        flag[0] = false;

        // Bit 16 marks the last tier. Only the bare number is drawn, and flag[0] stays false.
        if((needCount & 16) > 0) {
            Painter.setTextStyle(56, false, 0.0f, Align.CENTER);
            p.drawText2(numberFormat.format(nextRank), 512, 190);
        } else {
            // Bits are tested from high to low, so the highest set bit picks the reward multiplier
            // and the count placed into the countdown text.
            if((needCount & 8) > 0) {
                divLevel = 100;
                unitCount = unitGoal;
            } else if((needCount & 4) > 0) {
                divLevel = 30;
                unitCount = rank1;
            } else if((needCount & 2) > 0) {
                divLevel = 10;
                unitCount = rank2;
            } else if((needCount & 1) > 0) {
                divLevel = 3;
                unitCount = rank3;
            } else {
                unitCount = rank4;
            }

            // Every "-" in the countdown template becomes the chosen count.
            String nStr = countdown.replace("-", String.valueOf(unitCount));
            drawFittedText(p, nStr, false, 40, 4, Align.RIGHT, 600.0f);
            p.drawText2(nStr, 980, 180);
            Painter.setTextStyle(54, true, 0.0f, Align.LEFT);

            Painter.setGreenColor();
            p.drawBitmap2((Bitmap) coinIcon2.target, 450, 60, 50, 50);
            // The reward is the multiplier times the unit. For example, bit 4 set with bit 8 clear
            // shows 30 * rewardUnit.
            p.drawText2(String.valueOf(divLevel * PlatformData.rewardUnit), 500, 100);
            // True when some threshold is reached but its bit in needCount is still clear. The
            // caller gets this through flag[0], and no progress bar is drawn.
            if((nextRank >= rank4 && (needCount & 1) == 0) || (nextRank >= rank3 && (needCount & 2) == 0) || (nextRank >= rank2 && (needCount & 4) == 0) || (nextRank >= rank1 && (needCount & 8) == 0) || (nextRank >= unitGoal && (needCount & 16) == 0)) {
                flag[0] = true;
            }

            else {
                // The innermost (float) cast makes the whole conditional a float, so this divides
                // as float; with all ints it would floor to 0. Thresholds are taken as ascending
                // (rank4, rank3, rank2, rank1, unitGoal), and the first one above nextRank is the
                // divisor. For example, nextRank 15 with rank4 10 and rank3 20 gives 0.75, a bar
                // 207 px wide.
                float progress = nextRank / (nextRank < rank4 ? rank4 : nextRank < rank3 ? rank3 : nextRank < rank2 ? rank2 : nextRank < rank1 ? (float) rank1 : unitGoal);
                Painter.setColor(0xFF606060);
                p.drawRoundRect2(50, 176, 280, 10, 2, 2);
                Painter.setColor(0xFF00FF00);
                p.drawRoundRect2(52, 178, 276 * progress, 6, 2, 2);
                Painter.setTextStyle(50, false, 0.0f, Align.CENTER);
                p.drawOutlinedText(numberFormat.format(nextRank), 190, 180, 4, 0xFF000000, 0xFFDDDDDD);
            }
        }

        // Icon n is lit only when its threshold is reached and the bit of the tier before it is
        // set. The first icon needs only rank4.
        Painter buildIcon = getShapeImage(1);
        if(buildIcon != null) {
            p.drawTintedBitmap((Bitmap)buildIcon.target, 40, 48, 80, 80, nextRank < rank4 ? 0xFF666666 : Painter.paletteColor(16));
            p.drawTintedBitmap((Bitmap)buildIcon.target, 120, 48, 80, 80, nextRank < rank3 || (needCount & 1) <= 0 ? 0xFF666666 : Painter.paletteColor(16));
            p.drawTintedBitmap((Bitmap)buildIcon.target, 200, 48, 80, 80, nextRank < rank2 || (needCount & 2) <= 0 ? 0xFF666666 : Painter.paletteColor(16));
            p.drawTintedBitmap((Bitmap)buildIcon.target, 280, 48, 80, 80, nextRank < rank1 || (needCount & 4) <= 0 ? 0xFF666666 : Painter.paletteColor(16));
            p.drawTintedBitmap((Bitmap)buildIcon.target, 360, 48, 80, 80, nextRank < unitGoal || (needCount & 8) <= 0 ? 0xFF666666 : Painter.paletteColor(16));
        }

        if(text == null) {
            return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap)p.target), GameRenderer.noLightShader);
        } else {
            text.getFirst().refreshTexture();
            return text;
        }
    }

    /**
     * Only ids -15, -14 and -13 are redrawn, with the sizes of the shop, offer and reward lists.
     * Other ids do nothing.
     */
    public static void refreshCounterCard(int cardId) {
        Sprite card = findActorByType(cardId);
        if(card != null) {
            switch(cardId) {
                case -15: {
                    drawBackedLabelCard(card.shader, null, String.valueOf(ServerProtocol.shopList.size()), 256, 64, 0xFFDDDDDD, 50, Align.CENTER);
                    break;
                }
                case -14: {
                    drawBackedLabelCard(card.shader, null, String.valueOf(ServerProtocol.offerList.size()), 256, 64, 0xFFDDDDDD, 50, Align.CENTER);
                    break;
                }
                case -13: {
                    drawBackedLabelCard(card.shader, null, String.valueOf(ServerProtocol.rewardList.size()), 256, 64, 0xFFDDDDDD, 50, Align.CENTER);
                }
            }
        }
    }

    /**
     * An item already in inventory only has its count changed, and its card is redrawn if present.
     * A new item copies srcItem but starts with countDelta, not the source count.
     */
    public static void addItemCount(app.render.Sprite srcItem, int countDelta) {
        ArrayList cardList = animationSlots;
        ArrayList itemList = GameEngine.spareList;
        SpriteSlot card;
        app.render.Sprite item = GameEngine.findByName(itemList, srcItem.name, 0);
        if(item != null) {
            item.count += countDelta;
            card = findUnitByName(cardList, srcItem.name, 0);
            if(card != null) {
                drawBuildingCard(card.left.shader, card.sprite);
            }

            return;
        }

        item = new app.render.Sprite(0);
        item.copyFrom(srcItem);
        item.count = countDelta;
        itemList.add(item);
        // A card is added only when the item flags share a bit with classLevel.
        if((item.flags & classLevel) > 0) {
            float localX;
            if(cardList.size() > 0) {
                card = (SpriteSlot) cardList.get(cardList.size() - 1);
                // The new card goes right of the last one: card width 0.3 plus gap 0.15. For
                // example, a last offset of 0.9 gives 1.35.
                localX = card.left.position.x + 0.3f + 0.15f;
            } else {
                localX = 0.0f;
            }

            card = new SpriteSlot();
            card.sprite = item;
            card.left = addAnimatedSprite(0.3f, 0.6f, localX, 0.055f, -1.0f, 8, 0, drawBuildingCard(null, item), true, true);
            card.right = null;
            cardList.add(card);
            Sprite arsenal = findActorByType(16);
            if(arsenal != null) {
                // Rows are laid out again so the new card takes its place. A low nibble of 2 keeps
                // two rows.
                layoutArsenalRows((arsenal.zOrder & 0xF) == 2 ? 2 : 1);
            }
        }
    }

    /**
     * ps.reload is the number of rows shown: above 0 the rank row, above 1 the destroyed row,
     * above 2 the points row. resultY moves each row down, for example 460 + 120 = 580 for the
     * third row after a rank-up.
     */
    public static void drawRankResult() {
        float resultY = 160;
        UnitStats ps = GameEngine.playerState;
        if (ps.reload > 0) {
            // A positive range means a rank-up, and range is the reward amount shown.
            if (ps.range > 0) {
                canvas.setTextStyle(60, false, 0f, Align.RIGHT);
                canvas.setColor(0xFFFFFFFF);
                canvas.drawText2(
                    TextUtils.resourceToStringWith(Engine.activity, R.string.rank_up, new StringBuilder(), " :"),
                    940, 220);
                canvas.setTextStyle(64, true, 0f, Align.LEFT);
                canvas.setGrayColor();
                canvas.drawText2(GameEngine.getRankName(GameEngine.current.state.level), 400, 220);
                canvas.setTextStyle(64, true, -0.3f, Align.RIGHT);
                canvas.setColor(0xFF00DC00);
                canvas.drawText2(
                    TextUtils.resourceToStringWith(Engine.activity, R.string.reward, new StringBuilder(), " :"),
                    940, 340);
                canvas.setTextStyle(64, false, 0f, Align.LEFT);
                canvas.setGreenColor();
                canvas.drawBitmap2((Bitmap) coinIcon2.target, 402, 298, 48, 48);
                resultY = 460;
                canvas.drawText2(String.valueOf(ps.range), 460, 340);
            }
            else {
                canvas.setTextStyle(60, false, 0f, Align.CENTER);
                canvas.setGrayColor();
                if (GameEngine.current.combo == 0) {
                    drawBadge(canvas, GameEngine.current.state.level, 455, 160, 114, 240);
                    canvas.drawText2(GameEngine.getRankName(GameEngine.current.state.level), 512, 440);
                } else {
                    drawBadge(canvas, GameEngine.current.state.level, 200, 160, 114, 240);
                    canvas.drawText2(GameEngine.getRankName(GameEngine.current.state.level), 257, 440);
                    drawBadge(canvas, GameEngine.current.state.level + 1, 730, 160, 114, 240);
                    canvas.drawText2(GameEngine.getRankName(GameEngine.current.state.level + 1), 787, 440);
                    canvas.drawBitmap2((Bitmap) coinIcon3.target, 432, 280, 160, 40);
                    canvas.setColor(0xFFCCCCCC);
                    canvas.drawText2(Engine.activity.getString(R.string.next), 512, 250);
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
            canvas.drawText2(label, 940, resultY);
            canvas.setTextStyle(64, false, 0f, Align.LEFT);
            canvas.setColor(0xFFE87800);
            canvas.drawText2(String.valueOf(ps.ammo), 120, resultY);
            resultY += 120;
        }
        if (ps.reload > 2) {
            if (GameEngine.current.combo == 0) {
                canvas.setTextStyle(60, false, 0f, Align.RIGHT);
                canvas.setColor(0xFFFFFFFF);
                canvas.drawText2(
                    TextUtils.resourceToStringWith(Engine.activity, R.string.rank_points, new StringBuilder(), " :"),
                    940, resultY);
                canvas.setTextStyle(64, false, 0f, Align.LEFT);
                canvas.setGrayColor();
                canvas.drawText2(numberFormat.format(GameEngine.current.state.score), 120, resultY);
                return;
            }
            // The animated points label is added once. While actor -24 exists, later calls add
            // nothing, so repeated redraws do not stack labels.
            if (findActorByType(-24) == null) {
                int winFlag;
                if (ps.range > 0) {
                    winFlag = ps.bonus;
                } else {
                    winFlag = GameEngine.current.combo;
                }
                StringBuilder builder = new StringBuilder();
                TextUtils.appendResource(Engine.activity, R.string.rank_points, builder, ": ");
                addAnimatedSprite(0.58f, 0.0725f, 0.0f, -0.15f, -7.0f, 1056768, -24,
                    renderProgressTexture(null, builder.append(ps.ammo).append("+ ").toString(), GameEngine.current.state.score, winFlag, 0xFF00FF00), true, false);
            }
        }
    }

    public static void drawLabelAt(Sprite sprite) {
        String labelA, labelB;
        int pixelScale;
        // frameHeight selects the label pair and text size, and zOrder 1 or 2 selects the inactive
        // or active look. Any other value draws nothing.
        switch (sprite.frameHeight) {
            case 16:
                labelA = Engine.activity.getString(R.string.recycle);
                labelB = Engine.activity.getString(R.string.battle);
                pixelScale = 52;
                break;
            case 40:
                labelA = Engine.activity.getString(R.string.closed);
                labelB = Engine.activity.getString(R.string.open_2);
                pixelScale = 54;
                break;
            case 43:
                labelA = Engine.activity.getString(R.string.recycle);
                labelB = Engine.activity.getString(R.string.store_target);
                pixelScale = 48;
                break;
            default:
                return;
        }
        boolean active = true;
        switch (sprite.zOrder) {
            case 1:
                active = false;
                break;
            case 2:
                active = true;
                break;
            default:
                return;
        }
        renderDualLabel(sprite.parent.shader, bottomCanvas, pixelScale, labelA, labelB, active);
    }

    /**
     * Scans the pending list from newest to oldest. Entries match on name and packed state. Kinds
     * 2 and 3 cancel each other, kind 4 overwrites, and other equal kinds add up.
     */
    public static void recordChange(app.render.Sprite target, int changeType, int unitCount) {
        long refState = 0;
        if (target != null) {
            refState = GameEngine.packState(target);
        }
        ArrayList list = buttonList;
        int i = list.size() - 1;
        while (i >= 0) {
            Checkpoint pc = (Checkpoint) list.get(i);
            if (target != null && pc.sprite != null) {
                if (pc.sprite.name.equals(target.name) && refState == GameEngine.packState(pc.sprite)) {
                    if ((changeType == 2 && pc.x == 3) || (changeType == 3 && pc.x == 2)) {
                        // The opposite entry is smaller. It is dropped, and the rest is queued as
                        // a new entry: pending kind 3 of 5 against kind 2 of 8 leaves kind 2 of 3.
                        if (pc.y < unitCount) {
                            unitCount -= pc.y;
                            list.remove(i);
                            break;
                        }
                        // Equal counts reach 0 here and the entry is removed.
                        pc.y -= unitCount;
                        if (pc.y == 0) {
                            list.remove(i);
                        }
                        return;
                    }
                    if (changeType == pc.x) {
                        if (changeType == 4) {
                            pc.y = unitCount;
                            return;
                        }
                        pc.y += unitCount;
                        return;
                    }
                }
            } else if (changeType >= 6 && changeType <= 8) {
                if (pc.x == changeType) {
                    pc.y = unitCount;
                    return;
                }
            }
            i--;
        }
        Checkpoint pc = new Checkpoint();
        pc.sprite = target;
        pc.y = unitCount;
        pc.x = changeType;
        list.add(pc);
    }

    /**
     * Slots outside 1..21 are ignored. The sheet is decoded once on first use.
     */
    public static void drawBadge(Painter canvas, int slot, int destX, int destY, int destW, int destH) {
        if (slot > 21 || slot < 1) {
            return;
        }
        if (badgeSheet == null) {
            badgeSheet = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_badges));
        }
        int s = slot - 1;
        // The sheet is 7 columns by 3 rows with a 73x150 pitch and a 2 px inset. For example, slot
        // 9 gives column 1, row 1, and a source at 75,152.
        canvas.drawBitmapRegion(badgeSheet, ((s % 7) * 73) + 2, ((s / 7) * 150) + 2, 70, 146, destX, destY, destW, destH);
    }
}
