package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.TextureLoader;
import app.graphics.Vec3;
import com.novinsheed.mpa3.R;
import java.util.ArrayList;

public abstract class CardRenderer {
    public static Sprite activeItem;
    public static Sprite centerSprite;
    public static Sprite firstItem = null;
    public static Sprite focusedButton = null;
    public static Sprite hoveredButton = null;
    public static float cameraOffsetY;
    public static Painter backgroundPainter;
    public static Painter bufferCanvas;
    public static Painter bottomCanvas;
    public static Painter coinIcon;
    public static Painter spareCanvas = null;
    public static Painter circleImage = null;
    public static Painter octagonImage = null;
    public static Painter badgeFrame = null;
    public static Painter frameSheet = null;
    public static Renderer frameTexture;
    public static Renderer arrowTexture;
    public static Renderer arrowFrame;
    public static Renderer capacityButton;
    public static int currentSlotValue;
    public static int sideSign;
    public static int phase = 0;
    public static int lastCode, lastMode;
    public static int menuSelection;
    public static int selectedIndex;
    public static int classLevel;
    public static int dragDelta = 0;
    public static int frameCounter = 0;
    public static long lastSearchTime = 0L, lastFrameTime = 0L;
    public static boolean debugMode = false;
    public static boolean compact;
    public static ItemData background2;
    public static final ItemData buttonManager = new ItemData();
    public static Bitmap background;
    public static Bitmap bgBitmapB;
    public static Bitmap backgroundBitmap = null;
    public static String pendingText;
    public static ScreenState screenState;
    public static Painter[] canvases;
    public static final ArrayList spriteList = new ArrayList<>();
    public static final ArrayList pendingItems = new ArrayList<>();


