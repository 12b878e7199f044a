package app.render;

import android.graphics.Bitmap;
import android.graphics.Paint;
import app.graphics.Engine;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.TextureLoader;
import app.graphics.Vec3;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Static scene state shared by all card screens. Each menu's teardown in resetScene decides which
 * of these lists and bitmaps it releases.
 */
public abstract class CardRenderer {
    public static final DecimalFormat numberFormat   = new DecimalFormat("#,###,###");
    public static Painter coinIcon;
    public static Painter coinIcon2;
    public static Painter titleFont;
    public static Painter bannerFont;
    public static Painter backgroundDrawer;
    public static Painter badgeFrame;
    public static Bitmap background;
    public static Renderer arsenalLabel;
    public static Sprite buttonSprite;
    public static Sprite focusedButton;
    public static Sprite activeCard;
    public static Sprite bannerSprite = null;
    public static Sprite goldGroup = null;
    public static Sprite friendActor = null;
    public static Sprite followerActor = null;
    public static Sprite firstItem = null;
    public static Sprite lastItem = null;
    public static Sprite centerSprite = null;
    public static Sprite backgroundSprite = null;
    public static Painter bufferCanvas = null;
    public static Bitmap badgeSheet = null;
    public static Painter bottomBarSprite = null;
    public static Bitmap backgroundBitmap = null;
    public static final ItemData buttonManager = new ItemData();
    public static Painter backgroundPainter;
    public static boolean animEnabled = true;
    public static float cameraOffsetY = 0, offsetY = 0;
    public static int levelIndex, phase = 0, layoutMode, maxLevel = 0, currentMenu = 0, classLevel;
    public static final ArrayList buttonList = new ArrayList();
    public static final ArrayList animationSlots = new ArrayList();
    public static final ArrayList activeItems = new ArrayList();
    public static final ArrayList pendingItems = new ArrayList();
    public static final ArrayList activeItems2 = new ArrayList();
    public static final ArrayList capacityPanels = new ArrayList();

    /**
     * Draws a signed number into a 256x64 texture. A colorIndex outside 1 to 3 leaves the shared
     * Painter.paint color as the last caller set it.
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
        // Only positive values get a plus sign: 5 becomes "+ 5", while 0 and -3 print as "0" and
        // "-3".
        String text = value > 0 ? "+ " + value : String.valueOf(value);
        // The text is fitted to 240 px, leaving 8 px on each side of the 128 px center used below.
        drawFittedText(painter, text, true, size, 4, Paint.Align.CENTER, 240.0f);
        painter.drawText2(text, 128.0f, 50.0f);
        return GameRenderer.createSprite(TextureLoader.load((Bitmap) painter.image), GameRenderer.noLightShader);
    }

    /**
     * An index of -1 asks for automatic positioning. Only phases 10 and 19 compute it; every other
     * phase treats -1 as 0.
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
                    // Near the end of the list, show the last six entries instead. With 20
                    // entries, position 10 starts at 8, but position 18 starts at 14.
                    int start = count - 6;
                    if (pos <= count - 4) {
                        start = pos - 2;
                    }
                    // Lists shorter than six entries, or a position below 2, give a negative
                    // start, so it is clamped to 0.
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
                populateList(11, index);
                break;
            case 19:
                if (index == -1) {
                    int pos = GameEngine.indexOfById(GameEngine.current.state.id, ServerProtocol.friendList);
                    int count = ServerProtocol.friendList.size();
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
            // The -16 marker is added at most once. It needs pending trades or requests and a
            // type-21 actor to attach to.
            if ((!ServerProtocol.tradeList.isEmpty() || !ServerProtocol.requestList.isEmpty()) && findActorByType(-16) == null) {
                Sprite actor = findActorByType(21);
                if (actor != null) {
                    addMarker(actor, 0.0f, 0.04f, -16);
                    return;
                }
                return;
            }
            return;
        }
        // Each empty list clears its own item state independently. If both lists are empty, both
        // states are cleared.
        if (menu == 16) {
            if (ServerProtocol.tradeList.isEmpty()) {
                setItemState(-17);
            }
            if (ServerProtocol.requestList.isEmpty()) {
                setItemState(-18);
            }
        }
    }

    /**
     * Labels are created lazily for effects that lack one. Both branches set frameHeight to index
     * + 8500, so the value follows list order after removals.
     */
    public static void updateItemPositions() {
        ArrayList effects = activeItems2;
        int size = effects.size();
        for (int index = 0; index < size; index++) {
            Effect effect = (Effect) effects.get(index);
            Sprite sprite = effect.labelSprite;
            if (sprite == null) {
                String label = String.valueOf(effect.slot.level);
                Vec3 pos = effect.cardSprite.position;
                effect.labelSprite = addAnimatedSprite(
                    0.23f, 0.0575f, pos.x, pos.y - 0.25f, -2.0f, 64, index + 8500,
                    createLabel(null, backgroundPainter, label, 60, 7), true, false);
            } else {
                sprite.frameHeight = index + 8500;
            }
        }
    }

