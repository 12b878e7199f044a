package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import app.graphics.GameFlow;
import app.graphics.Painter;
import app.graphics.Renderer;
import app.graphics.Sprite;
import app.graphics.TextureLoader;
import com.novinsheed.mpa3.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Holds the shared textures, sprites and lists used to draw cards, icons and flag marks. All state
 * is static.
 */
public abstract class CardRenderer
{
    public static Painter coinIcon;
    public static Painter goldIcon;
    public static Painter badgeFrame;
    public static int itemCount;
    public static Painter bannerFont;
    public static Painter[] canvases;
    public static Renderer frameTexture;
    public static Renderer emptyCard;
    public static Sprite targetCard;
    public static Renderer arrowTexture;
    public static Sprite dragItem;
    public static Renderer cancelButton;
    public static Sprite buttonSprite;
    public static Renderer arsenalRow;
    public static Sprite focusedButton;
    public static Renderer arsenalLabel;
    public static Renderer flagTexture;
    public static Sprite activeCard;
    public static Painter canvas;
    public static Painter backgroundPainter;
    public static Painter bitmapCanvas;
    /**
     * Digits are grouped in threes with the default locale's separator, so 1234567 becomes
     * "1,234,567" in an English locale.
     */
    public static final DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    public static Sprite bannerSprite;
    public static Sprite goldGroup;
    public static Sprite firstItem;
    public static Sprite centerSprite;
    public static Sprite backgroundSprite;
    public static Painter bufferCanvas;
    public static Bitmap badgeSheet;
    public static Bitmap backgroundBitmap;
    public static boolean animEnabled;
    public static int frameCounter;
    public static final ArrayList spriteList;
    public static final ArrayList activeItems;
    public static final ArrayList capacityPanels;
    
    static {
        bannerSprite = null;
        goldGroup = null;
        firstItem = null;
        centerSprite = null;
        backgroundSprite = null;
        bufferCanvas = null;
        badgeSheet = null;
        backgroundBitmap = null;
        animEnabled = true;
        CardRenderer.frameCounter = 0;
        spriteList = new ArrayList();
        activeItems = new ArrayList();
        capacityPanels = new ArrayList();
    }
    
