package render;

import android.graphics.Bitmap;
import android.graphics.Paint.Align;

import com.novinsheed.mpa3.R;

import app.graphics.Engine;
import app.graphics.Painter;
import graphics.PlatformData;
import app.graphics.Renderer;
import graphics.Sprite;
import app.graphics.Texture;
import app.graphics.TextureLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class UiRenderer {
    public static float offsetX;
    public static float cameraOffsetY;
    public static Painter bottomCanvas;
    public static final DecimalFormat numberFormat;
    public static Painter bannerFont;
    public static Painter canvas;
    public static Sprite activeItem;
    public static Painter badgeFrame;
    public static Sprite activeCard;
    public static Bitmap badgeSheet;
    public static Sprite backgroundSprite;
    public static Painter backgroundDrawer;
    public static Painter bufferCanvas;
    public static Bitmap bgBitmapB;
    public static final ArrayList buttonList;
    public static Painter[] canvases;
    public static Sprite buttonSprite;
    public static int classLevel;
    public static Painter bgImage;
    public static Sprite focusedButton;
    public static Renderer actionButton;
    public static final ArrayList animationSlots;
    public static final ArrayList capacityPanels;
    public static Renderer achievementInfo;
    public static Sprite dragItem;
    public static Renderer cancelButton;
    public static Painter coinIcon3;
    public static Renderer arsenalLabel;
    public static float offsetY;
    public static final BackgroundState buttonManager;
    public static Painter coinIcon2;
    public static boolean autoScroll;
    public static Sprite goldGroup;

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
        p.drawBitmap((Bitmap) bgImage.target, 0, 0, 1024, 256);
        drawFittedText(p, desc, true, 70, 4, Align.RIGHT, 340.0f);
        Painter.setColor(0xFFAAAAAA);
        p.drawText(desc, 980, 100);
        int divLevel = 1, unitCount;
        flag[0] = false;

        // Bit 16 marks the last tier. Only the bare number is drawn, and flag[0] stays false.
        if((needCount & 16) > 0) {
            Painter.setTextStyle(56, false, 0.0f, Align.CENTER);
            p.drawText(numberFormat.format(nextRank), 512, 190);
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
            p.drawText(nStr, 980, 180);
            Painter.setTextStyle(54, true, 0.0f, Align.LEFT);

            Painter.setGreenColor();
            p.drawBitmap((Bitmap) coinIcon2.target, 450, 60, 50, 50);
            // The reward is the multiplier times the unit. For example, bit 4 set with bit 8 clear
            // shows 30 * rewardUnit.
            p.drawText(String.valueOf(divLevel * PlatformData.rewardUnit), 500, 100);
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
                p.drawRoundRect(50, 176, 280, 10, 2, 2);
                Painter.setColor(0xFF00FF00);
                p.drawRoundRect(52, 178, 276 * progress, 6, 2, 2);
                Painter.setTextStyle(50, false, 0.0f, Align.CENTER);
                p.drawOutlinedText(numberFormat.format(nextRank), 190, 180, 4, 0xFF000000, 0xFFDDDDDD);
            }
        }

        // Icon n is lit only when its threshold is reached and the bit of the tier before it is
        // set. The first icon needs only rank4.
        Painter buildIcon = getBuildingImage(1);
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
                    renderTextTexture(card.shader, null, String.valueOf(ServerProtocol.shopList.size()), 256, 64, 0xFFDDDDDD, 50, Align.CENTER);
                    break;
                }
                case -14: {
                    renderTextTexture(card.shader, null, String.valueOf(ServerProtocol.offerList.size()), 256, 64, 0xFFDDDDDD, 50, Align.CENTER);
                    break;
                }
                case -13: {
                    renderTextTexture(card.shader, null, String.valueOf(ServerProtocol.rewardList.size()), 256, 64, 0xFFDDDDDD, 50, Align.CENTER);
                }
            }
        }
    }

    /**
     * An item already in inventory only has its count changed, and its card is redrawn if present.
     * A new item copies srcItem but starts with countDelta, not the source count.
     */
    public static void addItemCount(Item srcItem, int countDelta) {
        ArrayList cardList = animationSlots;
        ArrayList itemList = GameEngine.inventoryList;
        SpriteSlot card;
        Item item = GameEngine.findByName(itemList, srcItem.name, 0);
        if(item != null) {
            item.count += countDelta;
            card = findStateByName(cardList, srcItem.name, 0);
            if(card != null) {
                drawBuildingCard(card.left.shader, card.sprite);
            }

            return;
        }

        item = new Item(0);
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
                localX = card.left.position.offset + 0.3f + 0.15f;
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
        boolean rankEnabled = GameRenderer.rankEnabled;
        UnitStats ps = GameEngine.playerState;
        if (ps.reload > 0) {
            // A positive range means a rank-up, and range is the reward amount shown.
            if (ps.range > 0) {
                canvas.setTextStyle(60, false, 0f, Align.RIGHT);
                canvas.setColor(0xFFFFFFFF);
                canvas.drawText(
                    TextUtils.resourceToStringWith(Engine.activity, R.string.rank_up, new StringBuilder(), " :"),
                    940, 220);
                canvas.setTextStyle(64, true, 0f, Align.LEFT);
                canvas.setGrayColor();
                canvas.drawText(GameEngine.getRankName(GameEngine.current.state.slot), 400, 220);
                canvas.setTextStyle(64, true, -0.3f, Align.RIGHT);
                canvas.setColor(0xFF00DC00);
                canvas.drawText(
                    TextUtils.resourceToStringWith(Engine.activity, R.string.reward, new StringBuilder(), " :"),
                    940, 340);
                canvas.setTextStyle(64, false, 0f, Align.LEFT);
                canvas.setGreenColor();
                canvas.drawBitmap((Bitmap) coinIcon2.target, 402, 298, 48, 48);
                resultY = 460;
                canvas.drawText(String.valueOf(ps.range), 460, 340);
            }
            else {
                canvas.setTextStyle(60, false, 0f, Align.CENTER);
                canvas.setGrayColor();
                if (GameEngine.current.combo == 0) {
                    drawBadge(canvas, GameEngine.current.state.slot, 455, 160, 114, 240);
                    canvas.drawText(GameEngine.getRankName(GameEngine.current.state.slot), 512, 440);
                } else {
                    drawBadge(canvas, GameEngine.current.state.slot, 200, 160, 114, 240);
                    canvas.drawText(GameEngine.getRankName(GameEngine.current.state.slot), 257, 440);
                    drawBadge(canvas, GameEngine.current.state.slot + 1, 730, 160, 114, 240);
                    canvas.drawText(GameEngine.getRankName(GameEngine.current.state.slot + 1), 787, 440);
                    canvas.drawBitmap((Bitmap) coinIcon3.target, 432, 280, 160, 40);
                    canvas.setColor(0xFFCCCCCC);
                    canvas.drawText(Engine.activity.getString(R.string.next), 512, 250);
                }
                resultY = 560;
            }
        }
        if (ps.reload > 1) {
            String label;
            if (GameRenderer.gameMode == 4) {
                label = TextUtils.resourceToStringWith(Engine.activity, R.string.trn_reward, new StringBuilder(), " :");
            } else {
                label = TextUtils.resourceToStringWith(Engine.activity, R.string.num_destroyed, new StringBuilder(), " :");
            }
            canvas.setTextStyle(60, false, 0f, Align.RIGHT);
            canvas.setColor(0xFFFFFFFF);
            canvas.drawText(label, 940, resultY);
            canvas.setTextStyle(64, false, 0f, Align.LEFT);
            canvas.setColor(0xFFE87800);
            canvas.drawText(String.valueOf(ps.destroyed), 120, resultY);
            resultY += 120;
        }
        if (ps.reload > 2) {
            if (GameEngine.current.combo == 0) {
                canvas.setTextStyle(60, false, 0f, Align.RIGHT);
                canvas.setColor(0xFFFFFFFF);
                canvas.drawText(
                    TextUtils.resourceToStringWith(Engine.activity, R.string.rank_points, new StringBuilder(), " :"),
                    940, resultY);
                canvas.setTextStyle(64, false, 0f, Align.LEFT);
                canvas.setGrayColor();
                canvas.drawText(numberFormat.format(GameEngine.current.state.flags), 120, resultY);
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
                    renderLabel(null, builder.append(ps.destroyed).append("+ ").toString(), GameEngine.current.state.flags, winFlag, 0xFF00FF00), true, false);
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
    public static void recordChange(Item target, int changeType, int unitCount) {
        long refState = 0;
        if (target != null) {
            refState = GameEngine.packState(target);
        }
        ArrayList list = buttonList;
        int i = list.size() - 1;
        while (i >= 0) {
            PendingChange pc = (PendingChange) list.get(i);
            if (target != null && pc.sprite != null) {
                if (pc.sprite.name.equals(target.name) && refState == GameEngine.packState(pc.sprite)) {
                    if ((changeType == 2 && pc.kind == 3) || (changeType == 3 && pc.kind == 2)) {
                        // The opposite entry is smaller. It is dropped, and the rest is queued as
                        // a new entry: pending kind 3 of 5 against kind 2 of 8 leaves kind 2 of 3.
                        if (pc.count < unitCount) {
                            unitCount -= pc.count;
                            list.remove(i);
                            break;
                        }
                        // Equal counts reach 0 here and the entry is removed.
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
        PendingChange pc = new PendingChange();
        pc.sprite = target;
        pc.count = unitCount;
        pc.kind = changeType;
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

    static {
        // Groups thousands in the default locale, so 1234567 becomes "1,234,567" in English.
        numberFormat = new DecimalFormat("#,###,###");
        goldGroup = null;
        activeItem = null;
        activeCard = null;
        bgImage = null;
        badgeSheet = null;
        buttonManager = new BackgroundState();
        autoScroll = false;
        offsetY = 0.0f;
        buttonList = new ArrayList();
        animationSlots = new ArrayList();
        capacityPanels = new ArrayList();
    }
}