    /** 游戏进行中的输入事件处理入口 */
    public static void processInput() {
        // Input is dropped entirely while hasPendingSprite() holds.
        if (hasPendingSprite()) return;
        updateTouchPosition();
        // Sprites are scanned in list order. The first visible, touched sprite in the branch's id
        // range decides the outcome, so each call triggers at most one action.
        ArrayList list = spriteList;
        int n = list.size();
        int i = 0;
        int t;
        Sprite o; int queueId;
        // Phase -1 reacts only to ids 500–999. The first such touched sprite ends the call,
        // whether or not resolveMenuAction accepted it.
        if (phase == -1) {
            for (; i < n; i++) {
                o = (Sprite) list.get(i);
                if (o.visible) {
                    queueId = o.frameHeight;
                    if (queueId >= 0 && queueId >= 500 && queueId < 1000 && isTouched(o)) {
                        if (resolveMenuAction(o) > 0) {
                            dragDelta = o.frameHeight;
                            // Entries 1–3 of lightColor scale the colour, and createPanelTexture
                            // dims them to 0.8. Setting them to 2.0 makes the hit sprite flash
                            // bright, and entry 0 is left alone.
                            float[] m = o.shader.lightColor;
                            m[3] = 2.0F; m[2] = 2.0F; m[1] = 2.0F;
                            GameFlow.playSoundIndex(1);
                            removeFlagged(1 << 12);
                            return;
                        }
                        return;
                    }
                }
            }
            return;
        }
        // debugMode lasts one call. It is cleared on every path out of this block, hit or miss,
        // and a miss also resets dragDelta to 0.
        if (debugMode) {
            for (int j = 0; j < n; j++) {
                o = (Sprite) list.get(j);
                // Only sprites with a positive id and bit 0x10000 in flags qualify here.
                if (o.visible && o.frameHeight > 0 && (o.flags & 0x10000) > 0 && isTouched(o)) {
                    dragDelta = o.frameHeight;
                    float[] m = o.shader.lightColor;
                    m[3] = 2.0F; m[2] = 2.0F; m[1] = 2.0F;
                    GameFlow.playSoundIndex(1);
                    removeFlagged(1 << 16);
                    // Id 24 saves the current phase in lastMode. When firstItem exists,
                    // menuSelection becomes its id minus 4000 (4003 gives 3) and cameraOffsetY
                    // becomes its y.
                    if (o.frameHeight == 24) {
                        lastMode = phase;
                        Sprite o2 = firstItem;
                        if (o2 != null) {
                            menuSelection = o2.frameHeight - 4000;
                            cameraOffsetY = o2.position.y;
                        }
                        removeFlagged(1 << 13);
                    }
                    debugMode = false;
                    return;
                }
            }
            dragDelta = 0;
            removeFlagged(1 << 16);
            debugMode = false;
            return;
        }
        if (hasPendingSprite()) return;
        boolean m;
        // Ids 1000–4999 are actions. A positive resolveMenuAction result records and flashes the
        // sprite, zero hands the id to dispatchAction, and a negative result only plays the sound.
        if (phase > 0) {
            m = false;
            for (; i < n; i++) {
                o = (Sprite) list.get(i);
                if (o.visible && o.frameHeight >= -1 && isTouched(o)) {
                    queueId = o.frameHeight;
                    if (queueId >= 1000 && queueId < 5000) {
                        t = resolveMenuAction(o);
                        if (t > 0) {
                            dragDelta = o.frameHeight;
                            float[] m2 = o.shader.lightColor;
                            m2[3] = 2.0F; m2[2] = 2.0F; m2[1] = 2.0F;
                            GameFlow.playSoundIndex(1);
                            removeFlagged(1 << 13);
                        }
                        else if (t == 0) dispatchAction(o.frameHeight);
                        GameFlow.playSoundIndex(1);
                        return;
                    }
                    // A touched id -1 sprite suppresses the fallback below.
                    if (queueId == -1) m = true;
                }
            }
            // If no -1 sprite was touched, gameState is 4 and tutorialStep is 0, dragDelta is set
            // to 1000 and removeFlagged(1 << 13) runs as it would for a hit.
            if (!m && !hasPendingSprite() && Textures.gameState == 4) {
                if (GameFlow.tutorialStep != 0) return;
                dragDelta = 1000;
                removeFlagged(1 << 13);
                return;
            }
        } else {
            if (!hasPendingSprite()) {
                for (; i < n; i++) {
                    o = (Sprite) list.get(i);
                    if (o.visible && o.frameHeight >= 0 && isTouched(o)) {
                        queueId = o.frameHeight;
                        if (queueId > 0) {
                            // Touching a sprite whose frameIndex is positive but not 3 ends the
                            // call with no action. Only 3 is resolved, and a positive result sets
                            // it to 2, so later touches on that sprite end the call silently.
                            t = o.frameIndex;
                            if (t > 0) {
                                if (t != 3) return;
                                t = resolveMenuAction(o);
                                if (t > 0) {
                                    dragDelta = o.frameHeight;
                                    o.frameIndex = 2;
                                }
                                else if (t == 0) {
                                    dispatchAction(o.frameHeight);
                                }
                                GameFlow.playSoundIndex(1);
                                return;
                            }
                            // Sprites with frameIndex 0 go straight to dispatchAction. A result of
                            // zero or less lets the scan continue to later sprites.
                            if (dispatchAction(queueId) > 0) {
                                GameFlow.playSoundIndex(1);
                                return;
                            }
                        }
                    }
                }
                // This is reached only when no sprite consumed the touch.
                if (focusedButton != null || hoveredButton != null) {
                    GameFlow.advanceTutorial();
                }
            }
        }
    }

