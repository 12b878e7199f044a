package app.render;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import com.novinsheed.mpa3.R;
import app.graphics.Engine;
import app.graphics.GameFlow;
import app.graphics.Renderer;
import app.graphics.Sprite;
import graphics.Texture;
import app.graphics.TextureLoader;
import java.util.ArrayList;

public abstract class CardRenderer {
    public static final EntityNode buttonManager = new EntityNode();
    public static Texture backgroundPainter;
    public static Texture titleFont;
    public static Sprite bannerSprite = null;
    public static Sprite firstItem = null;
    public static Sprite activeItem = null;
    public static Sprite centerSprite = null;
    public static Texture bufferCanvas = null;
    public static Sprite activeCard;
    public static float offsetX, offsetY, cameraOffsetY, offsetYInit = 0.f;
    public static Texture iconFrame, badgeFrame;
    public static Renderer actionButton;
    public static Renderer cityCard = null;
    public static Renderer cancelButton;
    public static Renderer backButtonWidget;
    public static final ArrayList capacityPanels = new ArrayList();
    public static Texture buttonFrame, coinIcon, goldIcon;
    public static Bitmap bgBitmapB;
    public static Assets assetLoader;
    public static int currentMenu = 0;
    public static String pendingText;

    // Returns 1, 0 or -1 for the touched control, depending on its id and the current state.
    public static int resolveMenuAction(Sprite sprite) {
        if (GameFlow.tutorialActive) {
            int action = sprite.frameHeight;
            // During the tutorial, only the highlighted control and ids 500 to 999 go on to normal
            // handling. Every other id is refused, except 72, which is ignored without blocking.
            if (action != GameFlow.tutorialHighlight && (action < 500 || action >= 1000)) {
                if (action == 72)
                    return 0;
                return -1;
            }
        }
        int action = sprite.frameHeight;
        // These id ranges are always ignored (0), whatever the request state.
        if ((action >= 80 && action <= 121) || (action > 1009 && action < 1020) || (action >= 4000 && action < 9300))
            return 0;
        if (action >= 9300 && action < 9400) {
            // Accepted only when no request is pending and the type 50 actor is not being touched.
            // On acceptance the current menu is removed first.
            if (!ServerProtocol.busy && !isTouched(findActorByType(50))) {
                removeFlagged(currentMenu);
                return 1;
            }
            return -1;
        }
        // Ids checked before the labelled block never reach the pending-request checks below it.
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
            // These five ids skip the switch and are accepted only if no request is pending.
            // Unlike a break out of openMenu, they do not remove the current menu.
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
                    case 10:
                        // With no unsaved change, the screen is left at once. Otherwise a confirm
                        // dialog is shown whose 507 button is handled further down by removing
                        // flag 2.
                        if (!isStateChanged()) {
                            removeFlagged(2);
                            return 1;
                        } else {
                            String str2 = Engine.activity.getString(R.string.return_);
                            String str3 = Engine.activity.getString(R.string.discard_flag_changes);
                            boolean loaded = GameRenderer.loaded;
                            drawPurchaseDialog(str2, str3, 1.0f, 90, 0, buildButton(null, buttonFrame, Engine.activity.getString(R.string.no), 56, 1), 507, backButtonWidget, 508, null, 0);
                            Sprite dialog = findActorByType(507);
                            // The dialog is marked dirty so it is redrawn with its new contents.
                            if (dialog != null)
                                dialog.dirty = true;
                        }
                        return -1;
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
                        resetView();
                        removeFlagged(currentMenu);
                        return 1;
                    case 21:
                        // The level check comes before the busy check, so a low-level player sees
                        // the notice even while a request is pending.
                        if (GameEngine.current.profile.level < 3) {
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
                                // When both lists are empty, an error dialog is shown instead of
                                // leaving the current menu.
                                if (ServerProtocol.rewardList.isEmpty() && ServerProtocol.shopList.isEmpty()) {
                                    String str2 = Engine.activity.getString(R.string.error);
                                    String str3 = Engine.activity.getString(R.string.no_friends_following);
                                    boolean loaded = GameRenderer.loaded;
                                    drawPurchaseDialog(str2, str3, 1.0f, 90, 0, actionButton, 501, null, 0, null, 0);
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
                                if (GameEngine.sparkList.isEmpty()) {
                                    String str2 = Engine.activity.getString(R.string.error);
                                    String str3 = Engine.activity.getString(R.string.not_enough_battle_units);
                                    boolean loaded = GameRenderer.loaded;
                                    drawPurchaseDialog(str2, str3, 0.95f, 90, 0, actionButton, 501, null, 0, null, 0);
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
                                // If bit 8 of leftSide is clear, the touch is ignored rather than
                                // refused.
                                if ((GameEngine.current.leftSide & 8) == 0)
                                    return 0;
                                removeFlagged(currentMenu);
                                return 1;
                            case 59:
                                // Checks run in this order: unit validity, then a non-empty
                                // sparkList, then no pending request. The first failure decides
                                // which dialog, if any, appears.
                                if (!allAccepted()) {
                                    String str2 = Engine.activity.getString(R.string.error);
                                    String str3 = Engine.activity.getString(R.string.invalid_units);
                                    boolean loaded = GameRenderer.loaded;
                                    drawPurchaseDialog(str2, str3, 0.95f, 90, 0, cancelButton, 501, actionButton, 525, null, 0);
                                    return -1;
                                }
                                if (GameEngine.sparkList.isEmpty()) {
                                    String str2 = Engine.activity.getString(R.string.error);
                                    String str3 = Engine.activity.getString(R.string.not_enough_battle_units);
                                    boolean loaded = GameRenderer.loaded;
                                    drawPurchaseDialog(str2, str3, 0.95f, 90, 0, actionButton, 501, null, 0, null, 0);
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
                                                                        // Any id not listed anywhere in this method is
                                                                        // accepted here directly, without the
                                                                        // pending-request check that listed pass-through ids
                                                                        // get.
                                                                        return 1;
                                                                }
                                                        }
                                                }
                                        }
                                }
                        }
                        // Reached from the inner breaks (46, 47, 1007 to 1009, 1020, 1025, 1028 to
                        // 1034). This break leaves the outer switch so those ids get the
                        // pending-request check.
                        break;
                }
            }
            if (ServerProtocol.busy)
                return -1;
            return 1;
        }
        // Reached only by breaking out of openMenu. The current menu is removed only when no
        // request is pending.
        if (!ServerProtocol.busy) {
            removeFlagged(currentMenu);
            return 1;
        }
        return -1;
    }

    /**
     * Builds a new 64 by 128 bitmap and sprite on every call, so callers own the result.
     */
    public static Renderer createIconTexture() {
        Texture drawBuffer = new Texture(2);
        drawBuffer.createBitmap(64, 128);
        drawBuffer.clearBitmap();
        // The badge is drawn inset inside the buffer, from (2, 1) with size 60 by 126.
        drawBadge(drawBuffer, GameEngine.current.profile.badgeId, 2, 1, 60, 126);
        return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) drawBuffer.drawnBitmap), GameRenderer.noLightShader);
    }

    public static Renderer createSoundToggle() {
        int iconResId = GameFlow.soundEnabled ? R.raw.tex_snd_on : R.raw.tex_snd_off;
        boolean loaded = GameRenderer.loaded;
        return GameRenderer.createSprite(TextureLoader.loadFromResource(iconResId, false), GameRenderer.noLightShader);
    }

    public static void showChatMessage(String msg) {
        // The previous bubble, if any, is switched to frame 2 before centerSprite is replaced by
        // the new one.
        if (centerSprite != null)
            centerSprite.frameIndex = 2;
        GameFlow.playSoundIndex(2);
        // activeItem must be set before this is called, because the bubble is placed relative to
        // its position.
        float left = activeItem.position.x + 0.28f;
        float top = activeItem.position.y + 0.37f;
        Texture bubble = new Texture(2);
        bubble.createBitmap(512, 512);
        Texture src = loadImage(R.raw.img_bg_chat);
        bubble.drawBitmap2((Bitmap) src.drawnBitmap, 0, 0, 512, 512);
        // The background was already copied into the bubble, so its bitmap can be released here.
        src.recycleBitmap();
        Texture.setColor(0xffeeeeee);
        drawFittedText(bubble, msg, false, 60, 2, Paint.Align.CENTER, 1050.0f);
        // The width is measured with the paint as drawFittedText left it, so these two calls must
        // stay in this order.
        float measured = Texture.paint.measureText(msg);
        // Longer messages get a smaller line height. For example, a message measuring 500 px falls
        // under 760 and gets 200, and one measuring 800 px gets 148.
        int lineHeight = measured < 388.f ? 240 : measured < 760.f ? 200 : 148;
        drawWrappedText(bubble, msg, 390, 256, lineHeight, 90);
        centerSprite = addAnimatedSprite(0.55f, 0.55f, left, top, -11.f, 1048576, 0, GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) bubble.drawnBitmap), GameRenderer.noLightShader), true, false);
    }

    /**
     * With existing set to null, a new 128 by 128 card and sprite are made. Otherwise the existing
     * renderer's bitmap is redrawn in place and the same renderer is returned.
     */
    public static Renderer drawUnitCard(Renderer existing, SpriteSlot slot, boolean dimmed) {
        Texture buffer = new Texture(2);
        if (existing == null) {
            buffer.createBitmap(128, 128);
        } else
            buffer.setBitmap(existing.getTexture().getBitmap());
        buffer.clearBitmap();
        buffer.drawBitmap2(bgBitmapB, 0, 0, 128, 128);
        Bitmap icon = slot.bitmap;
        // The icon is captured once and cached on the slot. If the capture returns null, nothing
        // is cached, the card is drawn without an icon, and the next call tries again.
        if (icon == null) {
            icon = GameRenderer.captureIcon(slot.sprite, false);
            slot.bitmap = icon;
        }
        if (icon != null) {
            if (dimmed) {
                // Draw the icon greyed out.
                Rect bounds = new Rect();
                // Same 120 by 120 box at (4, 6) as the undimmed path, so both variants line up.
                bounds.left = 4;
                bounds.right = 124;
                bounds.top = 6;
                bounds.bottom = 126;
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0.f);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
                Texture.paint.setColorFilter(filter);
                ((Canvas) buffer.canvas).drawBitmap(icon, null, bounds, Texture.paint);
                // Texture.paint is shared, so the grey filter must be cleared, or every later draw
                // would also come out grey.
                Texture.paint.setColorFilter(null);
            } else
                buffer.drawBitmap2(icon, 4, 6, 120, 120);
        }
        // The unit's frameWidth is centred at x 16, and the multiplier text is left-aligned from x
        // 90.
        Texture.setTextStyle(30.0f, false, 0.f, Paint.Align.CENTER);
        buffer.drawOutlinedText(String.valueOf(slot.sprite.frameWidth), 16.0f, 26.0f, 2.0f, -16777216, 0xffcccccc);
        Texture.setTextStyle(30.0f, false, 0.f, Paint.Align.LEFT);
        buffer.drawOutlinedText(Engine.activity.getString(R.string.multiplication) + slot.sprite.visible, 90.0f, 26.0f, 2.0f, -16777216, 0xffcccccc);
        Texture.paint.setColor(0xffeeb80a);
        buffer.drawBitmap2((Bitmap) goldIcon.drawnBitmap, 82, 106, 20, 20);
        buffer.drawText2(String.valueOf(slot.sprite.scaleX), 100.0f, 122.0f);
        if (existing == null)
            return GameRenderer.createSprite(TextureLoader.createFromBitmap((Bitmap) buffer.drawnBitmap), GameRenderer.noLightShader);
        // The bitmap was changed in place, so the texture has to be refreshed for the redraw to
        // show.
        existing.getTexture().refresh();
        return existing;
    }

    /**
     * Returns the first slot whose sprite batch equals name. A filterType of 0 matches any
     * transform, and null is returned when nothing matches. Every listed sprite needs a non-null
     * batch.
     */
    public static SpriteSlot findUnitByName(ArrayList list, String name, int filterType) {
        int count = list.size();
        for (int i = 0; i < count; i++) {
            SpriteSlot slot = (SpriteSlot) list.get(i);
            if (slot.sprite.batch.equals(name) && (filterType == 0 || filterType == slot.sprite.transform))
                return slot;
        }
        return null;
    }

    public static void showCapacityBar(boolean isArsenal, float x, float y) {
        // Arsenal panels use kind 200 and store panels kind 201. This method keeps at most one
        // panel of each kind in capacityPanels.
        int targetKind = isArsenal ? 200 : 201;
        ArrayList list = capacityPanels;
        int count = list.size();
        for (int i = 0; i < count; i++) {
            Marker panel = (Marker) list.get(i);
            // An existing panel is reused: its scale is reset and its label is redrawn into the
            // same shader, so x and y are ignored in this case.
            if (panel.kind == targetKind) {
                panel.scaleX = 0.f;
                panel.scaleY = 3.f;
                Sprite barSprite = panel.sprite;
                barSprite.frameIndex = 1;
                if (isArsenal)
                    buildLabel(barSprite.shader, Engine.activity.getString(R.string.arsenal_capacity), GameEngine.totalScore(GameEngine.spareList), GameEngine.current.arsenalCapacity, 0);
                else
                    buildLabel(barSprite.shader, Engine.activity.getString(R.string.store_capacity), GameEngine.totalScore(GameEngine.debrisList), GameEngine.current.storeCapacity, 0);
                return;
            }
        }
        // x and y are used only when the panel of this kind is created for the first time.
        Marker newPanel = new Marker();
        newPanel.scaleX = 0.f;
        newPanel.scaleY = 3.f;
        newPanel.kind = targetKind;
        if (isArsenal)
            newPanel.sprite = addAnimatedSprite(0.6f, 0.075f, x, y, -10.f, 1048576, 0, buildLabel(null, Engine.activity.getString(R.string.arsenal_capacity), GameEngine.totalScore(GameEngine.spareList), GameEngine.current.arsenalCapacity, 0), true, false);
        else
            newPanel.sprite = addAnimatedSprite(0.6f, 0.075f, x, y, -10.f, 1048576, 0, buildLabel(null, Engine.activity.getString(R.string.store_capacity), GameEngine.totalScore(GameEngine.debrisList), GameEngine.current.storeCapacity, 0), true, false);
        list.add(newPanel);
    }
}
