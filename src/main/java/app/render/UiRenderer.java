package app.render;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;

import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.SpriteBatch;
import app.graphics.Texture;
import app.graphics.TextureLoader;
import app.graphics.Vec3;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Static UI helpers that build button, label and popup textures and place their sprites.
 */
public abstract class UiRenderer {
    public static Painter buttonFrame;
    public static Painter coinIcon;
    public static float dragOffsetX;
    public static Painter coinIcon2;
    public static float cameraOffsetY;
    public static Painter goldIcon;
    public static Painter coinIcon3;
    public static Painter titleFont;
    public static Painter bannerFont;
    public static int menuSelection;
    public static Painter backgroundDrawer;
    public static int lastCode;
    public static Painter badgeFrame;
    public static int currentMenu;
    public static Painter bottomCanvas;
    public static int lastMode;
    public static int itemCount;
    public static int lastItemId;
    public static int currentItemId;
    public static int levelIndex;
    public static int selectedIndex;
    public static int layoutMode;
    public static Bitmap backgroundBitmap;
    public static Bitmap battleUnitBackground;
    public static Painter[] canvases;
    public static Renderer actionButton;
    public static Renderer detailImage;
    public static Renderer infoCard;
    public static Renderer emptyCard;
    public static SpriteBatch backgroundScene;
    public static Renderer achievementInfo;
    public static Sprite bgImage;
    public static Renderer arsenalLabel;
    public static Sprite goldGroup;
    public static Renderer armyRankCard;
    public static Sprite gemGroup;
    public static Renderer areaCard;
    public static Sprite levelGroup;
    public static Renderer friendsLabel;
    public static Sprite buttonSprite;
    public static Renderer flagTexture;
    public static Sprite dragItem;
    public static Renderer arrowTexture;
    public static Renderer arsenalRow;
    public static Sprite campSprite;
    public static Renderer hintText;
    public static String pendingText;
    public static BackgroundState background2;
    public static PlayerInfo assetLoader;
    public static Sprite activeCard;
    public static Painter bufferCanvas;
    public static Painter canvas;
    public static boolean compact;
    public static Painter bitmapCanvas;
    public static float touchX;
    public static Painter iconFrame;
    public static float touchY;
    public static Painter backgroundPainter;
    public static final DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    public static Sprite focusedButton = null;
    public static Sprite frameSprite = null;
    public static Sprite hintSprite = null;
    public static Sprite bannerSprite = null;
    public static Sprite friendActor = null;
    public static Sprite followerActor = null;
    public static Sprite firstItem = null;
    public static Sprite lastItem = null;
    public static Sprite activeItem = null;
    public static Sprite centerSprite = null;
    /** The hand-click hint sprite, or null when none is shown. */
    public static Sprite backgroundSprite = null;
    public static Painter cornerFrame = null;
    public static Bitmap badgeSheet = null;
    public static Painter bottomBarSprite = null;
    public static Painter frameSheet = null;
    public static Painter circleImage = null;
    public static Painter octagonImage = null;
    public static Painter backgroundTexture = null;
    public static Painter overlayImage = null;
    public static Bitmap cachedBitmap = null;
    public static Renderer cardCache = null;
    public static Renderer badgeImage = null;
    public static Renderer cityCard = null;
    public static Renderer costText = null;
    public static Renderer backButtonWidget = null;
    public static Renderer cancelButton = null;
    public static final BackgroundState buttonManager = new BackgroundState();
    public static boolean animEnabled = true;
    public static boolean debugMode = false;
    public static boolean autoScroll = false;
    public static float offsetX = 0.0F;
    public static float offsetY = 0.0F;
    public static int phase = 0;
    public static int frameCounter = 0;
    public static int currentSlotValue = 0;
    public static int maxLevel = 0;
    public static int classLevel = 0;
    public static long lastSearchTime = 0L;
    public static long lastFrameTime = 0L;
    public static final ArrayList spriteList = new ArrayList<>();
    public static final ArrayList buttonList = new ArrayList<>();
    public static final ArrayList outlinedIconSprites = new ArrayList<>();
    public static final ArrayList buyLog = new ArrayList<>();
    public static final ArrayList animationSlots = new ArrayList<>();
    public static final ArrayList activeItems = new ArrayList<>();
    public static final ArrayList pendingItems = new ArrayList<>();
    public static final ArrayList capacityPanels = new ArrayList<>();