    /**
     * flag is the flag word given to every sprite. The value 8 builds the arsenal layout and any
     * other value the access and pricing layout. Rows stack downward from the panel's y+0.33 by
     * subtracting from f. refreshCapacityLabel finds the -5, -6 and -19 rows by these ids.
     */
    public static void buildPanel(int flag) {
        boolean altLayout = Textures.altLayout;
        Renderer switchTex = Textures.withShader(TextureLoader.load(R.raw.tex_switch, false), Textures.defaultShader);
        Vec3 vec3 = addAnimatedSprite(0.62F, 0.8618F, (Textures.viewWidth-0.62F)*0.5F-0.03F, -0.05F, -3.0F, flag, -7, Textures.withShader(TextureLoader.load(R.raw.tex_bg_panel, false), Textures.defaultShader), true, false).position;
        float f = vec3.y + 0.33F;
        if (Game.profile.showExtras) addAnimatedSprite(0.26F, 0.065F, vec3.x+0.13F, f, -4.0F, flag, 18, arrowTexture, false, false);
        if (flag == 8) {
            if (Game.profile.showExtras) addAnimatedSprite(0.26F, 0.065F, vec3.x-0.13F, f, -4.0F, flag, 44, createLabelTexture(null, coinIcon, Engine.activity.getString(R.string.online_store), 44, 1), true, false);
            f-=0.1F;
            // Bit 20 is added only to the capacity label rows.
            int n = flag|(1<<20);
            addAnimatedSprite(0.47F, 0.05875F, vec3.x + 0.027F, f, -4.0F, n, -5, renderCapacityLabel(null, Engine.activity.getString(R.string.arsenal_capacity), Game.formatCount(Game.arsenalCount), Game.profile.arsenalCap, 0), true, false);
            addAnimatedSprite(0.08F, 0.08F, vec3.x-0.235F-0.007F, f, -4.0F, flag, 15, capacityButton, false, false);
            f-=0.12F;
            Sprite o2 = addAnimatedSprite(0.48F, 0.06F, vec3.x, f, -4.0F, flag, 0, renderDualLabel(null, bottomCanvas, 52, Engine.activity.getString(R.string.recycle), Engine.activity.getString(R.string.battle), false), true, false);
            Vec3 vec32 = o2.position;
            // The knob is parented to its switch row and placed at the row's z minus 0.5.
            Sprite o = addAnimatedSprite(0.075F, 0.052500002F, vec32.x+0.025F, f, vec32.z-0.5F, flag, 16, switchTex, true, false);
            o.parent = o2;
            o.zOrder = 1;
            f-=0.12F;
            StringBuilder builder = new StringBuilder();
            TextUtil.appendString(Engine.activity, R.string.class_, builder, " : ");
            String classText = builder.append(NumberText.format(classLevel)).toString();
            addAnimatedSprite(0.48F, 0.12F, vec3.x, f, -4.0F, flag, 17, drawLabelCard(null, classText, 512, 128, -1466559, 50, Paint.Align.RIGHT), true, false);
            f-=0.18F;
            addAnimatedSprite(0.47F, 0.05875F, vec3.x + 0.027F, f, -4.0F, n, -6, renderCapacityLabel(null, Engine.activity.getString(R.string.bu_capacity), Game.formatCount(Game.buIndex), Game.profile.buCap, 0), true, false);
            addAnimatedSprite(0.08F, 0.08F, vec3.x-0.235F-0.007F, f, -4.0F, flag, 19, capacityButton, false, false);
            f-=0.13F;
            // spbt is only a drawing source, and every use of it must come before spbt.recycle().
            Painter spbt = loadBitmap(R.raw.img_sp_button);
            if (compact) {
                addAnimatedSprite(0.26F, 0.13F, vec3.x + 0.05F, f, -4.0F, flag, 59, createLabelTexture(null, spbt, Engine.activity.getString(R.string.find_opponent), 50, 6), true, false);
            } else {
                StringBuilder builder1 = new StringBuilder();
                TextUtil.appendString(Engine.activity, R.string.battle, builder1, " ");
                addAnimatedSprite(0.26F, 0.13F, vec3.x + 0.05F, f, -4.0F, flag, 49, createLabelTexture(null, spbt, builder1.append(Game.profile.stats.level).toString(), 60, 6), true, false);
            }
            addAnimatedSprite(0.09F, 0.09F, vec3.x-0.17F, f, -4.0F, flag, 74, Textures.withShader(TextureLoader.load(R.raw.tex_empty_bu, false), Textures.defaultShader), true, false);
            spbt.recycle();
            return;
        }
        Painter spb = loadBitmap(R.raw.img_bg_spc);
        addAnimatedSprite(0.26F, 0.065F, vec3.x-0.13F, f, -4.0F, flag, 48, createLabelTexture(null, coinIcon, Engine.activity.getString(R.string.tops), 44, 1), true, false);
        f-=0.1F;
        // Bit 0x20 of profile.flags picks the switch side. When set, the knob sits at +0.025 with
        // zOrder 1. When clear, it sits at -0.025 with zOrder 2 and the left text is highlighted.
        float fX=((Game.profile.flags &0x20)>0 ? 0.025F : -0.025F);
        Sprite o2 = addAnimatedSprite(0.48F, 0.06F, vec3.x, f, -4.0F, flag, 0, renderDualLabel(null, bottomCanvas, 54, Engine.activity.getString(R.string.closed), Engine.activity.getString(R.string.open_2), (Game.profile.flags &0x20)==0), true, false);
        Vec3 vec32 = o2.position;
        Sprite o = addAnimatedSprite(0.075F, 0.052500002F, vec32.x+fX, f, vec32.z-0.5F, flag, 40, switchTex, true, false);
        o.parent = o2;
        o.zOrder = (Game.profile.flags &0x20)>0 ? 1 : 2;
        f-=0.1F;
        addAnimatedSprite(0.47F, 0.05875F, vec3.x + 0.027F, f, -4.0F, flag|(1<<20), -19, renderCapacityLabel(null, Engine.activity.getString(R.string.capacity), Game.formatCount(Game.capacityCount), Game.profile.capacityCap, 0), true, false);
        addAnimatedSprite(0.08F, 0.08F, vec3.x-0.235F-0.007F, f, -4.0F, flag, 39, capacityButton, false, false);
        f-=0.11F;
        o2 = addAnimatedSprite(0.48F, 0.06F, vec3.x, f, -4.0F, flag, 0, renderDualLabel(null, bottomCanvas, 48, Engine.activity.getString(R.string.recycle), Engine.activity.getString(R.string.store_target), false), true, false);
        vec32 = o2.position; o = addAnimatedSprite(0.075F, 0.052500002F, vec32.x+0.025F, f, vec32.z-0.5F, flag, 43, switchTex, false, false);
        o.parent = o2;
        o.zOrder = 1;
        f-=0.13F;
        // The friends price shows (friendsLevel-3)*10 percent, so level 5 gives 20% and level 1
        // gives -20%. The knob x comes from getSlotOffset, and zOrder holds the level with bit 64
        // set (level 4 gives 68).
        o2 = addAnimatedSprite(0.48F, 0.12F, vec3.x, f, -4.0F, flag, 41, renderTitleTexture(null, spb, Engine.activity.getString(R.string.friends_price_inc)+(Game.profile.friendsLevel-3)*10+"%"), true, false);
        o = addAnimatedSprite(0.075F, 0.052500002F, getSlotOffset(Game.profile.friendsLevel)+o2.position.x, f-0.05F, o2.position.z-0.5F, flag, -20, switchTex, false, false);
        o.parent = o2;
        o.zOrder = Game.profile.friendsLevel|64;
        f-=0.18F;
        // The followers price is followersLevel*10 percent, so level 2 shows 20%.
        o2 = addAnimatedSprite(0.48F, 0.12F, vec3.x, f, -4.0F, flag, 42, renderTitleTexture(null, spb, Engine.activity.getString(R.string.followers_price_inc)+Game.profile.followersLevel*10+"%"), true, false);
        o = addAnimatedSprite(0.075F, 0.052500002F, getSlotOffset(Game.profile.followersLevel)+o2.position.x, f-0.05F, o2.position.z-0.5F, flag, -21, switchTex, false, false);
        o.parent = o2;
        o.zOrder = Game.profile.followersLevel|64;
        spb.recycle();
    }

