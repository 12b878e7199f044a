package app.render;

import android.graphics.Bitmap;
import android.graphics.Paint;

import app.graphics.Engine;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Tariffs;
import app.graphics.Texture;

import com.novinsheed.mpa3.R;

import java.text.DecimalFormat;

/**
 * All state is static and shared by every card screen. drawScreen expects bufferCanvas,
 * bitmapCanvas, backgroundScene and infoCard to be set before it is called. Screens 2, 23 and 31
 * also need GameEngine.current or lastBattle.
 */
public abstract class CardRenderer {

    public static Painter coinIcon;
    public static Painter coinIcon2;
    public static Painter gem;
    /**
     * This index selects the cached UnitInfo for screens 25 to 28.
     */
    public static int selectedIndex;
    public static Renderer backgroundScene;
    public static Renderer infoCard;
    public static Renderer coinBg;
    public static Renderer background1;
    public static Renderer selectShape;
    public static Renderer overlayScene;
    public static Backdrop background2;
    public static Painter bufferCanvas;
    public static Painter bitmapCanvas;
    /**
     * Groups digits in threes with the default locale's separator, so 1234567 becomes "1,234,567".
     * DecimalFormat is not thread-safe, so this shared instance must stay on one thread.
     */
    public static final DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    public static Painter flagTexture = null;
    public static Renderer panelScene = null;
    public static Renderer listScene = null;
    public static Renderer popupScene = null;
    public static Renderer dialogScene = null;
    public static boolean pendingRefresh = false;
    /**
     * timer and hits are compared by screen 33 to decide whether its values can be drawn.
     */
    public static int timer = 0;
    public static int hits = 0;