    /**
     * Each menu releases only what it allocated. Menus not listed here keep everything except the
     * deferred effects.
     */
    public static void resetScene(int mode) {
        clearDeferredEffects();
        int menu = currentMenu;
        if (menu != 4) {
            if (menu == 8) {
                flushRecords();
                // Mode 64 keeps the menu-8 background and the animation flag. The item bitmaps are
                // released in every mode.
                if (mode != 64) {
                    // Nulling backgroundBitmap stops a later reset from recycling the same bitmaps
                    // twice.
                    if (backgroundBitmap != null) {
                        backgroundBitmap.recycle();
                        backgroundBitmap = null;
                        background.recycle();
                    }
                    animEnabled = true;
                }
                recycleBitmaps(animationSlots);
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
                recycleBitmaps(pendingItems);
                animEnabled = true;
                return;
            }
            if (menu == 64) {
                saveQueue(true);
                recycleBitmaps(activeItems2);
                return;
            }
            if (menu == 128) {
                maxLevel = 0;
                GameEngine.entities.clear();
                return;
            } else if (menu == 512) {
                if (backgroundBitmap != null) {
                    backgroundBitmap.recycle();
                    backgroundBitmap = null;
                    background.recycle();
                }
                lastItem = null;
                firstItem = null;
                return;
            } else {
                return;
            }
        }
        flushRecords();
        // The camera height must be read from actor 9300 before the entity list is cleared below.
        if (mode == 128) {
            Sprite actor = findActorByType(9300);
            if (actor != null) {
                cameraOffsetY = actor.position.y;
            }
        }
        firstItem = null;
        lastItem = null;
        GameEngine.entities.clear();
        if (mode == 1) {
            IconCache.clearEntries();
        }
    }

    public static void syncOnlineList() {
        ArrayList source;
        Sprite anchor = findActorByType(46);
        // The decal list is used only when actor 46 exists and is not in frame 2. Otherwise the
        // flash list is used.
        if (anchor != null && anchor.frameIndex != 2) {
            source = GameEngine.decalList;
        } else {
            source = GameEngine.flashList;
        }
        ArrayList effects = activeItems2;
        // Iterating backwards keeps the remaining indices valid while entries are removed.
        for (int index = effects.size() - 1; index >= 0; index--) {
            Effect effect = (Effect) effects.get(index);
            BuildingSlot building = effect.slot;
            if (GameEngine.findByName(source, building.name, building.id) == null) {
                effect.cardSprite.frameIndex = 2;
                effect.labelSprite.frameIndex = 2;
                effects.remove(index);
            }
        }
        clearDeferredEffects();
        int size = source.size();
        // Stale cards have already been removed at this point. An empty source just shows a
        // message and skips label renumbering.
        if (size == 0) {
            showMessage(9, 3.0f, Engine.activity.getString(com.novinsheed.mpa3.R.string.online_is_empty), -43691);
            return;
        }
        float nextY;
        int last = effects.size();
        if (last == 0) {
            nextY = 0.0f;
        } else {
            last--;
            // New cards are placed after the last one at a 0.45 step, which is a 0.3 card width
            // plus a 0.15 gap. A last card at 0.9 puts the next one at 1.35.
            nextY = ((Effect) effects.get(last)).cardSprite.position.x + 0.3f + 0.15f;
        }
        for (int index = 0; index < size; index++) {
            BuildingSlot item = (BuildingSlot) source.get(index);
            Effect effect = findUnitByName(effects, item.name, item.id);
            if (effect != null) {
                // A matching card is redrawn only when its status changed. The slot reference is
                // always replaced with the fresh item.
                if (item.status != effect.slot.status) {
                    drawCard(effect.cardSprite.shader, item);
                }
                effect.slot = item;
            } else {
                Effect created = new Effect();
                created.slot = item;
                created.cardSprite = addAnimatedSprite(0.3f, 0.6f, nextY, 0.055f, -1.0f, 64, 0, drawCard(null, item), true, false);
                created.labelSprite = null;
                effects.add(created);
                nextY += 0.45000002f;
            }
        }
        updateItemPositions();
    }

    public static void refreshSide(boolean follower) {
        Sprite actor;
        Sprite toggle;
        int type;
        if (follower) {
            actor = followerActor;
            toggle = findActorByType(2);
            type = 2;
        } else {
            actor = friendActor;
            toggle = findActorByType(1);
            type = 1;
        }
        if (actor != null) {
            redrawSideLabel(actor.shader, bannerFont, follower, null);
            // The toggle only moves from frame 1 to frame 2. Any other frame is left alone.
            if (toggle != null && toggle.frameIndex == 1) {
                toggle.frameIndex = 2;
            }
            int count = ServerProtocol.currentType;
            if (count > 0) {
                Vec3 pos = actor.position;
                // The badge sits to the left of the actor by 0.3 of its scaleX and 0.5 in front of
                // it on z. It is colored by side: 1 for friend, 2 for follower.
                Sprite badge = addSprite(
                    0.4f, 0.1f, pos.x - (actor.scaleX * 0.3f), pos.y, pos.z - 0.5f,
                    1048576, -10, buildBadge(count, 54, type), true);
                badge.alpha = badge.position.y + 0.1f;
            }
        }
    }

}