    /**
     * Maps levels 1–5 onto a five-stop slider. Level 3 and any value outside 1–5 give the centre,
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
     * Builds a 512x128 item card. When first is true, the background is at x 122, the icon at x 2
     * and the left-aligned text at x 136. Otherwise the layout is mirrored: background at 6, icon
     * at 382 and right-aligned text ending at 376. The title is drawn only when count is above 0.
     */
    public static Renderer createPanelTexture(ItemData o, boolean first) {
        Painter painter = new Painter(2);
        painter.createBitmap(512, 128);
        painter.clearBitmap();
        Painter source;
        int n3, n0;
        int n;
        if (first) {
            source = loadBitmap(R.raw.img_bg_pi);
            n0 = 122; n = 136; n3 = 2;
        }
        else {
            source = loadBitmap(R.raw.img_bg_pio);
            n3 = 382; n0 = 6; n = 376;
        }
        painter.drawBitmap2((Bitmap) source.bitmap, n0, 11, 384, 68);
        source.recycle();
        drawCardIcon(painter, o.index, o.posX, o.posY, o.width, o.height, o.mode, n3, 0, 128);
        if (o.count>0) {
            Painter.paint.setColor(-1118482);
            drawFittedText(painter, o.title, false, 36, 2, first ? Paint.Align.LEFT : Paint.Align.RIGHT, 360.0F);
            painter.drawText2(o.title, n, 110.0F);
        }
        Renderer texture = Textures.withShader(TextureLoader.createFromBitmap((Bitmap) painter.bitmap), Textures.defaultShader);
        // Entries 1–3 are scaled to 0.8 so the card starts dimmed.
        float f = 0.8F;
        float[] items = texture.lightColor;
        items[3] = items[2] = items[1] = f;
        return texture;
    }