    /**
     * Draws a size x size icon at (x, y) from one of the numbered patterns, tinted with up to four
     * palette colors. A flag above zero adds a mark on top.
     */
    public static void drawCardIcon(final Painter painter, final int pattern, final int color1, final int color2, final int color3, final int color4, final int flag, final int x, final int y, final int size) {
        switch (pattern) {
            case 1:
            case 8:
            case 16:
            case 17: {
                final float scale = size;
                final int middle = (int) (0.322F * scale);
                final int band = (int) (0.337F * scale);
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 256, 86, x, y, size, band, Painter.paletteColor(color1));
                // The middle band is drawn 2px taller and the last band starts 1px early, so
                // neighbouring bands overlap by a pixel. With size 64, band is 21 and middle is
                // 20, so the bands start at y, y+21 and y+42.
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 86, 256, 82, x, y + band, size, middle + 2, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 168, 256, 86, x, y + middle + band + 1, size, band, Painter.paletteColor(color3));
                if (pattern == 8) {
                    final int stripe = size / 8;
                    painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 60, 256, 32, x, y + (int) (0.236F * scale), size, stripe, Painter.paletteColor(color4));
                    painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 162, 256, 32, x, y + (int) (scale * 0.635F), size, stripe, Painter.paletteColor(color4));
                    break;
                }
                if (pattern == 16) {
                    painter.drawTintedBitmap((Bitmap) canvases[4].bitmap, x, y, size, size, Painter.paletteColor(color4));
                    break;
                }
                if (pattern == 17) {
                    painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 88, 256, x, y, band, size, Painter.paletteColor(color4));
                }
                break;
            }
            case 2:
            case 9:
            case 18: {
                final float scale = size;
                final int middle = (int) (0.329F * scale);
                final int band = (int) (0.337F * scale);
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 86, 256, x, y, band, size, Painter.paletteColor(color1));
                // Columns overlap by a pixel, the same way as the horizontal bands in the first
                // case.
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 86, 0, 84, 256, x + band, y, middle + 2, size, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 170, 0, 86, 256, x + middle + band + 1, y, band, size, Painter.paletteColor(color3));
                if (pattern == 9) {
                    final int stripe = size / 8;
                    painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 60, 0, 32, 256, x + (int) (0.236F * scale), y, stripe, size, Painter.paletteColor(color4));
                    painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 162, 0, 32, 256, x + (int) (scale * 0.635F), y, stripe, size, Painter.paletteColor(color4));
                    break;
                }
                if (pattern == 18) {
                    painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 256, 86, x, y, size, band, Painter.paletteColor(color4));
                }
                break;
            }
            case 3: {
                painter.drawTintedBitmap((Bitmap) canvases[1].bitmap, x, y, size, size, Painter.paletteColor(color1));
                final int half = size / 2;
                final int top = half - size / 64;
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 128, 124, x, y, half, top, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 128, 124, 128, 128, x + half, y + top, half, half, Painter.paletteColor(color2));
                final int crossY = half - size / 9;
                final int thickness = size / 7;
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 100, 256, 36, x, y + crossY, size, thickness, Painter.paletteColor(color3));
                final int crossX = half - size / 8;
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 110, 0, 36, 256, size / 19 + (x + crossX), y, thickness, size, Painter.paletteColor(color3));
                break;
            }
            case 4: {
                painter.drawTintedBitmap((Bitmap) canvases[1].bitmap, x, y, size, size, Painter.paletteColor(color2));
                final int half = size / 2;
                painter.drawTintedBitmapRegion((Bitmap) canvases[2].bitmap, 0, 0, 64, 128, x, y, half, size, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) canvases[2].bitmap, 64, 0, 64, 128, x + half, y, half, size, Painter.paletteColor(color3));
                break;
            }
            case 5: {
                painter.drawTintedBitmap((Bitmap) canvases[1].bitmap, x, y, size, size, Painter.paletteColor(color3));
                // Only stripes 0, 1, 3 and 4 are drawn, so stripes 2 and 5 keep the color3 fill.
                // With size 64, stripe is 10.
                final int stripe = (int) (size * 0.167F);
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 43, 256, x, y, stripe, size, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 44, 0, 43, 256, x + stripe, y, stripe, size, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 130, 0, 43, 256, stripe * 3 + x, y, stripe, size, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 172, 0, 43, 256, stripe * 4 + x, y, stripe, size, Painter.paletteColor(color2));
                break;
            }
            case 6: {
                painter.drawTintedBitmap((Bitmap) canvases[1].bitmap, x, y, size, size, Painter.paletteColor(color3));
                final int stripe = (int) (size * 0.167F);
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 256, 43, x, y, size, stripe, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 44, 256, 43, x, y + stripe, size, stripe, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 130, 256, 43, x, stripe * 3 + y, size, stripe, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 172, 256, 43, x, stripe * 4 + y, size, stripe, Painter.paletteColor(color2));
                break;
            }
            case 7: {
                painter.drawTintedBitmap((Bitmap) canvases[1].bitmap, x, y, size, size, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 256, 124, x, y, size, size / 2 - size / 64, Painter.paletteColor(color2));
                painter.drawTintedBitmap((Bitmap) canvases[4].bitmap, x, y, size, size, Painter.paletteColor(color3));
                break;
            }
            case 10:
            case 21: {
                painter.drawTintedBitmap((Bitmap) canvases[1].bitmap, x, y, size, size, Painter.paletteColor(color1));
                final int stripe = (int) (size * 0.147F);
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 37, 0, 37, 256, x + stripe + 1, y, stripe, size, Painter.paletteColor(color2));
                // Pattern 21 paints all three stripes in color2 and uses color3 and color4 for the
                // top halves drawn below.
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 111, 0, 37, 256, stripe * 3 + x, y, stripe, size, Painter.paletteColor((pattern == 10) ? color3 : color2));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 185, 0, 37, 256, stripe * 5 + x, y, stripe, size, Painter.paletteColor((pattern == 10) ? color4 : color2));
                if (pattern == 21) {
                    final int third = size / 3;
                    final int half = size / 2;
                    painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 128, 86, x, y, half + 2, third, Painter.paletteColor(color3));
                    painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 128, 0, 128, 86, x + half + 1, y, half, third, Painter.paletteColor(color4));
                }
                break;
            }
            case 11: {
                painter.drawTintedBitmap((Bitmap) canvases[1].bitmap, x, y, size, size, Painter.paletteColor(color1));
                final int stripe = (int) (size * 0.147F);
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 37, 256, 37, x, y + stripe + 1, size, stripe, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 110, 256, 37, x, stripe * 3 + y, size, stripe, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 183, 256, 37, x, stripe * 5 + y, size, stripe, Painter.paletteColor(color4));
                break;
            }
            case 12: {
                final float scale = size;
                final int middle = (int) (0.244F * scale);
                final int edge = (int) (scale * 0.26F);
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 66, 256, x, y, edge, size, Painter.paletteColor(color1));
                final int inner = middle + 2;
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 66, 0, 62, 256, x + edge, y, inner, size, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 128, 0, 62, 256, x + middle + edge + 1, y, inner, size, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 190, 0, 66, 256, middle * 2 + x + edge + 1, y, edge, size, Painter.paletteColor(color4));
                break;
            }
            case 13: {
                final float scale = size;
                final int middle = (int) (0.244F * scale);
                final int edge = (int) (scale * 0.26F);
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 256, 66, x, y, size, edge, Painter.paletteColor(color1));
                final int inner = middle + 2;
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 66, 256, 62, x, y + edge, size, inner, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 128, 256, 62, x, y + middle + edge + 1, size, inner, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 190, 256, 66, x, middle * 2 + y + edge + 1, size, edge, Painter.paletteColor(color4));
                break;
            }
            case 14: {
                final int half = size / 2;
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 128, 256, x, y, half + 2, size, Painter.paletteColor(color1));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 128, 0, 128, 256, x + half + 1, y, half, size, Painter.paletteColor(color2));
                final int top = (int) (size * 0.476F);
                painter.drawTintedBitmapRegion((Bitmap) canvases[3].bitmap, 0, 0, 128, 61, x, y, size, top, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) canvases[3].bitmap, 0, 62, 128, 66, x, y + top, size, size - top, Painter.paletteColor(color4));
                break;
            }
            case 15: {
                painter.drawTintedBitmap((Bitmap) canvases[1].bitmap, x, y, size, size, Painter.paletteColor(color1));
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
            case 19: {
                painter.drawTintedBitmap((Bitmap) canvases[1].bitmap, x, y, size, size, Painter.paletteColor(color1));
                final float scale = size;
                final int stripe = (int) (0.112F * scale);
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 29, 256, 29, x, y + stripe + 1, size, stripe, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 87, 256, 29, x, stripe * 3 + y, size, stripe, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 145, 256, 29, x, stripe * 5 + y, size, stripe, Painter.paletteColor(color2));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 202, 256, 29, x, stripe * 7 + y, size, stripe, Painter.paletteColor(color3));
                final int box = (int) (0.48F * scale);
                Painter.setColor(Painter.paletteColor(color4));
                final float left = (float) x + (size - box) / 2;
                final float side = box;
                // The corner radius uses integer division. With size 64, box is 30, left is x+17
                // and corner is 5.
                final float corner = box / 6;
                painter.drawRoundRect2(left, y + (int) (scale * 0.25F), side, side, corner, corner);
                break;
            }
            case 20: {
                final int top = (int) (size * 0.484F);
                final int half = size / 2;
                final int wide = half + 2;
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 0, 128, 124, x, y, wide, top + 2, Painter.paletteColor(color1));
                final int rightX = x + half + 1;
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 128, 0, 128, 124, rightX, y, half, top, Painter.paletteColor(color2));
                final int lowerY = y + top;
                final int lower = size - top;
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 0, 125, 128, 131, x, lowerY, wide, lower, Painter.paletteColor(color3));
                painter.drawTintedBitmapRegion((Bitmap) canvases[1].bitmap, 128, 125, 128, 131, rightX, lowerY, half, lower, Painter.paletteColor(color4));
                break;
            }
            default: {
                break;
            }
        }
        if (flag > 0) {
            // Mark positions are laid out for a 1024px icon and scaled down to the requested size.
            final float ratio = 1024.0f / size;
            // With size 64, ratio is 16, so the mark is 35px square and is placed 14px right and
            // 13px down from the icon corner.
            final int markSize = (int)(560.0f / ratio);
            drawFlagMark(painter, flag, x + (int)(232.0f / ratio), y + (int)(208.0f / ratio), markSize, markSize);
        }
        // The canvases[0] overlay is drawn last, over the pattern and the flag mark. An unknown
        // pattern still gets this overlay, with no colored background under it.
        painter.drawBitmap2((Bitmap) canvases[0].bitmap, x, y, size, size);
    }
    
    public static void applyEffectDamage(final Effect effect, final boolean silent, final int amount) {
        if (effect != null) {
            final Item item = effect.item;
            // amount may take count below zero. Any count of zero or less removes the item.
            item.count -= amount;
            if (effect.item.count > 0) {
                drawUnitCard(effect.sprite.texture, effect, false);
            }
            else {
                effect.sprite.state = 2;
                if (effect.bitmap != null) {
                    effect.bitmap.recycle();
                    // The field is cleared after recycling so no later path can recycle the same
                    // bitmap twice.
                    effect.bitmap = null;
                }
                Game.items.remove(effect.item);
                CardRenderer.activeItems.remove(effect);
                // Ids are reassigned after removal so they match the shortened item list.
                assignItemIds();
            }
            // silent skips only the change record and label refresh. The removal above still
            // happens.
            if (!silent) {
                // This still works after removal because the effect keeps its own item reference.
                recordChange(effect.item, 3, amount);
                refreshCapacityLabel(2);
            }
        }
    }
    
    /**
     * Returns the id of the deployable sprite under the touch, or -1 when there is none.
     */
    public static int findDeployableId() {
        // The touch position is refreshed first so isTouched tests against the current touch.
        updateTouchPosition();
        final int count = spriteList.size();
        for (int i = 0; i < count; ++i) {
            final Sprite sprite = (Sprite)spriteList.get(i);
            if (sprite.visible) {
                final int id = sprite.id;
                // Only ids from 7000 to 7499 count, and the first visible touched sprite in list
                // order wins.
                if (id >= 0 && id >= 7000 && id < 7500 && isTouched(sprite)) {
                    return sprite.id;
                }
            }
        }
        return -1;
    }
    
    public static void drawFlagMark(final Painter painter, final int mark, final int x, final int y, final int width, final int height) {
        // Marks outside 1..108 draw nothing. All marks are skipped while bit 2 of
        // GameFlow.displayFlags is clear.
        if (mark <= 108 && mark >= 1 && (GameFlow.displayFlags & 2) != 0) {
            // Marks are stored in three sheets of 36, each a 6x6 grid of 85px cells.
            final int sheet = (mark - 1) / 36;
            // Each sheet is loaded on first use and kept in canvases[5..7] for later calls.
            if (CardRenderer.canvases[sheet + 5] == null) {
                switch (sheet) {
                    case 2: {
                        CardRenderer.canvases[sheet + 5] = loadRawImage(R.raw.tex_flag_marks03);
                        break;
                    }
                    case 1: {
                        CardRenderer.canvases[sheet + 5] = loadRawImage(R.raw.tex_flag_marks02);
                        break;
                    }
                    case 0: {
                        CardRenderer.canvases[sheet + 5] = loadRawImage(R.raw.tex_flag_marks01);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            final int cell = mark - sheet * 36 - 1;
            // Cells are taken row by row, six to a row. For example, mark 40 is in sheet 1 with
            // cell 3, so it is read from source (255, 0).
            painter.drawBitmapRegion((Bitmap) CardRenderer.canvases[sheet + 5].bitmap, cell % 6 * 85, cell / 6 * 85, 85, 85, x, y, width, height);
        }
    }
    
    public static void clearDeferredEffects() {
        // The loop walks backwards so remove(i) never shifts an entry that has not been visited
        // yet.
        for (int i = CardRenderer.capacityPanels.size() - 1; i >= 0; --i) {
            final Animation animation = (Animation)CardRenderer.capacityPanels.get(i);
            animation.sprite.state = 2;
            CardRenderer.capacityPanels.remove(i);
        }
    }
    
    public static void addEffect(final Item item, final float position, final int type) {
        final Effect effect = new Effect();
        effect.item = item;
        // The special flag is passed straight to drawUnitCard, because effect.special is only set
        // after this call returns.
        effect.sprite = addAnimatedSprite(0.19f, 0.19f, position, -0.4f, -1.0f, type, 0, drawUnitCard(null, effect, type == 32768), true, true);
        effect.special = (type == 32768);
        // processEffectHit dereferences marker, so effects created here must not reach it while
        // marker is null.
        effect.marker = null;
        CardRenderer.activeItems.add(effect);
    }
    
    public static void drawCenteredText(final String text, final int size, final int y) {
        CardRenderer.canvas.setTextStyle(size, true, 0.0f, Paint.Align.CENTER);
        CardRenderer.canvas.setRedColor();
        final Painter target = CardRenderer.canvas;
        final boolean ready = Textures.ready;
        // The text is centred on x=512.
        target.drawText2(text, 512, y);
    }
    
    public static void processEffectHit(final int index, final int kind, final ArrayList items, final ArrayList effects) {
        final Effect effect = (Effect)effects.get(index);
        final Item item = effect.item;
        final int count = item.count - 1;
        item.count = count;
        if (count > 0) {
            drawBuildingCard(effect.sprite.texture, effect.item);
        }
        else {
            effect.sprite.state = 2;
            if (effect.bitmap != null) {
                effect.bitmap.recycle();
                effect.bitmap = null;
            }
            // Unlike applyEffectDamage, this path needs effect.marker to be non-null.
            effect.marker.state = 2;
            items.remove(effect.item);
            // index must be valid for effects. The effect is removed from both lists passed in,
            // not from the static ones.
            effects.remove(index);
            switch (kind) {
                case 3: {
                    updateItemPositions();
                    break;
                }
                case 2: {
                    // The marker id picks the group to lay out again: 8000 and above is group 2
                    // for states, and 6500 and above is group 2 for arsenal rows.
                    updateItemStates((effect.marker.id >= 8000) ? 2 : 1);
                    break;
                }
                case 1: {
                    layoutArsenalRows((effect.marker.id >= 6500) ? 2 : 1);
                    break;
                }
            }
        }
    }
    
    public static boolean allAccepted() {
        final ItemFilter filter = Game.getFilter();
        // With no filter the result is false. With a filter and no items it is true.
        if (filter == null) {
            return false;
        }
        for (int count = Game.items.size(), i = 0; i < count; ++i) {
            if (!filter.accepts((Item)Game.items.get(i))) {
                return false;
            }
        }
        return true;
    }
    
    public static Renderer buildCardTexture(Renderer renderer, final ItemData itemData, final int number, final int mode) {
        final Painter painter = new Painter(2);
        // A null renderer gets a new 512x128 bitmap. Otherwise the renderer's first bitmap is
        // redrawn in place and reloaded at the end, and the same renderer is returned.
        if (renderer == null) {
            painter.createBitmap(512, 128);
        }
        else {
            painter.setBitmap(renderer.getFirst().getBitmap());
        }
        painter.clearBitmap();
        if (itemData.ownerId == Game.session.player.id) {
            // The player's own items get a tinted background, and other items are drawn untinted.
            painter.drawTintedBitmap((Bitmap) CardRenderer.bufferCanvas.bitmap, 0, 0, 512, 128, -12255420);
        }
        else {
            painter.drawBitmap2((Bitmap) CardRenderer.bufferCanvas.bitmap, 0, 0, 512, 128);
        }
        final String numberText = String.valueOf(number);
        drawFittedText(painter, numberText, false, 40, 4, Paint.Align.CENTER, 66.0f);
        Painter.setColor(-2236963);
        painter.drawText2(numberText, 465.0f, 50.0f);
        Painter.setColor(-13619152);
        painter.drawRoundRect2(430.0f, 14.0f, 4.0f, 100.0f, 2.0f, 2.0f);
        painter.drawBitmap2((Bitmap) CardRenderer.bannerFont.bitmap, 438, 54, 54, 54);
        final String levelText = String.valueOf(itemData.level);
        drawFittedText(painter, levelText, false, 34, 4, Paint.Align.CENTER, 42.0f);
        painter.drawOutlinedText(levelText, 465.0f, 90.0f, 3.0f, -13619152, -4473925);
        int badgeX = 60;
        switch (mode) {
            case 9:
            case 10: {
                // Modes 9 and 10 start the badges further left, because these modes put the amount
                // at the left edge.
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
        // The icon is 64px square at (358, 32), and its flag mark is scaled to match.
        drawCardIcon(painter, itemData.pattern, itemData.primaryColor, itemData.secondaryColor, itemData.tertiaryColor, itemData.accentColor, itemData.flag, 358, 32, 64);
        final String format = CardRenderer.numberFormat.format(itemData.price);
        switch (mode) {
            case 9:
            case 10: {
                drawBadge(painter, itemData.badge, 322, 30, 33, 68);
                painter.drawBitmap2(CardRenderer.emptyCard.getFirst().getBitmap(), 10, 30, 36, 40);
                Painter.paint.setColor(-2842813);
                final String amountText = String.valueOf(itemData.amount);
                drawFittedText(painter, amountText, false, 36, 2, Paint.Align.LEFT, 100.0f);
                painter.drawText2(amountText, 48.0f, 62.0f);
                // The badge at x=322 takes the space left of the icon, so the right-aligned name
                // must end sooner.
                nameX = 316;
                break;
            }
            case 8:
            case 11: {
                painter.drawBitmap2((Bitmap) CardRenderer.coinIcon.bitmap, 16, 31, 34, 34);
                drawFittedText(painter, format, false, 30, 4, Paint.Align.LEFT, 100.0f);
                Painter.setDefaultColor();
                painter.drawText2(format, 52.0f, 56.0f);
                break;
            }
            case 1:
            case 2: {
                drawBadge(painter, itemData.badge, 18, 34, 33, 68);
                drawFittedText(painter, format, false, 30, 4, Paint.Align.LEFT, 100.0f);
                Painter.setGrayColor();
                painter.drawText2(format, 56.0f, 56.0f);
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7: {
                drawBadge(painter, itemData.badge, 24, 34, 33, 68);
                break;
            }
        }
        // The name is right-aligned so it ends at nameX, just left of the icon at x=358.
        drawFittedText(painter, itemData.name, false, 30, 2, Paint.Align.RIGHT, 216.0f);
        Painter.paint.setColor(-1118482);
        painter.drawText2(itemData.name, nameX, 56.0f);
        if (renderer == null) {
            renderer = Textures.create(TextureLoader.createFromBitmap((Bitmap)painter.bitmap), Textures.defaultFormat);
        }
        else {
            renderer.getFirst().reload();
        }
        return renderer;
    }
}
