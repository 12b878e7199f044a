package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.Texture;
import app.graphics.TextureLoader;
import app.graphics.Vec3;

import com.novinsheed.mpa3.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public abstract class UiRenderer {
    public static Painter headerPainter;
    public static float searchTimer;
    public static Painter titlePainter;
    public static Painter coinFont;
    public static Painter cardPainter;
    public static Painter levelBadge;
    public static int layoutMode;
    public static int selectedIndex;
    public static int lastCode;
    public static Painter[] painters;
    public static Renderer iconRenderer;
    public static Renderer labelRenderer;
    public static Renderer backButtonWidget;
    public static Renderer arrowTexture;
    public static Assets assetLoader;
    public static Sprite focusSprite;
    public static Painter yellowFont;
    public static Painter labelFont;
    public static Painter backgroundPainter;
    public static final DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    public static Sprite bannerSprite = null;
    public static Sprite goldGroup = null;
    public static Sprite gemGroup = null;
    public static Sprite levelGroup = null;
    public static Sprite friendActor = null;
    public static Sprite followerActor = null;
    public static Sprite firstItem = null;
    public static Sprite lastItem = null;
    public static Painter backgroundTexture = null;
    public static Painter bannerFont = null;
    public static Painter titleFont = null;
    public static Bitmap bufferBitmap = null;
    public static final ItemData buttonManager = new ItemData();
    public static boolean needsRefresh = true;
    public static float scrollOffset = 0.0F;
    public static int currentMenu = 0;
    public static long lastFrameTime = 0L;
    public static long lastUpdateTime = 0L;
    public static final ArrayList activeItems = new ArrayList<>();
    public static final ArrayList pendingItems = new ArrayList<>();
    public static final ArrayList activeItems2 = new ArrayList<>();
    public static final ArrayList removedItems = new ArrayList<>();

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
                addAnimatedSprite(0.45F, 0.45F, -(Textures.screenWidth * 0.5F) + 0.225F + 0.1F, 0.0F, -3.0F, menuType, -2,
                        renderStyleTexture(null, Game.player.profile, 256), true, false);
                float slotX = Textures.screenWidth * 0.5F - 0.15F;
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
                        slotX = Textures.screenWidth * 0.5F - 0.15F;
                        slotY -= 0.125F;
                    }
                }
                refreshStyleSlots();
                addAnimatedSprite(0.125F, 0.125F, 0.0F, 0.0F, -4.0F, menuType, -3,
                        Textures.makeRenderer(TextureLoader.loadFromResource(R.raw.tex_selection_frame, false),
                                Textures.filterMode), true, false);
                selectStyleSlot(Game.player.profile.slot + 100);
                // Four colour labels, each 0.3 wide, stepping 0.31 left so that 0.01 separates
                // neighbours.
                float labelX = Textures.screenWidth * 0.5F - 0.15F;
                addAnimatedSprite(0.3F, 0.075F, labelX, 0.3F, -3.0F, menuType, 6, createColorLabel(1), true, false);
                float labelX2 = labelX - 0.31F;
                addAnimatedSprite(0.3F, 0.075F, labelX2, 0.3F, -3.0F, menuType, 7, createColorLabel(2), true, false);
                float labelX3 = labelX2 - 0.31F;
                addAnimatedSprite(0.3F, 0.075F, labelX3, 0.3F, -3.0F, menuType, 8, createColorLabel(3), true, false);
                addAnimatedSprite(0.3F, 0.075F, labelX3 - 0.31F, 0.3F, -3.0F, menuType, 69, createColorLabel(4), true,
                        false);
                if ((GameFlow.featureFlags & 2) > 0) {
                    addAnimatedSprite(0.4F, 0.1F, Textures.screenWidth * 0.5F - 0.4F, -0.25F, -3.0F, menuType, 9,
                            drawShapeCard(), true, false);
                }
                // Bottom row of three buttons at x -0.35, 0 and 0.35, y -0.42. The same row layout
                // is used by the profile menu.
                addAnimatedSprite(0.32F, 0.08F, -0.35F, -0.42F, -3.0F, menuType, 10, backButtonWidget, false, false);
                addAnimatedSprite(0.32F, 0.08F, 0.0F, -0.42F, -3.0F, menuType, 11,
                        buildTextTexture(null, backgroundPainter, Engine.activity.getString(R.string.random), 50, 1),
                        true, false);
                addAnimatedSprite(0.32F, 0.08F, 0.35F, -0.42F, -3.0F, menuType, 12,
                        buildTextTexture(null, backgroundPainter, Engine.activity.getString(R.string.apply), 50, 1),
                        true, false);
                return;
            }
            if (menuType != 4) {
                if (menuType != 8) {
                    if (menuType == 16) {
                        // The label column's right edge sits 0.05 inside the screen's right edge.
                        // Each next widget in a row steps 0.512 left: half of 0.32 plus half of
                        // 0.64 is 0.48, plus a 0.032 gap.
                        float labelX = (Textures.screenWidth - 0.32F) * 0.5F - 0.05F;
                        StringBuilder builder = new StringBuilder();
                        String usernameLabel = TextUtil.resourceLabel(Engine.activity, R.string.username, builder,
                                " : ");
                        Paint.Align align = Paint.Align.LEFT;
                        addAnimatedSprite(0.32F, 0.08F, labelX, 0.33F, -3.0F, menuType, 0,
                                renderTextTexture(null, null, usernameLabel, 256, 64, -740278, 42, align), true, false);
                        float nameX = labelX - 0.512F;
                        PlayerState player = Game.player;
                        // The stored name is shown only when flag bit 8 is set, otherwise the
                        // localized placeholder.
                        String name = (player.flags & 8) > 0 ? player.profile.name
                                : Engine.activity.getString(R.string.no_name);
                        Paint.Align centerAlign = Paint.Align.CENTER;
                        addAnimatedSprite(0.64F, 0.08F, nameX, 0.33F, -3.0F, menuType, -11,
                                renderTextTexture(null, null, name, 512, 64, -2236963, 44, centerAlign), true, false);
                        float buttonX = nameX - 0.512F;
                        int flags = Game.player.flags;
                        int hasName = flags & 8;
                        // The set button shows when there is no name, and the change button only
                        // when there is a name and bit 0x10 is clear. With both bits set, no
                        // button is added.
                        if (hasName == 0) {
                            addAnimatedSprite(0.32F, 0.08F, buttonX, 0.33F, -3.0F, menuType, 27,
                                    buildTextTexture(null, backgroundPainter,
                                            Engine.activity.getString(R.string.set_username), 44, 1), true, false);
                        } else if (hasName > 0 && (flags & 0x10) == 0) {
                            addAnimatedSprite(0.32F, 0.08F, buttonX, 0.33F, -3.0F, menuType, 27,
                                    buildTextTexture(null, backgroundPainter,
                                            Engine.activity.getString(R.string.change_username), 44, 1), true, false);
                        }
                        float followingsX = (Textures.screenWidth - 0.32F) * 0.5F - 0.05F;
                        StringBuilder followingsBuilder = new StringBuilder();
                        addAnimatedSprite(0.32F, 0.08F, followingsX, 0.16000001F, -3.0F, menuType, 0,
                                renderTextTexture(null, null, TextUtil.resourceLabel(Engine.activity,
                                        R.string.followings, followingsBuilder, " : "), 256, 64, -740278, 42, align),
                                true, false);
                        // Neighbouring 0.32-wide widgets step 0.352, which is their width plus a
                        // 0.032 gap. The rows sit 0.17 apart, at y 0.33, 0.16, -0.01 and -0.18.
                        float followingsCountX = followingsX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, followingsCountX, 0.16000001F, -3.0F, menuType, -13,
                                renderTextTexture(null, null, String.valueOf(Social.followings.size()), 256, 64,
                                        -2236963, 50, centerAlign), true, false);
                        // showButton's renderer is reused by the followers and friends "show"
                        // buttons, so this sprite must be created before them.
                        Sprite showButton = addAnimatedSprite(0.32F, 0.08F, followingsCountX - 0.352F, 0.16000001F,
                                -3.0F, menuType, 28, buildTextTexture(null, backgroundPainter,
                                        Engine.activity.getString(R.string.show), 50, 1), false, false);
                        float followersX = (Textures.screenWidth - 0.32F) * 0.5F - 0.05F;
                        StringBuilder followersBuilder = new StringBuilder();
                        addAnimatedSprite(0.32F, 0.08F, followersX, -0.00999999F, -3.0F, menuType, 0,
                                renderTextTexture(null, null, TextUtil.resourceLabel(Engine.activity,
                                        R.string.followers, followersBuilder, " : "), 256, 64, -740278, 42, align),
                                true, false);
                        float followersCountX = followersX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, followersCountX, -0.00999999F, -3.0F, menuType, -14,
                                renderTextTexture(null, null, String.valueOf(Social.followers.size()), 256, 64,
                                        -2236963, 50, centerAlign), true, false);
                        float followersShowX = followersCountX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, followersShowX, -0.00999999F, -3.0F, menuType, 30,
                                showButton.shader, false, false);
                        // requestsButton's renderer is reused by the friend-requests button, so it
                        // must be created first.
                        Sprite requestsButton = addAnimatedSprite(0.32F, 0.08F, followersShowX - 0.352F,
                                -0.00999999F, -3.0F, menuType, 32, buildTextTexture(null, backgroundPainter,
                                        Engine.activity.getString(R.string.requests), 44, 1), true, false);
                        // The badge is added only while requests are pending.
                        if (!Social.followRequests.isEmpty()) {
                            addBadge(requestsButton, -0.1424F, 0.038399998F, -17);
                        }
                        float friendsX = (Textures.screenWidth - 0.32F) * 0.5F - 0.05F;
                        StringBuilder friendsBuilder = new StringBuilder();
                        addAnimatedSprite(0.32F, 0.08F, friendsX, -0.17999999F, -3.0F, menuType, 0,
                                renderTextTexture(null, null, TextUtil.resourceLabel(Engine.activity,
                                        R.string.friends, friendsBuilder, " : "), 256, 64, -740278, 42, align),
                                true, false);
                        float friendsCountX = friendsX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, friendsCountX, -0.17999999F, -3.0F, menuType, -15,
                                renderTextTexture(null, null, String.valueOf(Social.friends.size()), 256, 64,
                                        -2236963, 50, centerAlign), true, false);
                        float friendsShowX = friendsCountX - 0.352F;
                        addAnimatedSprite(0.32F, 0.08F, friendsShowX, -0.17999999F, -3.0F, menuType, 35,
                                showButton.shader, true, false);
                        Sprite friendRequestsButton = addAnimatedSprite(0.32F, 0.08F, friendsShowX - 0.352F,
                                -0.17999999F, -3.0F, menuType, 36, requestsButton.shader, true, false);
                        if (!Social.friendRequests.isEmpty()) {
                            addBadge(friendRequestsButton, -0.1424F, 0.038399998F, -18);
                        }
                        addAnimatedSprite(0.32F, 0.08F, 0.35F, -0.42F, -3.0F, menuType, 23,
                                buildTextTexture(null, backgroundPainter,
                                        Engine.activity.getString(R.string.settings), 50, 1), true, false);
                        addAnimatedSprite(0.32F, 0.08F, 0.0F, -0.42F, -3.0F, menuType, 37,
                                buildTextTexture(null, backgroundPainter, Engine.activity.getString(R.string.help), 50,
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
                                    buildTextTexture(null, backgroundPainter,
                                            Engine.activity.getString(R.string.followings), 40, 1), true, false);
                            addOrUpdateLabel(10, 2.0F, Engine.activity.getString(R.string.friends_store), -16724992);
                            return;
                        }
                        if (menuType == 128) {
                            // selectedIndex must be a valid index into Game.itemRows before this
                            // menu is built.
                            ItemRow ir = (ItemRow) Game.itemRows.get(selectedIndex);
                            BuildingSlot bs = new BuildingSlot(0);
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
                            if (ir.level > 3) {
                                addAnimatedSprite(0.07F, 0.07F, 0.31F, arrowY + -0.05F, -4.0F, 128, 55, arrowTexture,
                                        false, false);
                            }
                            // bs must be filled from the row before it is handed to spawnEntity.
                            ir.fillSlot(bs);
                            Game.spawnEntity(true, -0.5F, 0.0F, Game.player.profile.unitType, 0, bs)
                                    .setOffset(-0.35F, 2.0F);
                            // The tutorial moves on only when the highlight equals 9300. The
                            // highlight is reset before the next tutorial starts and advances.
                            if (GameFlow.tutorialHighlight == 9300) {
                                resetHighlight();
                                GameFlow.startTutorial(10);
                                GameFlow.advanceTutorial();
                            }
                            // Half of 0.32 plus 0.16 puts the button's left edge 0.16 inside the
                            // screen's left edge. Menu 4 uses the same placement.
                            addAnimatedSprite(0.32F, 0.08F, 0.32F - Textures.screenWidth * 0.5F, -0.42F, -4.0F,
                                    menuType, 51, backButtonWidget, false, false);
                            return;
                        }
                        if (menuType == 256) {
                            addAnimatedSprite(0.6F, 0.075F, 0.0F, 0.0F, -3.0F, menuType | 0x100000, -27,
                                    renderTextTexture(null, null, Engine.activity.getString(R.string.finding_opponent),
                                            512, 64, -2236963, 60, Paint.Align.RIGHT), true, false);
                            addAnimatedSprite(0.32F, 0.08F, 0.0F, -0.2F, -3.0F, menuType, 60, backButtonWidget, false,
                                    false);
                            // Both are zeroed so each search starts from a fresh timer and code.
                            lastCode = 0;
                            searchTimer = 0.0F;
                            return;
                        }
                        if (menuType == 512) {
                            loadBitmaps();
                            // The first card's left edge sits 0.1 inside the screen's left edge.
                            // Cards step 0.38 right, which is 0.35 wide plus a 0.03 gap. Each buy
                            // button sits 0.29 below its card's centre.
                            float productX = 0.1F - (Textures.screenWidth - 0.35F) * 0.5F;
                            // One text texture is shared by every buy button in the row.
                            Renderer buyTex = buildTextTexture(null, backgroundPainter,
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
                        int unitCount = Game.storeList.size();
                        // An empty store shows only the label and returns before the toggle state
                        // is applied.
                        if (unitCount == 0) {
                            addOrUpdateLabel(8, 4.0F, Engine.activity.getString(R.string.store_is_empty), -43691);
                            return;
                        }
                        // With one card it is centred at 0. With more, the row starts at
                        // -unitCount*0.45-0.2. For example, 3 units start at -1.55, then -1.10 and
                        // -0.65. An empty store has already returned above.
                        float cardX = unitCount < 2 ? 0.0F : -unitCount * 0.45000002F - 0.2F;
                        for (int index = 0; index < unitCount; index++) {
                            BuildingSlot bs2 = (BuildingSlot) Game.storeList.get(index);
                            ArrayList list = activeItems2;
                            // Units whose name already has an entry in activeItems2 get no new
                            // card, and cardX does not advance, so skipped units leave no gap. The
                            // list is not cleared here, so a unit keeps its single card across
                            // rebuilds.
                            if (findUnitByName(list, bs2.name, 0) == null) {
                                Effect e = new Effect();
                                e.slot = bs2;
                                e.sprite = addAnimatedSprite(0.3F, 0.6F, cardX, 0.055F, -1.0F, 32, 0,
                                        drawBuildingCard(null, bs2), true, true);
                                e.extra = null;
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
                    buildBattleButtons();
                    buildFooter(menuType);
                    // Offers the load button when there is no save. Otherwise it continues the
                    // tutorial when the highlight is 14.
                    if (!Game.player.hasSave) {
                        addAnimatedSprite(0.36F, 0.09F, 0.0F, 0.2F, -3.0F, menuType, 72,
                                buildTextTexture(null, backgroundPainter,
                                        Engine.activity.getString(R.string.load_prev_game), 44, 1), true, false);
                    } else if (GameFlow.tutorialHighlight == 14) {
                        resetHighlight();
                        GameFlow.startTutorial(6);
                        GameFlow.advanceTutorial();
                    }
                    if ((GameFlow.featureFlags & 1) > 0) {
                        PlayerState player = Game.player;
                        int level = player.profile.level;
                        // The two popups chain: at level 30 with neither bit set, the level-20
                        // popup fires first and sets 4, and the next build fires the level-30 one.
                        // Bit 2 suppresses both, and levels above 50 get neither.
                        if (level <= 50) {
                            if (level >= 20 && (player.achievements & 6) == 0) {
                                showScreen(39);
                                PlayerState playerState = Game.player;
                                playerState.achievements |= 4;
                                playerState.saveProfile();
                                return;
                            }
                            if (level >= 30 && (player.achievements & 0xa) == 0) {
                                showScreen(39);
                                PlayerState playerState = Game.player;
                                playerState.achievements |= 8;
                                playerState.saveProfile();
                                return;
                            }
                        }
                    }
                }
            } else {
                prepareScreen();
                addAnimatedSprite(0.32F, 0.08F, 0.32F - Textures.screenWidth * 0.5F, -0.42F, -4.0F, menuType, 50,
                        backButtonWidget, false, false);
                int highlight = GameFlow.tutorialHighlight;
                if (highlight == 13) {
                    // Picks tutorial 3 while achievement bit 0x10 is clear, and 9 once it is set.
                    GameFlow.startTutorial((Game.player.achievements & 0x10) == 0 ? 3 : 9);
                    GameFlow.advanceTutorial();
                    return;
                }
                if (highlight == 51) {
                    resetHighlight();
                    GameFlow.startTutorial(15);
                    GameFlow.advanceTutorial();
                    PlayerState playerState = Game.player;
                    // Setting 0x20 here stops the main menu from starting tutorial 8 again.
                    playerState.achievements |= 0x20;
                    playerState.saveProfile();
                    return;
                }
            }
        } else {
            // bannerSprite must already exist when the main menu is built.
            bannerSprite.visible = true;
            // The gem box's right edge sits 0.02 inside the screen's right edge. The gold box sits
            // one width plus 0.02 further left.
            float gemX = (Textures.screenWidth - 0.28F) * 0.5F - 0.02F;
            Sprite gold = goldGroup;
            NumberFormat format = numberFormat;
            // The gold, gem and level sprites are built only while null, so they persist across
            // rebuilds of this menu. The values drawn here are not refreshed.
            if (gold == null) {
                goldGroup = addAnimatedSprite(0.28F, 0.07F, gemX - 0.28F - 0.02F, 0.45F, -3.0F, 0, 0,
                        buildTextTexture(null, coinFont, format.format(Game.player.gold), 60, 2), true, false);
            }
            if (gemGroup == null) {
                gemGroup = addAnimatedSprite(0.28F, 0.07F, gemX, 0.45F, -3.0F, 0, 0,
                        buildTextTexture(null, coinFont, format.format(Game.player.gems), 60, 3), true, false);
            }
            if (levelGroup == null) {
                float levelX = (0.44F - Textures.screenWidth) * 0.5F + 0.05F;
                Painter label = new Painter(2);
                label.createBitmap(256, 64);
                Painter bar = loadImage(R.raw.img_level_bar);
                label.clearBitmap();
                PlayerState player = Game.player;
                // The fill width is scaled to the 188-pixel bar. For example, health 50 of 200
                // gives 47 pixels.
                float progress = (float) player.health / player.maxHealth * 188.0F;
                label.drawTintedBitmap(Textures.barTexture.getBitmap(), 62, 5, (int) progress, 38, -16716288);
                label.drawBitmap2((Bitmap) bar.target, 62, 4, 194, 44);
                label.drawBitmap2((Bitmap) levelBadge.target, 0, 0, 64, 64);
                String level = String.valueOf(Game.player.profile.rank);
                drawFittedText(label, level, false, 34, 2, Paint.Align.CENTER, 50.0F);
                Painter.setColor(-1);
                label.drawText2(level, 32.0F, 40.0F);
                // Recycled only after its bitmap has been drawn into the label.
                bar.recycleBitmap();
                levelGroup = addAnimatedSprite(0.44F, 0.11F, levelX, 0.44F, -3.0F, 0, 0,
                        Textures.makeRenderer(TextureLoader.createFromBitmap((Bitmap) label.target),
                                Textures.filterMode), true, false);
            }
            float scaledWidth = Textures.screenWidth * 0.23F;
            // Column offset is 23% of screen width, but never below 0.413. For example, width 1.6
            // gives 0.368, which is raised to 0.413, while width 2.0 gives 0.46.
            float columnX = scaledWidth < 0.413F ? 0.413F : scaledWidth;
            Painter bgBar = loadRawImage(R.raw.tex_bg_512_256);
            addAnimatedSprite(0.1F, 0.1F, -0.065F, 0.44F, -3.0F, menuType, 70,
                    Textures.makeRenderer(TextureLoader.loadFromResource(R.raw.tex_menu, false), Textures.filterMode),
                    true, false);
            addAnimatedSprite(0.1F, 0.1F, 0.065F, 0.44F, -3.0F, menuType, 71,
                    Textures.makeRenderer(TextureLoader.loadFromResource(R.raw.tex_gstore, false), Textures.filterMode),
                    true, false);
            float leftX = -columnX;
            Sprite bar4 = addAnimatedSprite(0.82F, 0.41F, leftX, 0.19F, -3.0F, menuType | 0x100000, -12,
                    drawMenuCard(null, bgBar), true, false);
            // Recycled only after drawMenuCard has used it.
            bgBar.recycleBitmap();
            Vec3 cardPos = bar4.position;
            addAnimatedSprite(0.08F, 0.16F, cardPos.x + 0.3F, cardPos.y + 0.03F, -4.0F, menuType, 20, buildSideTab(),
                    true, false);
            addAnimatedSprite(0.1F, 0.1F, cardPos.x, cardPos.y - 0.11F, -4.0F, menuType, 13,
                    Textures.makeRenderer(TextureLoader.loadFromResource(R.raw.tex_factory, false),
                            Textures.filterMode), true, false);
            addAnimatedSprite(0.09F, 0.09F, cardPos.x + 0.14F, cardPos.y - 0.12F, -4.0F, menuType, 66,
                    Textures.makeRenderer(TextureLoader.loadFromResource(R.raw.tex_camp, false), Textures.filterMode),
                    true, false);
            addAnimatedSprite(0.08F, 0.08F, cardPos.x + 0.28F, cardPos.y - 0.12F, -4.0F, menuType, 67,
                    Textures.makeRenderer(TextureLoader.loadFromResource(R.raw.tex_ach, false), Textures.filterMode),
                    true, false);
            if ((GameFlow.featureFlags & 4) > 0) {
                addAnimatedSprite(0.09F, 0.09F, cardPos.x - 0.14F, cardPos.y - 0.12F, -4.0F, menuType, 21,
                        Textures.makeRenderer(TextureLoader.loadFromResource(R.raw.tex_social, false),
                                Textures.filterMode), true, false);
                addAnimatedSprite(0.085F, 0.085F, cardPos.x - 0.28F, cardPos.y - 0.12F, -4.0F, menuType, 38,
                        Textures.makeRenderer(TextureLoader.loadFromResource(R.raw.tex_store, false),
                                Textures.filterMode), true, false);
            }
            addAnimatedSprite(0.15F, 0.15F, cardPos.x - 0.26F, cardPos.y + 0.04F, -4.0F, menuType, 5,
                    renderStyleTexture(null, Game.player.profile, 128), true, false);
            friendActor = addAnimatedSprite(0.82F, 0.21319999F, columnX, 0.25F, -3.0F, menuType, 0,
                    renderProgressTexture(null, cardPainter, false, null), true, false);
            if (Game.player.rating < GameFlow.ratingLimit) {
                addAnimatedSprite(0.09F, 0.09F, columnX, friendActor.position.y - 0.015F, -4.0F, menuType, 3,
                        arrowTexture, false, false);
            }
            followerActor = addAnimatedSprite(0.82F, 0.21319999F, columnX, 0.0F, -3.0F, menuType, 0,
                    renderProgressTexture(null, cardPainter, true, null), true, false);
            if (Game.player.stars < GameFlow.starLimit) {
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
            if (Game.player.profile.level > GameFlow.levelCount) {
                String text = Engine.activity.getString(R.string.finished);
                Painter.paint.setStyle(Paint.Style.FILL);
                canvas.drawText(text, 256.0F, 130.0F, Painter.paint);
            } else {
                String text2 = Engine.activity.getString(R.string.sp);
                Painter.paint.setStyle(Paint.Style.FILL);
                canvas.drawText(text2, 130.0F, 130.0F, Painter.paint);
            }
            Sprite bar7 = addAnimatedSprite(0.82F, 0.41F, columnX, -0.3F, -3.0F, menuType, 0,
                    Textures.makeRenderer(TextureLoader.createFromBitmap(sidebarTarget), Textures.filterMode), true,
                    false);
            // The battle button is added only while a level remains. Its text is the battle label
            // followed by the current level.
            if (Game.player.profile.level <= GameFlow.levelCount) {
                Painter spButton = loadImage(R.raw.img_sp_button);
                Vec3 pos = bar7.position;
                float x8 = 0.17F + pos.x;
                float y2 = pos.y;
                StringBuilder sb = new StringBuilder();
                TextUtil.appendResource(Engine.activity, R.string.battle, sb, " ");
                addAnimatedSprite(0.32F, 0.16F, x8, y2, -4.0F, menuType, 14,
                        buildTextTexture(null, spButton, sb.append(Game.player.profile.level).toString(), 60, 6), true,
                        false);
                // Recycled after buildTextTexture has drawn from it.
                spButton.recycleBitmap();
            }
            Sprite bar8 = addAnimatedSprite(0.82F, 0.41F, leftX, -0.24F, -3.0F, menuType, -26, null, true, false);
            // The sprite is created first because renderTournamentImage takes the sprite itself.
            bar8.shader = renderTournamentImage(null, bar8);
            PlayerState playerState = Game.player;
            int achievements = playerState.achievements;
            int tutorialDone = achievements & 0x10;
            // Tutorial 2, or 5 at highlight 50, runs until bit 0x10 is set while below level 3.
            // After that, tutorial 8 runs until bit 0x20 is set while below level 4.
            if (tutorialDone == 0 && playerState.profile.level < 3) {
                GameFlow.startTutorial(GameFlow.tutorialHighlight == 50 ? 5 : 2);
                GameFlow.advanceTutorial();
            } else if (tutorialDone > 0 && (achievements & 0x20) == 0 && playerState.profile.level < 4) {
                GameFlow.startTutorial(8);
                GameFlow.advanceTutorial();
            }
            PlayerState current = Game.player;
            int flags = current.flags;
            // Only when bit 1 is clear and bit 2 is set; bit 2 is cleared first, so screen 31
            // opens once.
            if ((flags & 1) == 0 && (flags & 2) > 0) {
                current.flags = flags & ~2;
                showScreen(31);
            }
        }
    }
}