    /**
     * An index of 0–10 picks one of 11 ids, so 5, 6, 8, 10 and 14 are never returned.
     */
    public static int pickRandomId() {
        int items = Game.randomInRange(0, 10);
        int[] items2 = {1, 2, 3, 4, 7, 9, 11, 12, 13, 15, 16};
        return items2[items];
    }

    /**
     * The flag argument goes in the id position. The flag word 139264 is (1 << 17) | (1 << 13).
     */
    public static void drawReceiveButton(float y, int flag) {
        addAnimatedSprite(0.22F, 0.055F, -0.2632F, y-0.047000002F, -5.5F,
                139264, flag,
                createLabelTexture(null, coinIcon, Engine.activity.getString(R.string.receive), 50, 1), true, false);
    }

    /**
     * Ids 1, 2 and 3 redraw the arsenal, bu and general capacity labels onto the sprite's existing
     * texture. Any other id, or a missing sprite, does nothing.
     */
    public static void refreshCapacityLabel(int id) {
        Sprite o;
        switch (id) {
            case 1 : {
                o = findActorByType(-5);
                if (o != null) renderCapacityLabel(o.shader, Engine.activity.getString(R.string.arsenal_capacity), Game.formatCount(Game.arsenalCount), Game.profile.arsenalCap, 0);
                return;
            }
            case 2 : {
                o = findActorByType(-6);
                if (o != null) renderCapacityLabel(o.shader, Engine.activity.getString(R.string.bu_capacity), Game.formatCount(Game.buIndex), Game.profile.buCap, 0);
                return;
            }
            case 3 : {
                o = findActorByType(-19);
                if (o != null) renderCapacityLabel(o.shader, Engine.activity.getString(R.string.capacity), Game.formatCount(Game.capacityCount), Game.profile.capacityCap, 0);
                return;
            }
        }
    }

    /** 访问状态标签：低四位或高四位 1=开放 2=需申请 其他=关闭 */
    public static Renderer createAccessLabel(Renderer texture, int value, boolean lowBits) {
        // The high half is value >> 4 with no mask, so any bit above bit 7 gives a state other
        // than 1 or 2 and shows closed. For example, 0x12 gives low 2 and high 1, while 0x112
        // gives high 17.
        int state;
        if (lowBits) state = value & 0xf;
        else state = value >> 4;
        return drawLabelCard(texture,
                state != 1
                ? state != 2 ? Engine.activity.getString(R.string.closed)
                : Engine.activity.getString(R.string.with_request)
                : Engine.activity.getString(R.string.open), 256, 64, -2236963, 38, Paint.Align.CENTER);
    }

    /** 颜色按钮的标签 */
    public static Renderer createColorLabel(int id) {
        // Colour buttons 1–4 are sprites of type 6, 7, 8 and 69, and the number passed for each is
        // the matching stats field plus 10.
        Sprite oA; Renderer oV;
        switch (id) {
            case 1: {
                oA = findActorByType(6);
                if (oA!=null) oV = oA.shader;
                else oV = null;
                return createLabelTexture(oV, null, TextUtil.buildString(Engine.activity, R.string.color, new StringBuilder(), " 1"), 60, Game.profile.stats.posX+10);
            }
            case 2: {
                oA = findActorByType(7);
                if (oA!=null) oV = oA.shader;
                else oV = null;
                return createLabelTexture(oV, null, TextUtil.buildString(Engine.activity, R.string.color, new StringBuilder(), " 2"), 60, Game.profile.stats.posY+10);
            }
            case 3: {
                oA = findActorByType(8);
                if (oA!=null) oV = oA.shader;
                else oV = null;
                return createLabelTexture(oV, null, TextUtil.buildString(Engine.activity, R.string.color, new StringBuilder(), " 3"), 60, Game.profile.stats.width+10);
            }
            case 4: {
                oA = findActorByType(69);
                if (oA!=null) oV = oA.shader;
                else oV = null;
                return createLabelTexture(oV, null, TextUtil.buildString(Engine.activity, R.string.color, new StringBuilder(), " 4"), 60, Game.profile.stats.height+10);
            }
            default:
                return null;
        }
    }