    // Draws the static layer of the given screen into the buffer canvas and refreshes its texture.
    public static void drawScreen(int index) {
        // The buffer is cleared first so nothing from the screen drawn before stays under this
        // one.
        bufferCanvas.clear();

        // Screens 10 to 20, 34 and 35 use a full 1024x1024 raw background. All other screens get
        // tinted side bars under the scene bitmap.
        if ((index >= 10 && index <= 20) || index == 34 || index == 35) {
            // The bitmap is decoded on every call and recycled right after drawing, so it is never
            // reused. If decoding gives null, the background is skipped and only the cleared
            // buffer remains.
            Bitmap bitmap = Texture.decodeBitmap(Engine.activity.getResources().openRawResource(R.raw.tex_bg_lb));
            if (bitmap != null) {
                bufferCanvas.drawBitmap2(bitmap, 0, 0, 1024, 1024);
                bitmap.recycle();
            }
        } else {
            // the side bars turn red after a lost battle
            int outerColor;
            // Red only for screen 23 after a lost battle. Every other screen here, and a won
            // battle, gets green.
            if (index == 23 && !GameEngine.lastBattle.isWon()) {
                outerColor = 0xffff0000;
            } else {
                outerColor = 0xff00ff00;
            }

            // Both side bars come from the same bitmapCanvas bitmap, at x 10 and x 970. They are
            // drawn before the scene bitmap, so they show only where that bitmap lets them
            // through.
            bufferCanvas.drawTintedBitmap((Bitmap) bitmapCanvas.bitmap, 10, 390, 48, 278, outerColor);
            bufferCanvas.drawTintedBitmap((Bitmap) bitmapCanvas.bitmap, 970, 390, 48, 278, outerColor);
            bufferCanvas.drawBitmap2(backgroundScene.getFirst().getBitmap(), 0, 0, 1024, 1024);
        }
        switch (index) {
            case 1:
            case 2: {
                // The title depends only on the index: gold for 1, gem for 2.
                String str = null;
                if (1 == index) {
                    str = Engine.activity.getString(R.string.upgrade_gold);
                    drawCenteredText(str, 60, 64);
                } else {
                    str = Engine.activity.getString(R.string.upgrade_gem);
                    drawCenteredText(str, 60, 64);
                }

                bufferCanvas.setTextStyle(74, false, 0, Paint.Align.CENTER);

                String text;
                if (1 == index) {
                    text = Engine.activity.getString(R.string.ask_upgrade_gold_mine);
                } else {
                    text = Engine.activity.getString(R.string.ask_upgrade_gem_mine);
                }
                bufferCanvas.drawText2(text, 512, 260);
                bufferCanvas.setTextStyle(80, false, 0, Paint.Align.LEFT);
                bufferCanvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, R.string.cost, new StringBuilder(), " :"), 630, 400);

                if (1 == index) {
                    bufferCanvas.drawBitmap2((Bitmap) coinIcon2.bitmap, 324, 350, 60, 60);
                    bufferCanvas.setGreenColor();
                    // The gold cost comes from xp + 1 passed through GameEngine.square, times
                    // Tariffs.goldUpgradeRate.
                    bufferCanvas.drawText2(numberFormat.format(GameEngine.square(GameEngine.current.xp + 1) * Tariffs.goldUpgradeRate), 390, 400);
                    drawStats(1, GameEngine.current.xp);
                } else {
                    bufferCanvas.setColor(0xffdddddd);
                    bufferCanvas.setTextStyle(70, false, 0, Paint.Align.RIGHT);
                    int mul = 0;

                    // The multiplier doubles per level: 1, 2, 4, 8. A level outside 1..4 leaves it
                    // at 0, so the shown cost is 0. For example, level 3 with a gemUpgradeRate of
                    // 100 shows 400.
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

                    // The formatted amount and a space are passed in as the prefix of the currency
                    // string.
                    bufferCanvas.drawText2(TextUtils.resourceToString(Engine.activity, R.string.currency,
                            new StringBuilder().append(numberFormat.format(mul * Tariffs.gemUpgradeRate)).append(" ")), 460, 400);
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
                drawCostPanel(Engine.activity.getString(R.string.upgrade_arsenal), Engine.activity.getString(R.string.ask_upgrade_arsenal), GameEngine.current.state.arsenalLevel, 3);
            }
            break;
            case 7: {
                String str = Engine.activity.getString(R.string.arsenal_filters);
                drawCenteredText(str, 60, 64);
            }
            break;
            case 8: {
                drawCostPanel(Engine.activity.getString(R.string.upgrade_battle_units), Engine.activity.getString(R.string.ask_upgrade_battle_units), GameEngine.current.state.unitsLevel, 3);
            }
            break;
            case 9: {
                String str = Engine.activity.getString(R.string.settings);
                drawCenteredText(str, 60, 64);

                bufferCanvas.setTextStyle(70.0f, false, 0, Paint.Align.CENTER);
                bufferCanvas.setRedColor();
                bufferCanvas.drawText2(Engine.activity.getString(R.string.for_following), 512, 240);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.for_friendship), 512, 570);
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
                // The empty-list message appears only when the protocol is not busy. A list that
                // is still loading is therefore not reported as empty. Screens 12 to 18 each check
                // their own list.
                if ((!ServerProtocol.busy) && (ServerProtocol.rewardList.isEmpty())) {
                    bufferCanvas.drawText2(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 13: {
                String str = Engine.activity.getString(R.string.followers);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.offerList.isEmpty())) {
                    bufferCanvas.drawText2(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 14: {
                String str = Engine.activity.getString(R.string.follow_reqs);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.tradeList.isEmpty())) {
                    bufferCanvas.drawText2(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 15: {
                String str = Engine.activity.getString(R.string.friend_reqs);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.requestList.isEmpty())) {
                    bufferCanvas.drawText2(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 16: {
                String str = Engine.activity.getString(R.string.friends);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.shopList.isEmpty())) {
                    bufferCanvas.drawText2(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 17: {
                String str = Engine.activity.getString(R.string.top_sellers);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.queueList.isEmpty())) {
                    bufferCanvas.drawText2(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 18: {
                String str = Engine.activity.getString(R.string.top_buyers);
                drawCenteredText(str, 54, 48);
                if ((!ServerProtocol.busy) && (ServerProtocol.bonusList.isEmpty())) {
                    bufferCanvas.drawText2(Engine.activity.getString(R.string.no_item), 512, 500);
                }
            }
            break;
            case 21: {
                String str = Engine.activity.getString(R.string.help);
                drawCenteredText(str, 60, 64);

                bufferCanvas.setTextStyle(80.0f, false, 0, Paint.Align.CENTER);
                bufferCanvas.setRedColor();
                drawWrappedText(bufferCanvas, Engine.activity.getString(R.string.social_help), 880, 512, 200, 100);
            }
            break;
            case 22: {
                drawCostPanel(Engine.activity.getString(R.string.upgrade_store),
                        Engine.activity.getString(R.string.ask_upgrade_store), GameEngine.current.storeLevel, 3);
            }
            break;
            case 23: {
                String str;
                if (GameEngine.lastBattle.isWon()) {
                    str = Engine.activity.getString(R.string.win);
                } else {
                    str = Engine.activity.getString(R.string.lose);
                }
                drawCenteredText(str, 70, 64);

                drawBattleResult();
            }
            break;
            case 24: {
                String str = Engine.activity.getString(R.string.rank);
                drawCenteredText(str, 70, 64);

                drawRankResult();
            }
            break;
            case 25: {
                // The item at selectedIndex is cast to UnitInfo. selectedIndex must be a valid
                // index into cachedItems and that item must be a UnitInfo, or this throws. Screens
                // 25 to 28 pass 4 to 7 as the last argument.
                drawCostPanel(Engine.activity.getString(R.string.upgrade_unit_hp), Engine.activity.getString(R.string.ask_unit_hp_upgrade), ((UnitInfo) GameEngine.cachedItems.get(selectedIndex)).hpLevel, 4);
            }
            break;
            case 26: {
                drawCostPanel(Engine.activity.getString(R.string.upgrade_unit_damage), Engine.activity.getString(R.string.ask_unit_damage_upgrade), ((UnitInfo) GameEngine.cachedItems.get(selectedIndex)).damageLevel, 5);
            }
            break;
            case 27: {
                String str = Engine.activity.getString(R.string.upgrade_unit_range);
                drawCostPanel(str, Engine.activity.getString(R.string.ask_unit_range_upgrade), ((UnitInfo) GameEngine.cachedItems.get(selectedIndex)).rangeLevel, 6);
            }
            break;
            case 28: {
                String str = Engine.activity.getString(R.string.upgrade_unit_energy);
                drawCostPanel(str, Engine.activity.getString(R.string.ask_unit_energy_upgrade), ((UnitInfo) GameEngine.cachedItems.get(selectedIndex)).energyLevel, 7);
            }
            break;
            case 29:
            case 30: {
                String str = Engine.activity.getString(R.string.rewards);
                drawCenteredText(str, 60, 64);

                // Screen 29 shows the current event and screen 30 the next one.
                boolean isCurrent = index == 29;
                // A state of 0 selects the primary flags, slots and prize unit of the event. Any
                // other state selects the secondary ones.
                boolean flag = Hud.getState() == 0;
                Hud hud = null;
                if (isCurrent) {
                    hud = GameEngine.currentEvent();
                } else {
                    hud = GameEngine.nextEvent();
                }
                // This break leaves the whole switch, not just the block, so with no event only
                // the title is drawn and the texture is still refreshed below.
                if (hud == null) {
                    break;
                }

                // Rows are 80 px apart starting at y 290, which equals r1Y, for eight ranks in
                // total.
                int titleSize = 46;
                int r0Y = 220;
                int r1Y = 290;
                int leftCol = 100;
                int rightCol = 760;
                int rankCol = 440;

                bufferCanvas.setTextStyle(60, false, 0, Paint.Align.LEFT);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.tournament_symbol), 420, 150);

                drawFlagMark(bufferCanvas, hud.symbol, 320, 110, 70, 70);

                bufferCanvas.setTextStyle(titleSize, false, 0, Paint.Align.RIGHT);
                bufferCanvas.setColor(0xffDDDDDD);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.rank_points), leftCol + 140, r0Y);

                bufferCanvas.setTextStyle(50, false, 0, Paint.Align.LEFT);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.champion), rightCol, r1Y);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.ranking_2), rightCol, r1Y + 80);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.ranking_3), rightCol, r1Y + 80 + 80);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.ranking_4), rightCol, r1Y + 80 + 80 + 80);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.ranking_5), rightCol, r1Y + 80 + 80 + 80 + 80);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.ranking_6), rightCol, r1Y + 80 + 80 + 80 + 80 + 80);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.ranking_7), rightCol, r1Y + 80 + 80 + 80 + 80 + 80 + 80);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.ranking_8), rightCol, r1Y + 80 + 80 + 80 + 80 + 80 + 80 + 80);

                int smallFlagX = 560;
                int bigFlagX = 700;

                // The first three rows get a flag and the first four a slot. Subtracting titleSize
                // or 40 lifts each icon from the text baseline to the row top.
                drawFlagMark(bufferCanvas, flag ? hud.primaryFlag1 : hud.secondaryFlag1, smallFlagX, 290 - titleSize, 70, 70);
                drawFlagMark(bufferCanvas, flag ? hud.primaryFlag2 : hud.secondaryFlag2, smallFlagX, 290 + 80 - titleSize, 64, 70);
                drawFlagMark(bufferCanvas, flag ? hud.primaryFlag3 : hud.secondaryFlag3, smallFlagX, 290 + 80 + 80 - titleSize, 70, 70);

                drawSlot(bufferCanvas, flag ? hud.primarySlot1 : hud.secondarySlot1, bigFlagX, 290 - 40, titleSize);
                drawSlot(bufferCanvas, flag ? hud.primarySlot2 : hud.secondarySlot2, bigFlagX, 290 + 80 - 40, titleSize);
                drawSlot(bufferCanvas, flag ? hud.primarySlot3 : hud.secondarySlot3, bigFlagX, 290 + 80 + 80 - 40, titleSize);
                drawSlot(bufferCanvas, flag ? hud.primarySlot4 : hud.secondarySlot4, bigFlagX, 290 + 80 + 80 + 80 - 40, titleSize);

                // Every prize is this unit times a fixed per-rank factor: 5000, 3000, 1000, 300,
                // 100, 50, 20 and 10. The long literals keep the product in long, so a large unit
                // cannot overflow int. For example, a unit of 2 gives 10,000 for the champion.
                long intercom = (flag ? hud.primaryPrizeUnit : hud.secondaryPrizeUnit);
                bufferCanvas.setGrayColor();
                bufferCanvas.drawText2(numberFormat.format(5000L * intercom), leftCol, 290);
                bufferCanvas.drawText2(numberFormat.format(3000L * intercom), leftCol, r1Y + 80);
                bufferCanvas.drawText2(numberFormat.format(1000L * intercom), leftCol, r1Y + 80 + 80);
                bufferCanvas.drawText2(numberFormat.format(300L * intercom), leftCol, r1Y + 80 + 80 + 80);
                bufferCanvas.drawText2(numberFormat.format(100L * intercom), leftCol, r1Y + 80 + 80 + 80 + 80);
                bufferCanvas.drawText2(numberFormat.format(50L * intercom), leftCol, r1Y + 80 + 80 + 80 + 80 + 80);
                bufferCanvas.drawText2(numberFormat.format(20L * intercom), leftCol, r1Y + 80 + 80 + 80 + 80 + 80 + 80);
                bufferCanvas.drawText2(numberFormat.format(10L * intercom), leftCol, r1Y + 80 + 80 + 80 + 80 + 80 + 80 + 80);

                bufferCanvas.setTextStyle(50, true, 0, Paint.Align.LEFT);
                bufferCanvas.setGreenColor();
                // The coin column uses factors 50, 40, 30, 20, 14, 10, 7 and 4. Each coin icon
                // sits 50 px left of its number and 34 px above the baseline. For example, a unit
                // of 2 gives 100 coins for the champion.
                bufferCanvas.drawText2(String.valueOf(50L * intercom), rankCol, 290);
                bufferCanvas.drawBitmap2((Bitmap) coinIcon2.bitmap, rankCol - 50, 290 - 34, 40, 40);
                bufferCanvas.drawText2(String.valueOf(40L * intercom), rankCol, 290 + 80);
                bufferCanvas.drawBitmap2((Bitmap) coinIcon2.bitmap, rankCol - 50, 290 - 34 + 80, 40, 40);
                bufferCanvas.drawText2(String.valueOf(30L * intercom), rankCol, 290 + 80 + 80);
                bufferCanvas.drawBitmap2((Bitmap) coinIcon2.bitmap, rankCol - 50, 290 - 34 + 80 + 80, 40, 40);
                bufferCanvas.drawText2(String.valueOf(20L * intercom), rankCol, 290 + 80 + 80 + 80);
                bufferCanvas.drawBitmap2((Bitmap) coinIcon2.bitmap, rankCol - 50, 290 - 34 + 80 + 80 + 80, 40, 40);
                bufferCanvas.drawText2(String.valueOf(14L * intercom), rankCol, 290 + 80 + 80 + 80 + 80);
                bufferCanvas.drawBitmap2((Bitmap) coinIcon2.bitmap, rankCol - 50, 290 - 34 + 80 + 80 + 80 + 80, 40, 40);
                bufferCanvas.drawText2(String.valueOf(10L * intercom), rankCol, 290 + 80 + 80 + 80 + 80 + 80);
                bufferCanvas.drawBitmap2((Bitmap) coinIcon2.bitmap, rankCol - 50, 290 - 34 + 80 + 80 + 80 + 80 + 80, 40, 40);
                bufferCanvas.drawText2(String.valueOf(7L * intercom), rankCol, 290 + 80 + 80 + 80 + 80 + 80 + 80);
                bufferCanvas.drawBitmap2((Bitmap) coinIcon2.bitmap, rankCol - 50, 290 - 34 + 80 + 80 + 80 + 80 + 80 + 80, 40, 40);
                bufferCanvas.drawText2(String.valueOf(4L * intercom), rankCol, 290 + 80 + 80 + 80 + 80 + 80 + 80 + 80);
                bufferCanvas.drawBitmap2((Bitmap) coinIcon2.bitmap, rankCol - 50, 290 - 34 + 80 + 80 + 80 + 80 + 80 + 80 + 80, 40, 40);
            }
            break;
            case 31: {
                String str = Engine.activity.getString(R.string.caution);
                drawCenteredText(str, 60, 64);

                bufferCanvas.setRedColor();
                bufferCanvas.setTextStyle(80, false, 0, Paint.Align.CENTER);
                bufferCanvas.drawText2(Engine.activity.getString(R.string.last_trn_results), 512, 250);

                bufferCanvas.setColor(0xffcccccc);
                // A pending value of 1 shows the champion text after the label instead of the
                // number.
                if (GameEngine.current.pending == 1) {
                    StringBuilder builder = new StringBuilder();
                    TextUtils.appendResource(Engine.activity, R.string.index, builder, ": ");
                    // The champion text is built onto the "index: " prefix already in the builder.
                    bufferCanvas.drawText2(TextUtils.resourceToString(Engine.activity, R.string.champion, builder), 512, 400);
                } else {
                    StringBuilder builder = new StringBuilder();
                    TextUtils.appendResource(Engine.activity, R.string.index, builder, ": ");
                    bufferCanvas.drawText2(builder.append(GameEngine.current.pending).toString(), 512, 400);
                }
                Profile profile = GameEngine.current;
                // The reward block needs both coins and amount above zero. If either is zero or
                // negative, only the rank line is shown.
                if (profile.rewardCoins > 0 && profile.rewardAmount > 0) {
                    bufferCanvas.setColor(0xff00cc00);
                    bufferCanvas.drawText2(Engine.activity.getString(R.string.reward), 512, 550);
                    drawSlot(bufferCanvas, GameEngine.current.rewardSlot, 350, 490, 64);
                    bufferCanvas.setGrayColor();
                    bufferCanvas.drawText2(numberFormat.format(GameEngine.current.rewardAmount), 512, 770);

                    bufferCanvas.setGreenColor();
                    bufferCanvas.setTextStyle(80, true, 0, Paint.Align.LEFT);
                    bufferCanvas.drawBitmap2((Bitmap) coinIcon2.bitmap, 430, 616, 60, 60);
                    bufferCanvas.drawText2(String.valueOf(GameEngine.current.rewardCoins), 500, 670);
                }
            }
            break;
            case 32: {
                String str = Engine.activity.getString(R.string.wall_info);
                drawCostPanel(str, Engine.activity.getString(R.string.ask_wall_upgrade), GameEngine.current.state.wallLevel, 8);
            }
            break;
            case 33: {
                String str = Engine.activity.getString(R.string.wall_info);
                drawCenteredText(str, 60, 64);
                // Values are drawn only when timer equals hits. Otherwise only the title is drawn
                // and request 18 is sent, so the screen has to be drawn again later to show the
                // values.
                if (timer == hits) {
                    bufferCanvas.setTextStyle(80, true, 0, Paint.Align.LEFT);
                    // The labels are left-aligned from x 680. The values below are right-aligned
                    // to x 440.
                    bufferCanvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, R.string.level, new StringBuilder(), " :"), 680, 320);
                    bufferCanvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, R.string.resistance, new StringBuilder(), " :"), 680, 540);
                    bufferCanvas.setTextStyle(80, true, 0, Paint.Align.RIGHT);
                    bufferCanvas.setColor(0xffcccccc);
                    bufferCanvas.drawText2(TextUtils.resourceToStringWith(Engine.activity, R.string.max,
                            new StringBuilder().append(GameEngine.current.state.wallLevel).append(" ("), ")"), 440, 320);
                    bufferCanvas.drawText2(numberFormat.format(ServerProtocol.positionX), 440, 540);
                } else {
                    ServerProtocol.requestWithCooldown(18);
                }
            }
            break;
            case 34: {
                String str = Engine.activity.getString(R.string.achievements);
                drawCenteredText(str, 54, 48);

                bufferCanvas.setTextStyle(60, false, 0, Paint.Align.CENTER);
                bufferCanvas.setColor(0xffcccccc);
                // The two bitCount results are added as ints before " / 50" is appended, because
                // evaluation runs left to right. For example, alpha 0b1011 and tapCount 0b1 give
                // "4 / 50".
                bufferCanvas.drawText2(Integer.bitCount(GameEngine.current.alpha) + Integer.bitCount(GameEngine.current.tapCount) + " / 50", 730, 950);
            }
            break;
            case 35: {
                StringBuilder builder = new StringBuilder();
                TextUtils.appendResource(Engine.activity, R.string.background, builder, " ");
                // The title is the background label followed by the number of background2.
                String str = builder.append(background2.number).toString();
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
                    bufferCanvas.setTextStyle(62, false, 0, Paint.Align.RIGHT);
                    bufferCanvas.setRedColor();
                    bufferCanvas.drawText2(Engine.activity.getString(R.string.uid_header), 940, 180);

                    bufferCanvas.setTextStyle(62, false, 0, Paint.Align.LEFT);
                    bufferCanvas.setColor(0xff00a000);
                    // substring(1) drops the first character of the name. An empty playerName
                    // throws StringIndexOutOfBoundsException.
                    bufferCanvas.drawText2(GameEngine.current.playerName.substring(1), 48, 180);

                    bufferCanvas.setTextStyle(52, false, 0, Paint.Align.RIGHT);
                    bufferCanvas.setRedColor();
                    drawWrappedText(bufferCanvas, Engine.activity.getString(R.string.uid_comment_1), 880, 940, 260, 64);

                    bufferCanvas.setTextStyle(60, false, 0, Paint.Align.RIGHT);
                    bufferCanvas.setColor(0xffF00000);
                    drawWrappedText(bufferCanvas, Engine.activity.getString(R.string.uid_comment_2), 880, 940, 410, 64);
                }
            }
            break;
            case 39: {
                String str = Engine.activity.getString(R.string.rate);
                drawCenteredText(str, 60, 64);

                int starSize = 100;
                // Stars are drawn only when shape image 1 exists. The five stars are 100 px wide
                // and placed edge to edge from x 262 to 762.
                Painter starBitmap = getShapeImage(1);
                if (starBitmap != null) {
                    // All five stars use palette color 16.
                    bufferCanvas.drawTintedBitmap((Bitmap) starBitmap.bitmap, 262, 160, starSize, starSize, Painter.paletteColor(16));
                    bufferCanvas.drawTintedBitmap((Bitmap) starBitmap.bitmap, 362, 160, starSize, starSize, Painter.paletteColor(16));
                    bufferCanvas.drawTintedBitmap((Bitmap) starBitmap.bitmap, 462, 160, starSize, starSize, Painter.paletteColor(16));
                    bufferCanvas.drawTintedBitmap((Bitmap) starBitmap.bitmap, 562, 160, starSize, starSize, Painter.paletteColor(16));
                    bufferCanvas.drawTintedBitmap((Bitmap) starBitmap.bitmap, 662, 160, starSize, starSize, Painter.paletteColor(16));
                }
                bufferCanvas.setTextStyle(80, false, 0, Paint.Align.CENTER);
                bufferCanvas.setRedColor();
                drawWrappedText(bufferCanvas, Engine.activity.getString(R.string.rate_comment), 880, 512, 400, 100);
            }
            break;
            case 40: {
                String str = Engine.activity.getString(R.string.gift_code);
                drawCenteredText(str, 70, 64);
                bufferCanvas.setTextStyle(76, false, 0, Paint.Align.CENTER);
                bufferCanvas.setRedColor();
                drawWrappedText(bufferCanvas, Engine.activity.getString(R.string.gift_code_received), 880, 512, 240, 100);

                // Bit 0 of currentType selects coinIcon with the default color. Without it,
                // coinIcon2 with green is used, and the same color applies to the number drawn
                // after.
                if ((ServerProtocol.currentType & 1) > 0) {
                    bufferCanvas.drawBitmap2((Bitmap) coinIcon.bitmap, 330, 400, 100, 100);
                    bufferCanvas.setDefaultColor();
                } else {
                    bufferCanvas.drawBitmap2((Bitmap) coinIcon2.bitmap, 330, 400, 100, 100);
                    bufferCanvas.setGreenColor();
                }

                bufferCanvas.setTextStyle(130, false, 0, Paint.Align.LEFT);

                bufferCanvas.drawText2(String.valueOf(ServerProtocol.altType), 440, 480);
            }
            break;
            default:
                break;
        }
        // This runs for every index, including unhandled ones and the early exit of screens 29 and
        // 30. The texture is updated only after all drawing into the buffer is done.
        infoCard.getFirst().refreshTexture();
    }
}