    public static void spreadItems(int pass) {
        // Half the viewport width, less one item width and the gap, caps how far left the first
        // item starts. With viewportWidth 2.0 that cap is (2.0 - 0.21) * 0.5 = 0.895.
        float bFrags = (GameRenderer.viewportWidth - 0.19F - 0.02F) * 0.5F;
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
            addEffect((Unit) GameEngine.sparkList.get(i), offset, pass);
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
                x = (0.2F - (GameRenderer.viewportWidth * 0.5F));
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
        boolean loop = GameRenderer.lowQuality;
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
                int level = GameEngine.current.profile.level;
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
                        mBtnTex3 = (state.flags & 0xf) == 2 && GameEngine.indexOfById(state.id, ServerProtocol.shopList) == -1
                                ? renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.request_friendship), 44,
                                1) : null;
                        if (GameEngine.indexOfById(background2.id, ServerProtocol.rewardList) == -1
                                && GameEngine.indexOfById(background2.id, ServerProtocol.shopList) == -1) {
                            // The upper bits pick the follow button: 1 gives "follow", 2 gives
                            // "request follow", any other value gives none. Either button needs
                            // the id absent from both the reward and the shop list.
                            int followMode = background2.flags >> 4;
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
            boolean lowQuality = GameRenderer.lowQuality;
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
        boolean lowQuality = GameRenderer.lowQuality;
        Renderer divider = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_line, false), GameRenderer.noLightShader);
        Unit weapon = new Unit(0);
        GameEngine.leftSide.setup(GameEngine.current.profile, false);
        // Shared label textures like this one are built once and reused by every row and by later
        // calls.
        if (badgeImage == null) {
            badgeImage = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.send_to_arsenal), 38, 1);
        }
        float gY = cameraOffsetY;
        Vec3 camDir = GameRenderer.burstParticles.bounds;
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
                bitmap.drawText2(NumberText.format(item.classType), 336.0F, 50.0F);
                Painter.setColor(-3355444);
                sb = new StringBuilder();
                bitmap.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.total_level, sb, ":"), 200.0F, 50.0F);
                Painter.setColor(-16711936);
                bitmap.drawText2(String.valueOf(item.totalLevel), 140.0F, 50.0F);
                Painter.setColor(-3355444);
                sb = new StringBuilder();
                bitmap.drawText2(TextUtils.resourceToStringWith(Engine.activity, com.novinsheed.mpa3.R.string.housing_space, sb, ":"), 86.0F, 50.0F);
                Painter.setColor(-16711936);
                bitmap.drawText2(String.valueOf(item.housing), 20.0F, 50.0F);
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
                if (item.totalLevel >= GameFlow.storeMinLevel) {
                    if (cityCard == null) {
                        cityCard = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.send_to_store), 38, 1);
                    }
                    addAnimatedSprite(0.3F, 0.075F, -0.42F, gY3, -3.0F, 131076, listSz0 + 9100, cityCard, false, false);
                }
            } else {
                // Unavailable items get frameHeight 1 on the preview unit before it is spawned.
                weapon.frameHeight = 1;
                addAnimatedSprite(0.3F, 0.075F, 0.22F, gY3, -3.0F, 131076, 0,
                        renderTextTexture(null, null, Engine.activity.getString(com.novinsheed.mpa3.R.string.buy_now), 256, 64, -16724992, 44, Paint.Align.CENTER), true, false);
                addAnimatedSprite(0.3F, 0.075F, -0.1F, gY3, -3.0F, 131076, listSz0 + 9200,
                        renderButtonTexture(null, backgroundPainter, numFmt.format(item.price), 60, 3), true, false);
            }
            // The last flag is false only for the final row's divider.
            addAnimatedSprite(1.0F, 0.01F, -0.1F, gY, -3.0F, 131076, 0, divider, listSz0 != listSzPick - 1, false);
            GameEngine.spawnEntity(true, 0.59999996F, 0.0F, GameEngine.current.profile.faction, 0, weapon).setPosition(gY - 0.12F, 1.0F);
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
        boolean lowQuality = GameRenderer.lowQuality;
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
        battleUnitBackground = Texture.decodeBitmap(in);
        lastFrameTime = ServerProtocol.getCurrentTimeMillis();
        flagTexture = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.upgrade), 50, 1);
        arrowTexture = GameRenderer.createSprite(TextureLoader.loadFromResource(com.novinsheed.mpa3.R.raw.tex_upgrade_arrow, false), GameRenderer.noLightShader);
        arsenalRow = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.goto_battle), 44, 1);
        hintText = renderButtonTexture(null, backgroundPainter, Engine.activity.getString(com.novinsheed.mpa3.R.string.rewards), 48, 1);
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
}