    /**
     * Field 1 shows status labels with ids 7500+i, and any other value shows power labels with ids
     * 8000+i. Here i is the item's position in pendingItems, so ids are renumbered on every call.
     * A label of the other kind, split at 8000, is retired with frameIndex 2 and rebuilt. Keeping
     * 7500+i below 8000 needs fewer than 500 items.
     */
    public static void updateItemStates(int field) {
        ArrayList list = pendingItems;
        int n = list.size();
        for (int i = 0; i < n; i++) {
            Effect a = (Effect)list.get(i);
            Sprite s = a.sprite;
            if (s!=null) {
                if (field==1 && s.frameHeight>=8000 || field==2&&s.frameHeight<8000) {
                    s.frameIndex=2;
                    a.sprite = null;
                }
            }
            if (field==1) {
                if (a.sprite==null) {
                    Vec3 vec3 = a.anchor.position;
                    a.sprite = addAnimatedSprite(0.23F, 0.0575F, vec3.x, vec3.y-0.25F, -2.0F, 32, i+7500, getStatusLabel(a.item.id), false, true);
                }
                else a.sprite.frameHeight=i+7500;
            } else {
                if (a.sprite==null) {
                    // Power times powerScale is truncated toward zero, so 12.7 shows 12.
                    String s2 = String.valueOf((int) (a.item.power*GameFlow.powerScale));
                    Vec3 vec3 = a.anchor.position;
                    a.sprite = addAnimatedSprite(0.23F, 0.0575F, vec3.x, vec3.y-0.25F, -2.0F, 32, i+8000, createLabelTexture(null, coinIcon, s2, 60, 7), true, true);
                }
                else a.sprite.frameHeight=i+8000;
            }
        }
    }
    /**
     * Given a texture, this draws into its bitmap and returns the same object. Given null, it
     * creates a size x size bitmap and a new texture.
     */
    public static Renderer renderStyleTexture(Renderer texture, ItemData item, int size) {
        Painter painter = new Painter(2);
        if (texture==null) painter.createBitmap(size, size);
        else painter.setBitmap(texture.getFirst().getBitmap());
        painter.clearBitmap();
        drawCardIcon(painter, item.index, item.posX, item.posY, item.width, item.height, item.mode, 0, 0, size);
        if (texture==null) return Textures.withShader(TextureLoader.createFromBitmap((Bitmap) painter.bitmap), Textures.defaultShader);
        texture.getFirst().recycle();
        return texture;
    }
    public static Renderer renderTitleTexture(Renderer texture, Painter src, String text) {
        Bitmap bitmap; Canvas canvas;
        if (texture==null) {
            bitmap = Bitmap.createBitmap(512, 128, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        } else {
            bitmap = texture.getFirst().getBitmap();
            canvas = new Canvas(bitmap);
        }
        bitmap.eraseColor(Color.TRANSPARENT);
        Bitmap bitmap2 = (Bitmap) src.bitmap;
        // The source is stretched into the bottom 64 px, and the text is centred at x 256 with
        // baseline 44 in the top half.
        Rect rect2 = new Rect(); rect2.left=0; rect2.right=512;
        rect2.top=64; rect2.bottom=128;
        canvas.drawBitmap(bitmap2,null, rect2, Painter.paint);
        // Painter.paint is shared, so the colour and style set here carry over to later draws that
        // do not reset them.
        Painter.setRedColor();
        Painter.setTextStyle(40.0F, false, 0.0F, Paint.Align.CENTER);
        Painter.paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, 256.0F, 44.0F, Painter.paint);

        if (texture == null) return Textures.withShader(TextureLoader.createFromBitmap(bitmap), Textures.defaultShader);
        texture.getFirst().recycle();
        return texture;
    }
    /**
     * Redraws previews on sprites of type 101 to 121, using stats with mode 0 and each index in
     * turn. The scan stops at the first missing type. stats.index and mode are restored afterwards
     * because the same object is read elsewhere.
     */
    public static void refreshStyleSlots() {
        ItemData item = Game.profile.stats;
        int oldIndex = item.index, oldMode = item.mode;
        item.mode = 0;
        for (int i = 1; i<22; i++) {
            Sprite o = findActorByType(i+100);
            if (o == null) break;
            item = Game.profile.stats;
            item.index = i;
            o.shader = renderStyleTexture(o.shader, item, 128);
        }
        item = Game.profile.stats;
        item.index = oldIndex; item.mode = oldMode;
    }

    /** 切换按钮
     * @param isEnabled true=左侧文字高亮
     */
    public static Renderer renderDualLabel(Renderer texture, Painter src, int digits, String text, String text2, boolean isEnabled) {
        Painter painter = new Painter(2);
        if (texture==null) painter.createBitmap(512,64);
        else painter.setBitmap(texture.getFirst().getBitmap());
        painter.clearBitmap();
        // The switch art fills x 191–321, y 10–54. The left text ends at x 171 and the right text
        // starts at 341, leaving a 20 px gap on each side.
        painter.drawBitmap2((Bitmap) src.bitmap, 191, 10, 130, 44);
        // The highlighted side is red at full size. The other side is grey (-8355712 is
        // 0xFF808080) and 4 smaller.
        if (isEnabled) {
            Painter.setRedColor();
            Painter.setTextStyle(digits, false, 0.0F, Paint.Align.RIGHT);
        }
        else {
            Painter.setColor(-8355712);
            Painter.setTextStyle(digits - 4, false, 0.0F, Paint.Align.RIGHT);
        }
        painter.drawText2(text, 171.0F, 40.0F);
        if (!isEnabled) {
            Painter.setRedColor();
            Painter.setTextStyle(digits, false, 0.0F, Paint.Align.LEFT);
        } else {
            Painter.setColor(-8355712);
            Painter.setTextStyle(digits-4, false, 0.0F, Paint.Align.LEFT);
        }
        painter.drawText2(text2, 341.0F, 40.0F);
        if (texture == null) return Textures.withShader(TextureLoader.createFromBitmap((Bitmap) painter.bitmap), Textures.defaultShader);
        texture.getFirst().recycle();
        return texture;
    }
    public static void updateCapacityButtons() {
        Sprite capBtn = findActorByType(-2);
        if (capBtn != null) renderStyleTexture(capBtn.shader, Game.profile.stats, 256);
        // y is viewWidth/2 - 1.0. The pending button is added only when pendingCount is above 0,
        // no -4 sprite exists and isStateChanged() holds. It is retired with frameIndex 2 when the
        // state is unchanged.
        float y = Textures.viewWidth*0.5F-0.4F-0.6F;
        boolean changed = isStateChanged();
        Sprite pendingBtn = findActorByType(-4);
        if (pendingBtn != null && !changed) {
            pendingBtn.frameIndex = 2;
        }
        else if (Game.profile.pendingCount> 0 && pendingBtn==null && changed) {
            addAnimatedSprite(0.4F, 0.1F, y, -0.25F, -3.0F, 2, -4, createLabelTexture(null, null, String.valueOf(isStateChanged() && Game.profile.pendingCount> 0 ? GameFlow.pendingBonus : 0), 50, 5), true, false);
        }
    }
    public static Renderer drawBackedLabelCard(Renderer texture, Painter src, String text, int width, int height, int color, int textSize, Paint.Align align) {
        Painter painter = new Painter(2);
        if (texture == null) painter.createBitmap(width, height);
        else painter.setBitmap(texture.getFirst().getBitmap());
        painter.clearBitmap();
        if (src != null) painter.drawBitmap2((Bitmap) src.bitmap,0, 0, width, height);
        drawFittedText(painter, text, false, textSize, 2, align, width-4);
        int x;
        // x follows the alignment with a 2 px margin, matching the width-4 limit passed to
        // drawFittedText.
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
        // The baseline sits at 62% of the height, e.g. 79.36 for a height of 128. A 4 px black
        // (-16777216) outline surrounds the fill colour.
        painter.drawOutlinedText(text, x, height*0.62F, 4.0F, -16777216, color);
        if (texture == null) return Textures.withShader(TextureLoader.createFromBitmap((Bitmap) painter.bitmap), Textures.defaultShader);
        texture.getFirst().recycle();
        return texture;
    }

}
